/*
 * Runs the client code against a local TrafficServer on port 8765, started before and stopped
 * after each test, with RestClient reading server_url from the test activity. It checks that an
 * update fills the local tables for the whole road and for a range split across branches, and that
 * a stopped server ends in an error with nothing stored. It also checks how the webcam and warning
 * calls answer.
 */
package app.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.selritor.fipili.Screens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trafficserver.TrafficServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private TrafficServer server;
    private Activity activity;
    private AssetDatabaseHelper assets;

    @Before
    public void startServer() throws Exception {
        server = new TrafficServer(TrafficServer.defaultDataFile());
        server.start(8765);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // RestClient needs its context before any request, because the base address comes from it.
        RestClient.getInstance().setContext(activity);
        assets = new AssetDatabaseHelper(activity);
        assets.copyIfMissing();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Exception update(SQLiteDatabase local) {
        // fetchInto returns the exception that ended the update, or null when the update
        // succeeded.
        return Screens.fetchInto(activity, assets, local);
    }

    @Test
    public void wholeRoadAndSplitRangeFillTheLocalTables() {
        SQLiteDatabase local = new LocalDbHelper(activity).getWritableDatabase();
        assertNull(update(local));
        assertEquals(62, TdpSegment.loadAll(local).size());
        assertFalse(AlertEvent.findAll(local).isEmpty());
        assertEquals(18, AdsPrice.loadAll(local).size());
        assertEquals(27, MeteoInfo.loadAll(local).size());
        // A successful update leaves a last-update entry for TRATTA in the main_setting
        // preferences.
        assertNotNull(activity.getSharedPreferences("main_setting", 0).getString("last_update_periods_preference:TRATTA", null));

        // from the Pisa branch to Firenze: two requests split at 11255 / 11246
        activity.getSharedPreferences("main_setting", 0).edit().putBoolean("entire_path_status", false)
                .putInt("dtx_ini", 11258).putInt("dtx_fin", 1031).commit();
        assertNull(update(local));
        assertEquals(2 * 15 + 2 * 3, TdpSegment.loadAll(local).size());

        // backing out of the update dialog reports an error once and nothing after it
        java.util.List<String> calls = new java.util.ArrayList<>();
        java.util.List<Runnable> pending = new java.util.ArrayList<>();
        new PathInfoTask(activity, activity, false, 1031, 11275, 0, 0, new UpdateCallback() {
            @Override
            public void onSuccess(String pathInfo, String altPathInfo) {
                calls.add("success");
            }

            @Override
            public void onError(Exception e) {
                calls.add("error");
            }
        }, true, false).executeOnExecutor(pending::add);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Running the queued work after the cancel must not add a success on top of the error
        // already reported.
        pending.get(0).run();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("error"), calls);
    }

    @Test
    public void serverDownEndsInOnError() {
        server.stop();
        SQLiteDatabase local = new LocalDbHelper(activity).getWritableDatabase();
        assertNotNull(update(local));
        // With the server stopped, the update fails before anything is written, so the table stays
        // empty.
        assertTrue(TdpSegment.loadAll(local).isEmpty());
    }

    @Test
    public void webcamFramesAndVideos() {
        Bitmap frame = RestClient.getInstance().getWebcamFrame("w2_3.png");
        assertEquals(160, frame.getWidth());
        // An unknown frame or video gets an error status from the server, which RestClient turns
        // into null.
        assertNull(RestClient.getInstance().getWebcamFrame("nothing.png"));
        assertTrue(RestClient.getInstance().getWebcamVideo("mpr1", "cam1").length > 100);
        assertNull(RestClient.getInstance().getWebcamVideo("mpr9", "cam9"));
    }

    @Test
    public void completeWarningIsStoredAndIncompleteRefused() throws Exception {
        SignImage report = new SignImage();
        report.eventType = "Incidente";
        report.description = "Auto ferma";
        report.name = "Mario";
        report.surname = "Rossi";
        report.phone = "3331234567";
        report.photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertTrue(RestClient.getInstance().sendWarning(report, 11235, 11236));
        JSONObject stored = server.warnings.get(0);
        assertEquals("INC", stored.getString("c_eve"));
        assertEquals(11235, stored.getInt("c_dtx_ini"));
        assertFalse(stored.getString("foto").isEmpty());

        report.phone = "";
        // The server refuses a warning with an empty phone, so sendWarning answers false and no
        // second warning is stored.
        assertFalse(RestClient.getInstance().sendWarning(report, 11235, 11236));
        assertEquals(1, server.warnings.size());
    }
}
