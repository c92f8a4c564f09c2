/*
 * Sends every call to the traffic server through one private request method over
 * HttpURLConnection. That method joins the path to the base address, writes an optional body and
 * returns the whole reply only on HTTP 200. One shared instance is used, and setContext must run
 * first, since the base address is unset until then. getTrackData lets I/O errors propagate, while
 * the webcam and upload methods log them and answer null or false.
 */
package app.traffic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.selritor.fipili.R;
import com.selritor.fipili.WarningActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the traffic server, whose address is the string resource server_url.
 */
public class RestClient {
	private static RestClient instance;
	private String baseUrl;

	public static synchronized RestClient getInstance() {
		if (instance == null)
			instance = new RestClient();
		return instance;
	}

	public void setContext(Context context) {
		baseUrl = context.getString(R.string.server_url);
	}

	/**
	 * Travel times, events, fuel prices and weather for the junction range; throws on failure.
	 */
	public String getTrackData(int fromDtx, int toDtx, boolean includeAll) throws IOException {
		// The reply is decoded as UTF-8. A non-200 status gives null, which callers must handle as
		// well as the IOException.
		byte[] body = request("GET", "/trackdata?from=" + fromDtx + "&to=" + toDtx + "&all=" + includeAll, null, null);
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	public Bitmap getWebcamFrame(String frame) {
		try {
			// The frame name is URL-encoded so that it stays one path segment. A body
			// BitmapFactory can't decode also yields null.
			byte[] body = request("GET", "/webcam/frame/" + URLEncoder.encode(frame, "UTF-8"), null, null);
			return body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
		} catch (IOException e) {
			Log.e("RestClient", "getWebcamFrame", e);
			return null;
		}
	}

	public byte[] getWebcamVideo(String mpr, String uuid) {
		try {
			return request("GET", "/webcam/video/" + URLEncoder.encode(mpr, "UTF-8") + "/" + URLEncoder.encode(uuid, "UTF-8"), null, null);
		} catch (IOException e) {
			Log.e("RestClient", "getWebcamVideo", e);
			return null;
		}
	}

	public boolean sendWarning(SignImage report, int dtxIni, int dtxFin) {
		try {
			JSONObject json = new JSONObject();
			// The event type is mapped to the server's event code before sending, so a type of
			// Incidente goes out as INC.
			json.put("c_eve", WarningActivity.toEventCode(report.eventType));
			json.put("t_des", report.description);
			json.put("nome", report.name);
			json.put("cognome", report.surname);
			json.put("telefono", report.phone);
			json.put("c_dtx_ini", dtxIni);
			json.put("c_dtx_fin", dtxFin);
			if (report.photo != null) {
				// The photo is PNG-encoded, then Base64-encoded without line breaks, so the value
				// stays one JSON string.
				json.put("foto", Base64.encodeToString(report.encodePng(), Base64.NO_WRAP));
			}
			byte[] body = request("POST", "/warning", json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
			return body != null;
		} catch (IOException | JSONException e) {
			Log.e("RestClient", "sendWarning", e);
			return false;
		}
	}

	public boolean sendTrackingPoints(byte[] frame) {
		try {
			return request("POST", "/tracking", frame, "application/octet-stream") != null;
		} catch (IOException e) {
			Log.e("RestClient", "sendTrackingPoints", e);
			return false;
		}
	}

	/**
	 * The reply's body, or null when the server answers with an error status.
	 */
	private byte[] request(String method, String path, byte[] payload, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			if (payload != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(payload);
				}
			}
			// Any status other than 200 counts as failure, including other 2xx codes.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					body.write(buffer, 0, n);
				}
				return body.toByteArray();
			}
		} finally {
			// disconnect sits in finally, so the connection is released on success, on an error
			// status and on exceptions alike.
			connection.disconnect();
		}
	}
}
