/*
 * Runs the data models against real SQLite databases under Robolectric: the shipped asset
 * database, copied before each test, and a writable local one. One group of tests reads the fixed
 * rows and lookups of the asset database. Another feeds a hand-built server reply through
 * JsonDataImporter and checks what lands in the local tables, including that a malformed reply
 * leaves earlier rows in place. The asserted counts are those of the shipped data.
 */
package app.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private SQLiteDatabase asset;
    private SQLiteDatabase local;

    @Before
    public void openDatabases() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context);
        // The asset database is copied before it is opened, so the read-only queries below have
        // rows to find.
        helper.copyIfMissing();
        asset = helper.getReadableDatabase();
        local = new LocalDbHelper(context).getWritableDatabase();
    }

    @Test
    public void modelsLoadTheShippedRows() {
        ArrayList<Route> routes = Route.loadAll(asset);
        assertEquals(62, routes.size());
        // The route that starts at junction 1031 in direction D ends at 11275 on branch 1, and the
        // first point of its polyline equals its start latitude.
        Route first = Route.findByInitDtxAndDirection(asset, 1031, Route.Direction.D);
        assertEquals(11275, first.getEndDtx());
        assertEquals(1, first.getBranch());
        assertEquals(3, first.getPolyline().size());
        assertEquals(first.getInitLat(), first.getPolyline().get(0).latitude, 1e-6);
        assertEquals("Firenze - Viadotto Indiano", first.getName());

        ArrayList<SpeedControl> d = SpeedControl.findByDirection(asset, Route.Direction.D);
        ArrayList<SpeedControl> s = SpeedControl.findByDirectionAndBranch(asset, Route.Direction.S, 1);
        assertEquals(5, d.size());
        assertEquals(4, s.size());
        // Speed controls come back in travel order: rising km for direction D and falling km for
        // S.
        assertTrue(d.get(0).getKm() < d.get(1).getKm());
        assertTrue(s.get(0).getKm() > s.get(1).getKm());

        ArrayList<Webcam> cams = Webcam.loadAllOrderedByKm(asset);
        for (int i = 1; i < cams.size(); i++) assertTrue(cams.get(i - 1).getKmPosition() <= cams.get(i).getKmPosition());
        // Auto-velox ads for direction D are spread over branches 1 and 2; only their total is
        // checked.
        assertEquals(3, AutoveloxAd.loadByDirection(asset, Route.Direction.D, 1).size() + AutoveloxAd.loadByDirection(asset, Route.Direction.D, 2).size());
        assertEquals(6, AutoRoute.loadAll(asset).size());
        assertEquals(6, AdsServiceRecord.loadAll(asset).size());
    }

    @Test
    public void branchLookupsSplitAtTheJunctions() {
        // Junction 11246 is on branch 1 both as an end and as a start, while 11255 and 11260 are
        // on branch 2. An unknown junction gives 0 rather than an exception.
        assertEquals(1, Route.findBranchByEndDtx(asset, 11246));
        assertEquals(1, Route.findBranchByInitDtx(asset, 11246));
        assertEquals(2, Route.findBranchByInitDtx(asset, 11255));
        assertEquals(2, Route.findBranchByEndDtx(asset, 11260));
        assertEquals(0, Route.findBranchByInitDtx(asset, 999));
    }

    @Test
    public void routesRoundTripThroughJson() {
        ArrayList<Route> routes = Route.loadAll(asset);
        // Going through JSON and back keeps the list order, so the items at the same index can be
        // compared field by field.
        ArrayList<Route> back = Route.fromJson(Route.toJson(routes));
        assertEquals(routes.size(), back.size());
        Route a = routes.get(5), b = back.get(5);
        assertEquals(a.getInitDtx(), b.getInitDtx());
        assertEquals(a.getDirection(), b.getDirection());
        assertEquals(a.getPolyline(), b.getPolyline());
        assertEquals(a.getEndKm(), b.getEndKm(), 1e-3);
    }

    /**
     * Builds one server reply: a single tratte entry with one travel-time segment, one event and
     * one service area holding one fuel price, plus weather for one city with one time band and
     * one area forecast. The keys are the ones JsonDataImporter reads.
     */
    static String body() throws Exception {
        JSONObject tdp = new JSONObject().put("c_dtx_ini", 1031).put("c_dtx_fin", 11275).put("descIni", "Firenze")
                .put("descFin", "Viadotto Indiano").put("tdp", 95).put("tdprif", 80).put("cod", 1).put("rgb", "#FF8800").put("c_dir", "D");
        JSONObject event = new JSONObject().put("localita", "Empoli").put("titolo", "Lavori").put("testo", "Cantiere")
                .put("d_agg", 1700000000000L).put("n_crd_lat", 43.71).put("n_crd_lon", 10.95).put("n_ico_eve", 20)
                .put("n_km_ini", 22.5).put("n_km_fin", 23.0);
        JSONObject price = new JSONObject().put("c_brd", "ESS").put("i_prz", "1.859").put("c_tip_crb", "BEN").put("d_ini_val", 1700000000000L);
        JSONObject ads = new JSONObject().put("c_ads", "A01").put("listaPrezziCarburante", new JSONArray().put(price));
        JSONObject tratta = new JSONObject().put("dir", "D").put("listaTdp", new JSONArray().put(tdp))
                .put("listaEventi", new JSONArray().put(event)).put("listaAds", new JSONArray().put(ads));
        JSONObject band = new JSONObject().put("fascia", "06-09").put("t_min", 8).put("t_max", 14).put("sky_cod", 1).put("t_des_sky", "Sereno");
        JSONObject city = new JSONObject().put("c_loc", 29).put("t_des_loc", "Firenze").put("lat", 43.77).put("lon", 11.25)
                .put("giorni", new JSONArray().put(new JSONObject().put("d_ref", "Lunedì 7").put("fasce", new JSONArray().put(band))));
        JSONObject area = new JSONObject().put("d_rif", "Lunedì 7").put("nord", "Nuvoloso").put("centro", "Sereno").put("sud", "Sereno")
                .put("tem", "Stazionarie").put("ven", "Deboli").put("id", 1);
        JSONObject meteo = new JSONObject().put("province", new JSONArray().put(city)).put("aree", new JSONArray().put(area));
        return new JSONObject().put("tratte", new JSONArray().put(tratta)).put("meteo", meteo).toString();
    }

    @Test
    public void importerFillsUpdatesAndKeepsTablesOnMalformedBody() throws Exception {
        JsonDataImporter importer = new JsonDataImporter(local);
        // The same body is imported twice, once with the first flag true and once with it false,
        // and each table still holds one row, so a repeated import does not duplicate rows.
        importer.importTratte(body(), true, true);
        importer.importTratte(body(), false, true);
        importer.importMeteo(body(), false);

        ArrayList<TdpSegment> segments = TdpSegment.loadAll(local);
        assertEquals(1, segments.size());
        // The colour string #FF8800 is stored as an ARGB int with full alpha, 0xFFFF8800.
        assertEquals(0xFFFF8800, segments.get(0).getRgb());
        assertEquals(95, segments.get(0).getTdp(), 1e-3);
        assertEquals(1, AlertEvent.findAll(local).size());
        assertEquals(1, AdsPrice.loadAll(local).size());
        assertEquals(1, MeteoInfo.loadAll(local).size());
        assertEquals(1, MeteoInfo.query(local, "29", "Lunedì 7", "06-09").size());
        assertEquals(1, MeteoArea.findByReference(local, "Lunedì 7").size());

        // A truncated body and a non-JSON body must leave every table as it was, so old rows may
        // not be cleared before the new body parses.
        importer.importTratte("{\"tratte\": [", true, true);
        importer.importMeteo("not json", true);
        assertEquals(1, TdpSegment.loadAll(local).size());
        assertEquals(1, MeteoInfo.loadAll(local).size());
        assertNotNull(AlertEvent.findAll(local).get(0).getDirection());
        assertFalse(AdsPrice.loadAll(local).isEmpty());

        // a segment with a bad colour is skipped alone; the rest of the path is still imported
        JSONObject withBadColour = new JSONObject(body());
        JSONObject tratta = withBadColour.getJSONArray("tratte").getJSONObject(0);
        JSONObject good = tratta.getJSONArray("listaTdp").getJSONObject(0);
        // The bad copy differs from the good segment only in its end junction and an unparsable
        // colour. It is placed first in the list, ahead of the good one.
        JSONObject bad = new JSONObject(good.toString()).put("c_dtx_fin", 24813).put("rgb", "verde");
        tratta.put("listaTdp", new JSONArray().put(bad).put(good));
        importer.importTratte(withBadColour.toString(), true, false);
        // Only the bad segment is dropped: one segment and one event remain after this import.
        assertEquals(1, TdpSegment.loadAll(local).size());
        assertEquals(1, AlertEvent.findAll(local).size());

        // a segment with its points can be passed on as Serializable
        TdpSegment segment = TdpSegment.loadAll(local).get(0);
        segment.getPoints().add(new LatLng(43.77, 11.19));
        // writeObject throws if the segment or its point list can't be serialised, so the test
        // passes only when the whole object graph is Serializable.
        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(segment);
    }
}
