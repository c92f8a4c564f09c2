package com.selritor.fipili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selritor.service.ProcessTrackingData;
import com.selritor.service.SendTrackingSrv;
import com.selritor.service.TrackingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.traffic.LocalDbHelper;
import app.traffic.TdpSegment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final Screens.Server stub = new Screens.Server();

    /**
     * GPS is enabled before each test, so the no-GPS dialog appears only where a test turns the
     * provider off again.
     */
    @Before
    public void start() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Drains Robolectric's queue of started services and returns their class names in start order;
     * a later call sees only services started since then.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) names.add(i.getComponent().getClassName());
        return names;
    }

    /**
     * Sends a synthetic horizontal swipe at y 20: a down at fromX, four moves at fifths of the way
     * 10 ms apart, then an up at toX after 50 ms. From 300 to 20, the moves land at 244, 188, 132
     * and 76.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 20, 0));
    }

    @Test
    public void firstStartShowsTheDisclaimerFetchesDataAndStartsTheServices() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View disclaimer = activity.findViewById(R.id.disclaimer_fragment_container);
        assertEquals(View.VISIBLE, disclaimer.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.disclaimer_text)).getText().toString().startsWith("Avvertenze"));
        // Accepting hides the disclaimer and stores the flag that the rebuild at the end depends
        // on.
        activity.findViewById(R.id.disclaimer_accept).performClick();
        assertEquals(View.GONE, disclaimer.getVisibility());
        assertTrue(app.getSharedPreferences("main_setting", 0).getBoolean("com.selritor.fipili.DISLAIMER_SHOWN", false));

        // no stamp yet: the road data comes from the server into the local tables
        Screens.waitFor(() -> TdpSegment.loadAll(new LocalDbHelper(app).getReadableDatabase()).size() == 62);
        // A successful fetch leaves no ActionDialog error on screen.
        assertFalse(ShadowDialog.getLatestDialog() instanceof app.traffic.ActionDialog);

        Intent process = null;
        List<String> services = new ArrayList<>();
        Intent i;
        // Drains the started-service queue, keeping the ProcessTrackingData intent so its extra
        // can be inspected.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            services.add(i.getComponent().getClassName());
            if (i.getComponent().getClassName().equals(ProcessTrackingData.class.getName())) process = i;
        }
        // With tracking on, exactly these three services start, in this order.
        assertEquals(List.of(TrackingService.class.getName(), ProcessTrackingData.class.getName(), SendTrackingSrv.class.getName()), services);
        assertTrue(process.getStringExtra("TRATTE").contains("tratte"));

        // Tearing the activity down stops each of the three services.
        controller.pause().stop().destroy();
        int stopped = 0;
        while (shadowOf(app).getNextStoppedService() != null) stopped++;
        assertEquals(3, stopped);

        // A fresh activity skips the disclaimer because the accepted flag is already stored.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.disclaimer_fragment_container).getVisibility());
    }

    @Test
    public void carouselMovesWrapsAndOpensEachScreen() {
        app.getSharedPreferences("main_setting", 0).edit().putBoolean("com.selritor.fipili.DISLAIMER_SHOWN", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewFlipper menu = activity.findViewById(R.id.main_menu_flipper);
        ViewFlipper view = activity.findViewById(R.id.main_view_flipper);

        // Left from the first of seven screens wraps to index 6 on both flippers, and right then
        // wraps back to 0.
        activity.findViewById(R.id.main_menu_left_btn).performClick();
        assertEquals(6, view.getDisplayedChild());
        assertEquals(6, menu.getDisplayedChild());
        activity.findViewById(R.id.main_menu_right_btn).performClick();
        assertEquals(0, view.getDisplayedChild());
        // A leftward swipe advances the menu by one, and a rightward swipe goes back.
        fling(menu, 300, 20);
        assertEquals(1, menu.getDisplayedChild());
        fling(menu, 20, 300);
        assertEquals(0, menu.getDisplayedChild());

        Class<?>[] screens = {TrafficActivity.class, WebcamsActivity.class, AdsActivity.class, AutoveloxActivity.class,
                MeteoActivity.class, WarningActivity.class, PrefsActivity.class};
        // Clicking the view flipper opens the screen for the child shown, and right then moves on,
        // so the seven screens open in carousel order.
        for (Class<?> screen : screens) {
            view.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen.getName(), started.getComponent().getClassName());
            activity.findViewById(R.id.main_menu_right_btn).performClick();
        }
        // preferences get the eight settings as extras; a tap on the caption opens too
        for (int k = 0; k < 6; k++) activity.findViewById(R.id.main_menu_right_btn).performClick();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, with no movement between, count as a tap on the
        // caption rather than a swipe.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 20, 0));
        Intent prefs = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), prefs.getComponent().getClassName());
        assertEquals(8, prefs.getExtras().size());

        activity.findViewById(R.id.sos_number).performClick();
        // Confirming the SOS dialog starts a dial intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // Back asks for confirmation with the exit text instead of closing the screen.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void trackingOffStartsOnlyTheGpsServiceAndGpsOffShowsTheDialog() {
        // Tracking is off in the stored settings, and GPS is turned off here, overriding the
        // setting made before each test.
        app.getSharedPreferences("main_setting", 0).edit().putBoolean("com.selritor.fipili.DISLAIMER_SHOWN", true)
                .putBoolean("tracking_status", false).commit();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With tracking off, TrackingService alone starts, instead of the three seen on first
        // start.
        assertEquals(List.of(TrackingService.class.getName()), startedServices());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
        assertEquals(activity.getString(R.string.dialog_no_gps_title), title.getText().toString());

        // a section update failing once the user has left shows no error dialog
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        activity.finish();
        // onError receives null as its exception; the latest dialog is still the same object, so
        // no new dialog was created.
        activity.sectionInfoListener.onError(null);
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void logosOpenTheInfoPages() {
        app.getSharedPreferences("main_setting", 0).edit().putBoolean("com.selritor.fipili.DISLAIMER_SHOWN", true).commit();
        // Each logo click queues an InfoActivity intent, which the test then builds directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.avr_logo).performClick();
        Intent avr = shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.provincia_firenze).performClick();
        Intent pfi = shadowOf(main).getNextStartedActivity();

        // The AVR intent sets the title and loads the bundled HTML asset into the web view.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, avr).setup().get();
        assertEquals(info.getString(R.string.avr_text), info.getTitle().toString());
        WebView page = info.findViewById(R.id.activity_main_webview);
        assertEquals("file:///android_asset/html/AVRpresentazione2.html", shadowOf(page).getLastLoadedUrl());
        // The site link starts a view intent whose data URI has a host.
        info.findViewById(R.id.site_link).performClick();
        Intent browser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNotNull(browser.getData().getHost());

        InfoActivity other = Robolectric.buildActivity(InfoActivity.class, pfi).setup().get();
        assertEquals(other.getString(R.string.provincia_firenze_text), other.getTitle().toString());
        // The other logo loads a different asset page.
        assertFalse(shadowOf((WebView) other.findViewById(R.id.activity_main_webview)).getLastLoadedUrl().contains("AVR"));
        // Runs the tasks still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
