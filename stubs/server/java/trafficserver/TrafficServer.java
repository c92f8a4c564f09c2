/*
 * Stand-in for the traffic server that the app talks to (the real one can't be had here): a small
 * working server on the JDK's HTTP server, computing its answers from stubs/server/data/traffic.json
 * and the webcam pictures it draws itself. It serves
 *   GET  /trackdata?from=&to=&all=   sections, events, fuel prices of a junction range, both directions, and the weather
 *   GET  /webcam/frame/NAME          a PNG frame of a webcam (names as in the asset database's Webcam.frame1..4)
 *   GET  /webcam/video/MPR/UUID      a short video of a webcam (404 for an unknown webcam)
 *   POST /warning                    a driver's report: stored when type code, phone and junction ids are there
 *   POST /tracking                   a tracking frame: header and check values verified, LZO1X block decoded, points stored
 * Start: see README.md. Port: first argument, default 8765.
 */
package trafficserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficServer {
    static final String[] DAY_NAMES = {"Domenica", "Lunedì", "Martedì", "Mercoledì", "Giovedì", "Venerdì", "Sabato"};
    /** Junction order along each branch, as in the asset database. */
    static final List<Integer> LINE_1 = Arrays.asList(1031, 11275, 24813, 11235, 11236, 11237, 11238, 11239, 24832, 11240,
            11241, 11242, 11243, 11244, 11245, 11246, 11247, 11248, 11249, 11250, 11251, 11252, 11253, 11254, 11311, 11310, 1038);
    static final List<Integer> LINE_2 = Arrays.asList(11255, 11256, 11257, 11258, 11259, 11260);

    private final JSONObject data;
    private HttpServer server;
    /** What the server received and accepted, for whoever looks. */
    public final List<JSONObject> warnings = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> trackPoints = Collections.synchronizedList(new ArrayList<>());

    public TrafficServer(Path dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    public static Path defaultDataFile() {
        Path p = Paths.get("stubs/server/data/traffic.json");
        return Files.exists(p) ? p : Paths.get(System.getProperty("trafficserver.data", "traffic.json"));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new TrafficServer(defaultDataFile()).start(port);
        System.out.println("traffic server on http://localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            if (path.equals("/trackdata")) {
                reply = trackData(param(query, "from"), param(query, "to")).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/webcam/frame/")) {
                String name = path.substring("/webcam/frame/".length());
                int[] cam = webcamOfFrame(name);
                reply = cam == null ? null : WebcamPictures.frame(cam[0], cam[1]);
                type = "image/png";
            } else if (path.startsWith("/webcam/video/")) {
                String[] parts = path.substring("/webcam/video/".length()).split("/");
                reply = parts.length == 2 && parts[0].startsWith("mpr") && parts[1].equals("cam" + parts[0].substring(3))
                        && parts[0].substring(3).matches("[1-6]") ? WebcamPictures.video(Integer.parseInt(parts[0].substring(3))) : null;
                type = "image/gif";
            } else if (path.equals("/warning") && exchange.getRequestMethod().equals("POST")) {
                reply = warning(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/tracking") && exchange.getRequestMethod().equals("POST")) {
                reply = tracking(body);
            } else {
                reply = null;
            }
            if (reply == null) {
                status = path.startsWith("/webcam/") ? 404 : 400;
                reply = "{\"esito\":\"KO\"}".getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = ("{\"esito\":\"KO\",\"errore\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static int param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return Integer.parseInt(kv[1]);
        }
        throw new IllegalArgumentException("missing " + name);
    }

    /** Webcam number and frame number of a frame name such as "w3_2.png". */
    static int[] webcamOfFrame(String name) {
        if (!name.matches("w[1-6]_[1-4]\\.png")) return null;
        return new int[] {name.charAt(1) - '0', name.charAt(3) - '0'};
    }

    /** Travel times, events and fuel prices between two junctions of one branch, both directions, and the weather. */
    JSONObject trackData(int from, int to) throws JSONException {
        List<Integer> line = LINE_1.contains(from) && LINE_1.contains(to) ? LINE_1
                : LINE_2.contains(from) && LINE_2.contains(to) ? LINE_2 : null;
        if (line == null) throw new IllegalArgumentException("junctions not on one branch");
        int branch = line == LINE_1 ? 1 : 2;
        int lo = Math.min(line.indexOf(from), line.indexOf(to)), hi = Math.max(line.indexOf(from), line.indexOf(to));
        JSONArray tratte = new JSONArray();
        for (String dir : new String[] {"D", "S"}) {
            JSONArray tdps = new JSONArray();
            JSONArray sections = data.getJSONArray("sezioni");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject s = sections.getJSONObject(i);
                int a = line.indexOf(s.getInt("c_dtx_ini")), b = line.indexOf(s.getInt("c_dtx_fin"));
                if (s.getInt("ramo") != branch || !s.getString("dir").equals(dir) || a < lo || b < lo || a > hi || b > hi) continue;
                JSONObject tdp = new JSONObject(s.toString());
                tdp.remove("ramo");
                tdp.remove("dir");
                tdp.put("c_dir", dir);
                double ratio = s.getDouble("tdp") / s.getDouble("tdprif");
                tdp.put("cod", ratio < 1.2 ? 1 : ratio < 1.5 ? 2 : 3);
                tdp.put("rgb", ratio < 1.2 ? "#00C000" : ratio < 1.5 ? "#FFA000" : "#E00000");
                tdps.put(tdp);
            }
            JSONArray events = new JSONArray();
            JSONArray allEvents = data.getJSONArray("eventi");
            long now = System.currentTimeMillis();
            for (int i = 0; i < allEvents.length(); i++) {
                JSONObject e = allEvents.getJSONObject(i);
                if (e.getInt("ramo") != branch || !e.getString("dir").equals(dir)) continue;
                JSONObject event = new JSONObject(e.toString());
                event.remove("ramo");
                event.remove("dir");
                event.remove("km");
                event.put("n_km_ini", e.getDouble("km")).put("n_km_fin", e.getDouble("km") + 0.5)
                        .put("t_des_dir", dir.equals("D") ? "Pisa/Livorno" : "Firenze").put("d_agg", now - 600000L * (i + 1))
                        .put("tratta", "FI-PI-LI");
                events.put(event);
            }
            JSONArray ads = new JSONArray();
            JSONObject areas = data.getJSONObject("aree_servizio");
            for (String code : sortedKeys(areas)) {
                JSONObject area = areas.getJSONObject(code);
                if (area.getInt("ramo") != branch || !area.getString("dir").equals(dir)) continue;
                JSONArray prices = new JSONArray();
                JSONObject byFuel = area.getJSONObject("prezzi");
                for (String fuel : sortedKeys(byFuel)) {
                    prices.put(new JSONObject().put("c_brd", area.getString("c_brd")).put("c_tip_crb", fuel)
                            .put("i_prz", byFuel.getString(fuel)).put("d_ini_val", now - 86400000L).put("fit", 1));
                }
                ads.put(new JSONObject().put("c_ads", code).put("listaPrezziCarburante", prices));
            }
            tratte.put(new JSONObject().put("dir", dir).put("listaTdp", tdps).put("listaEventi", events).put("listaAds", ads));
        }
        return new JSONObject().put("tratte", tratte).put("meteo", meteo(Calendar.getInstance()));
    }

    static List<String> sortedKeys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        Collections.sort(keys);
        return keys;
    }

    static String dayRef(Calendar day) {
        return DAY_NAMES[day.get(Calendar.DAY_OF_WEEK) - 1] + " " + day.get(Calendar.DAY_OF_MONTH);
    }

    /** Forecast for today and the two days after, three time bands each, for every city of the data file. */
    JSONObject meteo(Calendar today) throws JSONException {
        JSONObject m = data.getJSONObject("meteo");
        JSONArray bands = m.getJSONArray("fasce"), skies = m.getJSONArray("cieli"), areaTexts = m.getJSONArray("aree");
        JSONArray provinces = new JSONArray(), areas = new JSONArray();
        JSONArray cities = m.getJSONArray("province");
        for (int c = 0; c < cities.length(); c++) {
            JSONObject city = cities.getJSONObject(c);
            JSONArray days = new JSONArray();
            for (int d = 0; d < 3; d++) {
                Calendar day = (Calendar) today.clone();
                day.add(Calendar.DAY_OF_MONTH, d);
                JSONArray fasce = new JSONArray();
                for (int b = 0; b < bands.length(); b++) {
                    JSONArray sky = skies.getJSONArray((c + d * 2 + b) % skies.length());
                    int base = city.getInt("t_base") + d - (b == 1 ? -3 : b == 2 ? 1 : 3);
                    fasce.put(new JSONObject().put("fascia", bands.getString(b)).put("t_min", base - 3).put("t_max", base + 3)
                            .put("sky_cod", sky.getInt(0)).put("t_des_sky", sky.getString(1)));
                }
                days.put(new JSONObject().put("d_ref", dayRef(day)).put("fasce", fasce));
            }
            provinces.put(new JSONObject().put("c_loc", city.getInt("c_loc")).put("t_des_loc", city.getString("t_des_loc"))
                    .put("lat", city.getDouble("lat")).put("lon", city.getDouble("lon")).put("giorni", days));
        }
        for (int d = 0; d < 3; d++) {
            Calendar day = (Calendar) today.clone();
            day.add(Calendar.DAY_OF_MONTH, d);
            JSONObject area = new JSONObject(areaTexts.getJSONObject(d % areaTexts.length()).toString());
            areas.put(area.put("d_rif", dayRef(day)).put("id", d + 1));
        }
        return new JSONObject().put("province", provinces).put("aree", areas);
    }

    /** Stores a report that has its type code, phone and junction ids; null (refused) otherwise. */
    byte[] warning(JSONObject report) {
        if (report.optString("c_eve").isEmpty() || report.optString("telefono").isEmpty()
                || report.optInt("c_dtx_ini") == 0 || report.optInt("c_dtx_fin") == 0) return null;
        warnings.add(report);
        return "{\"esito\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
    }

    static byte[] checkValue(byte[] data, int off, int len) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data, off, len);
            return digest.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A frame: 10 header bytes (0xFF, 14, 0...), the check value of the transport block, 4 time
     * bytes, then the transport block: 22-byte client id, 4-byte little-endian size, LZO1X block.
     * The block decodes to the points' JSON followed by its own check value.
     */
    byte[] tracking(byte[] frame) throws JSONException {
        int check = 32, header = 10, transport = header + check + 4;
        if (frame.length < transport + 26 || (frame[0] & 0xff) != 0xFF || frame[1] != 14) return null;
        if (!Arrays.equals(Arrays.copyOfRange(frame, header, header + check), checkValue(frame, transport, frame.length - transport)))
            return null;
        int size = (frame[transport + 22] & 0xff) | (frame[transport + 23] & 0xff) << 8 | (frame[transport + 24] & 0xff) << 16 | (frame[transport + 25] & 0xff) << 24;
        byte[] plain = Lzo1xDecoder.decode(frame, transport + 26, frame.length - transport - 26);
        if (plain.length < check || size != plain.length + check) return null;
        int jsonLength = plain.length - check;
        if (!Arrays.equals(Arrays.copyOfRange(plain, jsonLength, plain.length), checkValue(plain, 0, jsonLength))) return null;
        String json = new String(plain, 0, jsonLength, StandardCharsets.UTF_8).trim();
        JSONArray points = new JSONObject(json).getJSONArray("coordinates");
        for (int i = 0; i < points.length(); i++) trackPoints.add(points.getJSONObject(i));
        return ("{\"esito\":\"OK\",\"punti\":" + points.length() + "}").getBytes(StandardCharsets.UTF_8);
    }
}
