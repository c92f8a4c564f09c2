package com.selritor.fipili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.traffic.ActionDialog;
import app.traffic.AssetDatabaseHelper;
import app.traffic.AutoRoute;
import app.traffic.Route;
import app.traffic.RouteTracker;
import app.traffic.SpeedCameraAlerter;
import app.traffic.TrackLogger;

@RunWith(RobolectricTestRunner.class)
public class AutoveloxMeteoTest {
    /**
     * Must be public for JUnit to apply the rule, which starts the server before each test and
     * stops it after.
     */
    @Rule
    public final Screens.Server stub = new Screens.Server();

    /**
     * Reads the text of the view with this id under root; it fails if the id is absent or the view
     * is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void speedCameraTabsAndLivePanel() throws Exception {
        AutoveloxActivity activity = Robolectric.buildActivity(AutoveloxActivity.class).setup().get();
        ViewGroup toPisaLivorno = activity.findViewById(R.id.autovelox_to_pi_li_container);
        ViewGroup toFirenze = activity.findViewById(R.id.autovelox_to_fi_container);
        // Each direction has five camera cards, and the distance text uses a comma as decimal
        // separator, as in 2,0Km.
        assertEquals(5, toPisaLivorno.getChildCount());
        assertEquals(5, toFirenze.getChildCount());
        assertEquals("(80Km/h)", text(toPisaLivorno.getChildAt(0), R.id.maxSpeed));
        assertTrue(text(toPisaLivorno.getChildAt(0), R.id.autovelox_distance_value).endsWith(" 2,0Km"));
        // Selecting the Firenze tab swaps which of the two containers is visible.
        activity.findViewById(R.id.direction_fi_item).performClick();
        assertEquals(View.VISIBLE, toFirenze.getVisibility());
        assertEquals(View.GONE, toPisaLivorno.getVisibility());

        // the tracker is 100 m before the Tutor section at km 8 at 108 km/h; the alerter publishes
        RouteTracker tracker = RouteTracker.getInstance();
        tracker.setDirection(Route.Direction.D);
        tracker.setBranch(1);
        tracker.setCurrentKm(7.9f);
        // Speed is set in metres per second: 30 times 3.6 gives the 108 Km/h that the panel shows.
        tracker.setSpeed(30);
        tracker.setRouteSelected(true);
        Context app = RuntimeEnvironment.getApplication();
        AssetDatabaseHelper assets = new AssetDatabaseHelper(app);
        SpeedCameraAlerter alerter = new SpeedCameraAlerter(app, TrackLogger.getInstance(null));
        // updateAlerts reads every route from the asset database and posts the panel update, and
        // the 600 ms idle lets the main looper run it.
        alerter.updateAlerts(AutoRoute.loadAll(assets.getReadableDatabase()), assets);
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);

        assertEquals("108 Km/h", text(activity.getWindow().getDecorView(), R.id.autovelox_speed_value));
        // The distance, 8 minus 7.9, is 0.1 km shown with three decimals; 108 is over the 90
        // limit, which selects the red background.
        assertEquals("0,100 Km", text(activity.getWindow().getDecorView(), R.id.autovelox_distance_value));
        assertEquals("90 Km/h", text(activity.getWindow().getDecorView(), R.id.autovelox_speed_limit_id));
        View panel = activity.findViewById(R.id.autovelox_speed_info_container);
        assertEquals(R.drawable.autovelox_red_info_container, shadowOf(panel.getBackground()).getCreatedFromResId());

        // 20 m/s is 72 Km/h, under the 90 limit, so the background turns green.
        tracker.setSpeed(20);
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals("72 Km/h", text(activity.getWindow().getDecorView(), R.id.autovelox_speed_value));
        assertEquals(R.drawable.autovelox_green_info_container, shadowOf(panel.getBackground()).getCreatedFromResId());
        // Releasing the alerter and clearing the route selection keep this singleton state from
        // reaching later tests.
        alerter.release();
        tracker.setRouteSelected(false);
    }

    @Test
    public void weatherIsFetchedAndShownPerDayBandAndCity() {
        MeteoActivity activity = Robolectric.buildActivity(MeteoActivity.class).setup().get();
        ViewGroup firenze = activity.findViewById(R.id.meteo_info_container_firenze);
        // Waits until Firenze has rows and its maximum reads as digits followed by a degree sign,
        // so the fetch is complete before the other cities are checked.
        Screens.waitFor(() -> firenze.getChildCount() > 0 && text(firenze, R.id.temp_max).matches("[0-9.]+\u00b0"));
        for (int id : new int[] {R.id.meteo_info_container_pisa, R.id.meteo_info_container_livorno}) {
            ViewGroup city = activity.findViewById(id);
            assertTrue(text(city, R.id.temp_max).matches("[0-9.]+\u00b0"));
        }
        // The morning value is kept so the test can show that the night band changes it.
        String morning = text(firenze, R.id.temp_max);
        activity.findViewById(R.id.meteo_night).performClick();
        // Two seconds of looper time let the band switch redraw the rows; the container is looked
        // up again in case it was replaced.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        String evening = text((ViewGroup) activity.findViewById(R.id.meteo_info_container_firenze), R.id.temp_max);
        assertTrue(evening.matches("[0-9.]+\u00b0"));
        assertNotEquals(morning, evening);
        activity.findViewById(R.id.meteo_after_tomorrow).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(text((ViewGroup) activity.findViewById(R.id.meteo_info_container_livorno), R.id.temp_max).matches("[0-9.]+\u00b0"));

        // legend toggle shows the area text
        assertEquals(View.VISIBLE, activity.findViewById(R.id.meteo_legend_container).getVisibility());
        // The legend lives in the bottom container; the menu icon then reveals the area panel with
        // non-empty text.
        assertEquals(R.id.meteo_bottom_container, ((View) activity.findViewById(R.id.meteo_legend_container).getParent()).getId());
        shadowOf(activity).clickMenuItem(R.id.meteo_info_legend_icon);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.meteo_info_aree_container).getVisibility());
        assertFalse(text(activity.getWindow().getDecorView(), R.id.meteo_info_aree_center).isEmpty());
    }

    @Test
    public void aDialogTellsWhenThereIsNoWeatherData() {
        // server down and nothing stored; a recent stamp sends the screen to the stored rows
        stub.server.stop();
        // Formats the current time with the yyMMddHHmmss pattern and stores it under the METEO key
        // before the activity is built, so the stamp is read on start as one from this instant.
        String now = new SimpleDateFormat("yyMMddHHmmss", Locale.ITALIAN).format(new Date());
        RuntimeEnvironment.getApplication().getSharedPreferences("main_setting", 0).edit()
                .putString("last_update_periods_preference:METEO", now).commit();
        Robolectric.buildActivity(MeteoActivity.class).setup();
        // The latest dialog must be the app's ActionDialog carrying the no-weather message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ActionDialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_meteo_error_msg),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
    }
}
