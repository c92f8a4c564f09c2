/*
 * Robolectric tests that drive the app's tracking pipeline end to end. TrackingService turns
 * simulated GPS fixes into TrackingState, ProcessTrackingData matches positions to road sections
 * in RouteTracker, SpeedCameraAlerter raises sound, vibration and toast alerts, and
 * ActivityCleaner stops the services. Each test starts from freshState, which nulls the
 * TrackingState and RouteTracker singletons and reopens the asset database, so no state carries
 * over between tests. The services post their work to the main looper, so results only appear
 * after idleFor or idle. Where a service reads the wall clock, the test moves its stored times
 * back instead of waiting.
 */
package com.selritor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;

import com.google.android.gms.maps.model.LatLng;
import com.selritor.fipili.MainActivity;
import com.selritor.fipili.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import app.traffic.ActivityCleaner;
import app.traffic.AssetDatabaseHelper;
import app.traffic.AutoRoute;
import app.traffic.GpsPoint;
import app.traffic.Route;
import app.traffic.RouteTracker;
import app.traffic.SpeedCameraAlerter;
import app.traffic.TrackLogger;
import app.traffic.TrackingState;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reopened by freshState for every test; section, startProcessing and the alerter tests read
     * routes and camera data through it.
     */
    private AssetDatabaseHelper assets;
    /**
     * Shadow of the SoundPool inside the alerter most recently built by alerter(); each call
     * replaces it, so play checks refer only to the newest alerter.
     */
    private ShadowSoundPool sounds;

    @Before
    public void freshState() throws Exception {
        // Writing null into each private static instance field makes the next getInstance build a
        // fresh object; if either field is renamed, every test fails here with
        // NoSuchFieldException.
        for (Class<?> singleton : new Class<?>[] {TrackingState.class, RouteTracker.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        assets = new AssetDatabaseHelper(app);
        assets.copyIfMissing();
        // The GPS provider is switched on in the shadow so that the fixes simulated by the tests
        // are delivered to registered listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Every fix has 10 m accuracy and a speed of 25 m/s (90 km/h), and its elapsed-realtime clock
     * mirrors its time: time 60000 gives 60,000,000,000 ns, so gaps between fixes read the same on
     * both clocks.
     */
    static Location fix(double lat, double lon, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setSpeed(25);
        l.setTime(time);
        l.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(time));
        return l;
    }

    /**
     * Runs the main-looper tasks that fall due within ms of simulated time; delayed work of the
     * services under test does not run until this or idle() is called.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Points along the D section Viadotto Indiano - Firenze Scandicci, in the direction of travel. */
    static ArrayList<LatLng> along(Route route, int count) {
        ArrayList<LatLng> line = route.getPolyline();
        ArrayList<LatLng> points = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // f is the fractional vertex index of point i, evenly spaced with both ends excluded.
            // With 5 vertices and count 3, f is 1, 2 and 3 for i from 1 to 3. Because i/(count+1)
            // is below 1, k+1 never passes the last index, and t is the fraction of the way from
            // vertex k to k+1.
            double f = (line.size() - 1) * i / (count + 1.0);
            int k = (int) f;
            double t = f - k;
            LatLng a = line.get(k), b = line.get(k + 1);
            points.add(new LatLng(a.latitude + (b.latitude - a.latitude) * t, a.longitude + (b.longitude - a.longitude) * t));
        }
        return points;
    }

    /**
     * Returns the first loaded route whose init and end dtx both match. Swapping the pair asks for
     * the other entry, which drive's second call expects to run the opposite way. If nothing
     * matches, it fails the test with the pair.
     */
    private Route section(int initDtx, int endDtx) {
        for (Route r : Route.loadAll(assets.getReadableDatabase())) {
            if (r.getInitDtx() == initDtx && r.getEndDtx() == endDtx) return r;
        }
        throw new AssertionError("no section " + initDtx + "-" + endDtx);
    }

    @Test
    public void trackingServiceTurnsFixesIntoStateAndPoints() {
        // startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1; the 100 ms idle
        // lets the start-up work posted by the service run before the notification is checked.
        ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        idleFor(100);
        TrackingService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(app.getString(R.string.tracking_actived),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        shadowOf(lm).simulateLocation(fix(43.7638, 11.1426, now));
        idleFor(2000);
        // About 2.06 km east of the first fix: a longitude step of 0.0256° at latitude 43.76° is
        // roughly 2,058 m, plus a 0.0012° latitude step of about 133 m. That distance is why
        // distanceTotal is expected to exceed 2000.
        shadowOf(lm).simulateLocation(fix(43.7626, 11.1170, now + 60000));
        idleFor(2000);

        TrackingState state = TrackingState.getInstance();
        assertEquals(11.1170, state.getLastLocation().getLongitude(), 1e-9);
        assertEquals(2, state.fixCount);
        assertEquals(2, state.trackBuffer.buffer.size());
        GpsPoint second = state.trackBuffer.buffer.get(1);
        assertEquals(3, second.quality);
        // Sequence 1 on the second point shows that numbering starts at 0 with the first fix.
        assertEquals(1, second.sequence);
        assertEquals(now + 60000, second.timestamp);
        assertTrue(state.distanceTotal > 2000);

        // a fix a second later and 10 m away is discarded
        shadowOf(lm).simulateLocation(fix(43.76261, 11.1170, now + 61000));
        idleFor(2000);
        // The count stays at 2, so the close fix neither counts nor enters the buffer.
        assertEquals(2, state.fixCount);

        // a fix without a speed gets the distance over the 20 s since the previous fix
        state.previousFixTime = System.currentTimeMillis() - 20000;
        Location noSpeed = fix(43.7626, 11.1100, now + 81000);
        noSpeed.removeSpeed();
        // The distance is taken before delivery, because afterwards the new fix becomes the last
        // location. For this point it is about 563 m, so the expected speed is about 28 m/s, with
        // a 10% tolerance.
        float metres = state.getLastLocation().distanceTo(noSpeed);
        shadowOf(lm).simulateLocation(noSpeed);
        idleFor(1000);
        assertEquals(metres / 20, state.trackBuffer.buffer.get(2).speed, metres / 200);

        // with no fix for longer than the sample interval a filler point goes into the track
        state.lastFixTime = System.currentTimeMillis() - 10000;
        // Five seconds of looper time lets the service's scheduled work see the 10 s gap since
        // lastFixTime.
        idleFor(5000);
        assertTrue(state.trackBuffer.buffer.size() > 3);
        controller.destroy();
        assertFalse(state.serviceCreated);
    }

    @Test
    public void withNoRouteTheCheckerPausesTheGpsListenerAndResumesIt() {
        ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        idleFor(100);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        TrackingState state = TrackingState.getInstance();
        // The count comes from ShadowGpsStatusLocationManager, which keeps GpsStatus listeners so
        // that their removal and re-adding can be checked.
        assertEquals(1, shadowOf(lm).getGpsStatusListeners().size());
        shadowOf(lm).simulateLocation(fix(43.7638, 11.1426, System.currentTimeMillis()));
        idleFor(1000);
        assertEquals(1, state.fixCount);

        // a minute after the position check with no route the listeners are removed
        // (the service reads the wall clock, so the check time is moved back instead of waiting)
        TrackingService service = controller.get();
        // 65 s, instead of exactly one minute, leaves a margin for the 5 s of idling that follows.
        service.setLastCheckTime(System.currentTimeMillis() - 65000);
        idleFor(5000);
        assertTrue(state.paused);
        assertTrue(shadowOf(lm).getGpsStatusListeners().isEmpty());
        shadowOf(lm).simulateLocation(fix(43.7626, 11.1170, System.currentTimeMillis()));
        idleFor(1000);
        // While paused, the fix is not counted, so fixCount stays at 1.
        assertEquals(1, state.fixCount);

        // 210 s after it the checker looks again
        service.setLastCheckTime(System.currentTimeMillis() - 215000);
        idleFor(5000);
        assertFalse(state.paused);
        assertEquals(1, shadowOf(lm).getGpsStatusListeners().size());
        shadowOf(lm).simulateLocation(fix(43.7626, 11.1170, System.currentTimeMillis()));
        idleFor(1000);
        assertEquals(2, state.fixCount);
        controller.destroy();
    }

    @Test
    public void theAppReopenedAfterExitTracksAgain() throws Exception {
        // Marking the disclaimer as shown keeps its dialog away, so the latest alert dialog is the
        // exit confirmation that the next two steps answer.
        app.getSharedPreferences("main_setting", 0).edit().putBoolean("com.selritor.fipili.DISLAIMER_SHOWN", true).commit();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        first.pause().stop().destroy();
        assertTrue(TrackingState.getInstance().stopRequested);
        while (shadowOf(app).getNextStartedService() != null) ;

        Robolectric.buildActivity(MainActivity.class).setup();
        // Intents are taken in the order the activity started the services: TrackingService first,
        // then ProcessTrackingData. If that order changes, each controller gets the other
        // service's intent.
        ServiceController<TrackingService> tracking = Robolectric.buildService(TrackingService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ServiceController<ProcessTrackingData> process = Robolectric.buildService(ProcessTrackingData.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long time = System.currentTimeMillis();
        for (LatLng p : along(section(11275, 24813), 4)) {
            // Fixes are 20 s apart in their own time, with 6 s of looper time after each so that
            // both services can act before the next fix.
            shadowOf(lm).simulateLocation(fix(p.latitude, p.longitude, time += 20000));
            idleFor(6000);
        }
        // A tracking service that has not stopped itself and a selected route show that the
        // session after the exit-time stopRequested works again.
        assertFalse(shadowOf(tracking.get()).isStoppedBySelf());
        assertTrue(RouteTracker.getInstance().isRouteSelected());
        process.destroy();
        tracking.destroy();
    }

    /** Starts ProcessTrackingData with every section of the road, as MainActivity does. */
    private ServiceController<ProcessTrackingData> startProcessing() {
        // The JSON of every loaded section goes into the TRATTE extra, so the service can match a
        // drive on any section and in either direction.
        Intent intent = new Intent(app, ProcessTrackingData.class)
                .putExtra("TRATTE", (CharSequence) Route.toJson(Route.loadAll(assets.getReadableDatabase())));
        return Robolectric.buildService(ProcessTrackingData.class, intent).create().startCommand(0, 1);
    }

    /** Feeds ProcessTrackingData the fixes of a drive along one section; returns the km seen. */
    private ArrayList<Float> drive(Route section) throws Exception {
        // drive resets the singletons itself, so the two drives in one test don't share tracker
        // state.
        freshState();
        ServiceController<ProcessTrackingData> controller = startProcessing();
        RouteTracker tracker = RouteTracker.getInstance();
        ArrayList<Float> kms = new ArrayList<>();
        long time = 1;
        for (LatLng p : along(section, 6)) {
            // Fixes go straight into TrackingState, skipping LocationManager and TrackingService.
            // The fixes are 1 ms apart, and the 600 ms idle lets ProcessTrackingData react to each
            // one.
            TrackingState.getInstance().updateLastLocation(fix(p.latitude, p.longitude, time++));
            idleFor(600);
            // Km values are only collected once a route is selected, since the first fixes may be
            // spent selecting it.
            if (tracker.isRouteSelected()) {
                assertEquals(section.getDirection(), tracker.getDirection());
                kms.add(tracker.getCurrentKm());
            }
        }
        assertFalse(tracker.getSamples().isEmpty());
        // a fix far from the road selects nothing on a fresh start
        freshState();
        TrackingState.getInstance().updateLastLocation(fix(44.5, 12.5, time));
        idleFor(600);
        assertFalse(RouteTracker.getInstance().isRouteSelected());
        controller.destroy();
        return kms;
    }

    @Test
    public void routeMatchingFollowsTheFixesInBothDirections() throws Exception {
        ArrayList<Float> d = drive(section(11275, 24813));
        assertTrue(d.size() >= 2);
        for (int i = 1; i < d.size(); i++) assertTrue(d.get(i) > d.get(i - 1));
        // Because the list strictly rises, these two bounds place every km value between 3.894 and
        // 7.792.
        assertTrue(d.get(0) > 3.894f && d.get(d.size() - 1) < 7.792f);

        ArrayList<Float> s = drive(section(24813, 11275));
        assertTrue(s.size() >= 2);
        // On the reversed section the km values must strictly fall.
        for (int i = 1; i < s.size(); i++) assertTrue(s.get(i) < s.get(i - 1));
    }

    @Test
    public void fixesLessThan15MetresApartStillSelectTheRoute() throws Exception {
        ServiceController<ProcessTrackingData> controller = startProcessing();
        long time = 1;
        // about 10 m apart, as in slow traffic
        for (LatLng p : along(section(11275, 24813), 400).subList(100, 110)) {
            TrackingState.getInstance().updateLastLocation(fix(p.latitude, p.longitude, time++));
            idleFor(600);
        }
        assertTrue(RouteTracker.getInstance().isRouteSelected());
        assertEquals(Route.Direction.D, RouteTracker.getInstance().getDirection());
        controller.destroy();
    }

    /**
     * Both switches are committed before the alerter is built. The alerter is given the
     * TrackLogger instance returned for null.
     */
    private SpeedCameraAlerter alerter(boolean acoustic, boolean vibration) throws Exception {
        app.getSharedPreferences("main_setting", Context.MODE_PRIVATE).edit()
                .putBoolean("acustic_status", acoustic).putBoolean("vibration_status", vibration).commit();
        SpeedCameraAlerter alerter = new SpeedCameraAlerter(app, TrackLogger.getInstance(null));
        // soundPool is read by reflection so that the test can mark the beep as loaded and inspect
        // plays; if the field is renamed, every alerter test fails.
        Field pool = SpeedCameraAlerter.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        sounds = shadowOf((SoundPool) pool.get(alerter));
        sounds.notifyResourceLoaded(R.raw.alarmboop, true);
        // Clears any earlier plays, so the checks that follow see only this alerter's sounds.
        sounds.clearPlayed();
        return alerter;
    }

    /**
     * Puts RouteTracker directly into the state that route matching would leave: selected, on
     * branch 1, at km in the given direction. Speed is in m/s: 22 is 79.2 km/h and 30 is 108 km/h.
     */
    private static void onRoute(Route.Direction direction, int speedMetresPerSecond, float km) {
        RouteTracker tracker = RouteTracker.getInstance();
        tracker.setDirection(direction);
        tracker.setBranch(1);
        tracker.setCurrentKm(km);
        tracker.setSpeed(speedMetresPerSecond);
        tracker.setRouteSelected(true);
    }

    @Test
    public void alerterBeepsUnderTheLimitAndAlarmsOverIt() throws Exception {
        ArrayList<AutoRoute> mobile = AutoRoute.loadAll(assets.getReadableDatabase());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // 80 km/h, 300 m before the Tutor section at km 8 (limit 90); the beep plays at full
        // notification volume, which goes back to the user's once it has played
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        SpeedCameraAlerter alerter = alerter(true, true);
        onRoute(Route.Direction.D, 22, 7.7f);
        alerter.updateAlerts(mobile, assets);
        // idle() runs only the tasks already due, without moving time on, so the raised volume is
        // still in place for the next check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        idleFor(1000);
        // After a second of looper time the volume is back at the user's level of 2.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertTrue(sounds.wasResourcePlayed(R.raw.alarmboop));
        assertFalse(sounds.wasResourcePlayed(R.raw.alarm_autovelox));
        assertEquals(500, shadowOf(vibrator).getPattern()[1]);
        // The label reads 300 m because km 7.7 is 0.3 km before the section at km 8.
        assertEquals("0,300", RouteTracker.getInstance().label);
        assertEquals(90f, RouteTracker.getInstance().speedLimit, 0f);

        // 108 km/h, 100 m before: second alert, over the limit
        sounds.clearPlayed();
        onRoute(Route.Direction.D, 30, 7.9f);
        alerter.updateAlerts(mobile, assets);
        // The 5 s idle covers the alarm and vibration raised by the second update.
        idleFor(5000);
        assertTrue(sounds.wasResourcePlayed(R.raw.alarm_autovelox));
        assertEquals(800, shadowOf(vibrator).getPattern()[1]);
        alerter.release();

        // audio off: silent, vibration as set
        SpeedCameraAlerter silent = alerter(false, true);
        onRoute(Route.Direction.D, 22, 7.7f);
        silent.updateAlerts(mobile, assets);
        idleFor(1000);
        assertFalse(sounds.wasResourcePlayed(R.raw.alarmboop));
        assertEquals(500, shadowOf(vibrator).getPattern()[1]);
        silent.release();
    }

    @Test
    public void enteringAMobileCameraSectionIsAnnouncedOnce() throws Exception {
        ArrayList<AutoRoute> mobile = AutoRoute.loadAll(assets.getReadableDatabase());
        SpeedCameraAlerter alerter = alerter(true, false);
        onRoute(Route.Direction.D, 25, 21f);
        alerter.updateAlerts(mobile, assets);
        // Two updates inside the mobile camera section must still give a single toast.
        onRoute(Route.Direction.D, 25, 22f);
        alerter.updateAlerts(mobile, assets);
        idleFor(1000);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("TRATTA SOGGETTA A CONTROLLO DELLA VELOCITA'", ShadowToast.getTextOfLatestToast());
        alerter.release();
    }

    @Test
    public void drivingSouthThroughAMobileCameraSectionIsAnnounced() throws Exception {
        ArrayList<AutoRoute> mobile = AutoRoute.loadAll(assets.getReadableDatabase());
        SpeedCameraAlerter alerter = alerter(true, true);
        // 0.5 is exact in float, so km takes 13 values from 25 down to exactly 19, and 19 is
        // included.
        for (float km = 25f; km >= 19f; km -= 0.5f) {
            onRoute(Route.Direction.S, 25, km);
            alerter.updateAlerts(mobile, assets);
        }
        idleFor(1000);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(sounds.wasResourcePlayed(R.raw.corvo));
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()[1]);
        alerter.release();
    }

    @Test
    public void activityCleanerStopsTheThreeServices() {
        ActivityCleaner.stopTracking(app);
        assertTrue(TrackingState.getInstance().stopRequested);
        assertTrue(RouteTracker.getInstance().isSendingData());
        ArrayList<String> stopped = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStoppedService()) != null) stopped.add(i.getComponent().getClassName());
        assertEquals(3, stopped.size());
        assertTrue(stopped.contains(TrackingService.class.getName()));
        assertTrue(stopped.contains(ProcessTrackingData.class.getName()));
        assertTrue(stopped.contains(SendTrackingSrv.class.getName()));
        // Nothing beyond the three named services was stopped.
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
