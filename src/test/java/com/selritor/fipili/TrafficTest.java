package com.selritor.fipili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.traffic.AlertEvent;
import app.traffic.AssetDatabaseHelper;
import app.traffic.LocalDbHelper;
import app.traffic.Route;
import app.traffic.RouteTracker;
import app.traffic.TdpSegment;
import app.traffic.TrackingState;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    @Rule
    public final Screens.Server stub = new Screens.Server();

    /**
     * Filling the tables through a throwaway plain Activity gives every test the server's road
     * data. The ads, speed camera and webcam layers are switched on so their markers get drawn,
     * and route selection is cleared in case an earlier test left it set.
     */
    @Before
    public void start() throws Exception {
        Screens.fillLocalTables(Robolectric.buildActivity(Activity.class).setup().get());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("toggle_ads_preference", true).putBoolean("toggle_autovelox_preference", true)
                .putBoolean("toggle_webcam_preference", true).commit();
        RouteTracker.getInstance().setRouteSelected(false);
    }

    /**
     * Reaches the map through the fragment's view, which must be a MapView.
     */
    private static GoogleMap map(TrafficActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.traffic_map);
        return ((MapView) fragment.getView()).getMap();
    }

    /**
     * Collects the markers whose icon resource id matches; a marker with no icon never matches.
     */
    private static List<Marker> markers(GoogleMap map, int icon) {
        List<Marker> found = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            if (m.getIcon() != null && m.getIcon().getResourceId() == icon) found.add(m);
        }
        return found;
    }

    /** Centres the map on the marker at a close zoom and taps it on the map view. */
    private static void tap(TrafficActivity activity, Marker marker) {
        GoogleMap map = map(activity);
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.traffic_map).getView();
        // The projection is read after the camera move, so the point matches the new view. The
        // down and the up at that point, 50 ms apart, form a tap, and the idle runs the resulting
        // click handlers.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 20));
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds TrafficActivity and returns only once at least one polyline exists, that is, once the
     * data has been drawn.
     */
    private static ActivityController<TrafficActivity> open() {
        ActivityController<TrafficActivity> controller = Robolectric.buildActivity(TrafficActivity.class).setup();
        Screens.waitFor(() -> map(controller.get()).getPolylines().size() > 0);
        return controller;
    }

    @Test
    public void mapShowsSectionsLayersAndPanels() {
        ActivityController<TrafficActivity> controller = open();
        TrafficActivity activity = controller.get();
        GoogleMap map = map(activity);
        LocalDbHelper local = new LocalDbHelper(activity);
        ArrayList<TdpSegment> segments = TdpSegment.loadAll(local.getReadableDatabase());
        // One line per stored segment, in the same order.
        assertEquals(segments.size(), map.getPolylines().size());
        // The line colour is the segment colour with its alpha reduced to 0x80: an opaque
        // 0xFF00FF00 becomes 0x8000FF00, a half-transparent green.
        assertEquals(0x80ffffff & segments.get(0).getRgb(), map.getPolylines().get(0).getColor());
        assertTrue(map.getPolylines().get(0).getPoints().size() >= 2);

        // Six service-area markers and six webcam markers, plus five speed camera markers in each
        // of the two colours.
        assertEquals(6, markers(map, R.drawable.markerads).size());
        assertEquals(6, markers(map, R.drawable.markerwebcam).size());
        assertEquals(5, markers(map, R.drawable.markerautoveloxblu).size());
        assertEquals(5, markers(map, R.drawable.markerautoveloxviola).size());
        // The first stored alert event must have at least one marker with the icon for its code.
        ArrayList<AlertEvent> events = AlertEvent.findAll(local.getReadableDatabase());
        AlertEvent event = events.get(0);
        List<Marker> eventMarkers = markers(map, AlertEvent.getIconResource(event.getIconCode()));
        assertFalse(eventMarkers.isEmpty());

        // Tapping the event marker shows the info panel with a non-empty title.
        tap(activity, eventMarkers.get(0));
        View info = activity.findViewById(R.id.info_fragment_container);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertFalse(((TextView) info.findViewById(R.id.event_title)).getText().toString().isEmpty());

        // A service-area marker shows a numeric fuel price.
        tap(activity, markers(map, R.drawable.markerads).get(0));
        assertTrue(((TextView) info.findViewById(R.id.gasoline_price)).getText().toString().matches("[0-9.]+"));

        tap(activity, markers(map, R.drawable.markerwebcam).get(0));
        // The webcam frame animates once its images load, and play then reveals the video
        // container; both steps are polled because the loading is asynchronous.
        Screens.waitFor(() -> info.findViewById(R.id.webcam_frame) != null
                && info.findViewById(R.id.webcam_frame).getBackground() instanceof AnimationDrawable);
        info.findViewById(R.id.webcam_video_play_button).performClick();
        Screens.waitFor(() -> activity.findViewById(R.id.webcam_video_container).getVisibility() == View.VISIBLE);

        tap(activity, markers(map, R.drawable.markerautoveloxblu).get(0));
        // A speed camera marker shows a toast naming the direction instead of the info panel.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Autovelox direzione: "));

        activity.findViewById(R.id.show_events).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = activity.findViewById(R.id.events_list_container);
        // The events list has one row per stored alert event.
        assertEquals(events.size(), list.getChildCount());

        // refresh fetches the data again and redraws the lines
        LocalDbHelper.clearAllTables(local.getWritableDatabase());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Screens.waitFor(() -> TdpSegment.loadAll(local.getReadableDatabase()).size() == segments.size());
        Screens.waitFor(() -> map.getPolylines().size() == segments.size());

        // a GPS fix moves the car marker
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.70);
        fix.setLongitude(10.90);
        fix.setAccuracy(10);
        // TrackingState holds the last fix; two simulated seconds let the screen move the car
        // marker to its latitude, which is checked to within 1e-6.
        TrackingState.getInstance().updateLastLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Marker car = markers(map, R.drawable.marker_car).get(0);
        assertEquals(43.70, car.getPosition().latitude, 1e-6);
        // Clearing the fix and destroying the activity keep later tests from seeing this position.
        TrackingState.getInstance().updateLastLocation(null);
        controller.pause().stop().destroy();
    }

    @Test
    public void chosenPathShowsTheTravelTimeBanner() throws Exception {
        // A chosen path rather than the whole route, with its two end names and distances from
        // 11275 to 24813.
        RuntimeEnvironment.getApplication().getSharedPreferences("main_setting", 0).edit()
                .putBoolean("entire_path_status", false).putString("path_from", "Viadotto Indiano")
                .putString("path_to", "Firenze Scandicci").putInt("dtx_ini", 11275).putInt("dtx_fin", 24813).commit();
        // the data of the chosen path, as the trip preferences fetch it
        Screens.fillLocalTables(Robolectric.buildActivity(Activity.class).setup().get());
        TrafficActivity activity = open().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tdp_info_container).getVisibility());
        // the banner alternates the two directions of the path: 3.38 and 2.6 minutes
        TextView time = activity.findViewById(R.id.tdp_time);
        TextView from = activity.findViewById(R.id.tdp_path_from);
        java.util.Set<String> shown = new java.util.HashSet<>();
        // The banner switches direction on a timer, so two reads 5 s apart collect both
        // directions, and the set ignores which comes first; for example, 3.38 minutes is 202.8
        // seconds, shown as 03:22.
        for (int i = 0; i < 2; i++) {
            shown.add(from.getText() + " " + time.getText());
            shadowOf(Looper.getMainLooper()).idleFor(5000, TimeUnit.MILLISECONDS);
        }
        assertEquals(java.util.Set.of("Viadotto Indiano 03:22", "Firenze Scandicci 02:35"), shown);
    }

    @Test
    public void trafficSettingsHideALayerAndSetTheMapType() {
        TrafficActivity activity = open().get();
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        // Drawer item 2 opens the traffic settings, started for a result.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TrafficPrefsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        TrafficPrefsActivity settings = Robolectric.buildActivity(TrafficPrefsActivity.class, settingsIntent).setup().get();
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        // Each of the six settings keys must exist on the preferences fragment.
        for (String key : new String[] {"toggle_traffic_events_preference", "toggle_ads_preference", "toggle_autovelox_preference",
                "toggle_webcam_preference", "list_updating_periods_preference", "list_map_type_preference"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        ((android.preference.SwitchPreference) fragment.findPreference("toggle_ads_preference")).setChecked(false);
        ((android.preference.ListPreference) fragment.findPreference("list_map_type_preference")).setValue("4");
        // Back must return RESULT_OK; the map type value "4" set above is the value of
        // GoogleMap.MAP_TYPE_HYBRID.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Passing the result back makes the screen redraw: the ads markers vanish, the webcams
        // stay at six and the map turns hybrid.
        shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = map(activity);
        assertTrue(markers(map, R.drawable.markerads).isEmpty());
        assertEquals(6, markers(map, R.drawable.markerwebcam).size());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    /**
     * Unlike the helper of the same name in the other test classes, this returns the TextView
     * itself rather than its text.
     */
    private static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    @Test
    public void aSegmentOffTheMappedRoadKeepsTheLinesInStepOnZoom() {
        // Reloads the segments, then rewrites the table with an extra direction-D segment spanning
        // distances 1 to 2, saved ahead of all the real ones.
        android.database.sqlite.SQLiteDatabase local = new LocalDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ArrayList<TdpSegment> segments = TdpSegment.loadAll(local);
        TdpSegment.deleteAll(local);
        TdpSegment unknown = new TdpSegment();
        unknown.setDtxIni(1);
        unknown.setDtxFin(2);
        unknown.setDirection(Route.Direction.D);
        unknown.save(local);
        for (TdpSegment segment : segments) segment.save(local);
        GoogleMap map = map(open().get());
        // Only the real segments get lines, so the extra segment is skipped without shifting the
        // rest.
        assertEquals(segments.size(), map.getPolylines().size());
        // After the zoom change, the last line still has the last segment's colour, showing that
        // lines and segments stay paired by position.
        map.moveCamera(CameraUpdateFactory.zoomTo(12));
        shadowOf(Looper.getMainLooper()).idle();
        int last = segments.size() - 1;
        assertEquals(0x80ffffff & segments.get(last).getRgb(), map.getPolylines().get(last).getColor());
    }

    /** Opens the navigation monitor with a last fix near the section Viadotto Indiano - Firenze Scandicci. */
    private static TrafficActivity openMonitorOffTheRoute() {
        // The fix is set before the screen opens so the monitor finds a last position; only
        // latitude and longitude are set.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.7632);
        fix.setLongitude(11.1298);
        TrackingState.getInstance().updateLastLocation(fix);
        TrafficActivity activity = open().get();
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        // Drawer item 1 opens the monitor, and six simulated seconds let it lay out and load.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void monitorShowsAWebcamUnavailableWhereItsDirectionHasNone() {
        // Removes the webcams whose direzione column is S from the asset database before the
        // monitor opens.
        new AssetDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("Webcam", "direzione = ?", new String[] {"S"});
        TrafficActivity activity = openMonitorOffTheRoute();
        View monitor = activity.findViewById(R.id.frame_container);
        // The right webcam slot shows the unavailable title, while the left slot still loads and
        // animates.
        assertEquals("WEBCAM NON DISPONIBILE", text(monitor, R.id.webcam_title_right).getText().toString());
        Screens.waitFor(() -> monitor.findViewById(R.id.webcam_frame_left).getBackground() instanceof AnimationDrawable);
        // Clears the shared fix so later tests do not see it.
        TrackingState.getInstance().updateLastLocation(null);
    }

    @Test
    public void navigationMonitorShowsTheCurrentSectionAndWhatIsAhead() throws Exception {
        AssetDatabaseHelper assets = new AssetDatabaseHelper(RuntimeEnvironment.getApplication());
        ArrayList<Route> routes = Route.loadAll(assets.getReadableDatabase());
        int index = 0;
        while (!(routes.get(index).getInitDtx() == 11275 && routes.get(index).getEndDtx() == 24813)) index++;

        // off the route
        TrafficActivity activity = openMonitorOffTheRoute();
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        // Opening the monitor hides the map container and shows the monitor frame with its
        // off-route view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.traffic_container).getVisibility());
        View monitor = activity.findViewById(R.id.frame_container);
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.out_route).getVisibility());
        // The expected values come from RouteTracker's own nearest-route lookup, run on the same
        // point as the fix.
        Route near = RouteTracker.getInstance().nearestRoute(new com.google.android.gms.maps.model.LatLng(43.7632, 11.1298), routes);
        assertEquals(near.getEndName(), text(monitor, R.id.next_gate).getText().toString());
        // The next direction-D section shown is the one that starts where the nearest route
        // starts.
        assertEquals(Route.findByInitDtxAndDirection(assets.getReadableDatabase(), near.getInitDtx(), Route.Direction.D).getName(),
                text(monitor, R.id.next_tdp_pisa_livorno).getText().toString());
        // Times are shown as minutes followed by two-digit seconds.
        assertTrue(text(monitor, R.id.tdp_pisa_livorno).getText().toString().matches("\\d+:\\d\\d"));
        // The left block has a colour other than 0 and holds the time view.
        assertTrue(((android.graphics.drawable.ColorDrawable) monitor.findViewById(R.id.relative_left).getBackground()).getColor() != 0);
        assertNotNull(monitor.findViewById(R.id.relative_left).findViewById(R.id.tdp_pisa_livorno));
        Screens.waitFor(() -> monitor.findViewById(R.id.webcam_frame_left).getBackground() instanceof AnimationDrawable
                && monitor.findViewById(R.id.webcam_frame_right).getBackground() instanceof AnimationDrawable);
        TrackingState.getInstance().updateLastLocation(null);

        // on the section, direction D at km 5
        RouteTracker tracker = RouteTracker.getInstance();
        // Puts the tracker on the found route in direction D, branch 1, at km 5; the label field
        // is assigned directly and shown later as the camera distance.
        tracker.setCurrentRouteId(index);
        tracker.setDirection(Route.Direction.D);
        tracker.setBranch(1);
        tracker.setCurrentKm(5f);
        tracker.label = "3,000";
        tracker.setRouteSelected(true);
        // Six simulated seconds let the monitor pick up the new tracker state.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.into_route).getVisibility());
        assertEquals(routes.get(index).getName(), text(monitor, R.id.tdp_current).getText().toString());
        assertTrue(text(monitor, R.id.time_tdp_current).getText().toString().matches("\\d+:\\d\\d"));
        // The next section shown is the route two entries further on in the loaded list.
        assertEquals(routes.get(index + 2).getName(), text(monitor, R.id.tdp_next).getText().toString());
        // the current and the next section each sit on their own colour
        for (int[] row : new int[][] {{R.id.next_relative_left, R.id.tdp_current}, {R.id.next_relative_right, R.id.tdp_next}}) {
            View colour = monitor.findViewById(row[0]);
            assertTrue(colour.isShown() && colour.findViewById(row[1]) != null);
            assertNotEquals(activity.getColor(R.color.lightgray), ((android.graphics.drawable.ColorDrawable) colour.getBackground()).getColor());
        }
        // The speed camera distance is the tracker label exactly as set.
        assertEquals("3,000", text(monitor, R.id.autovelox_km).getText().toString());
        // the first D service area ahead is at km 18 on branch 1, 13 km on; the webcam at km 5 is not ahead
        assertEquals("13,000", text(monitor, R.id.ads_km).getText().toString());
        assertEquals("Montopoli km 40", text(monitor, R.id.webcam_title_current).getText().toString());

        // Drawer item 0 returns to the map: the monitor frame hides and the traffic container
        // reappears.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.frame_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.traffic_container).getVisibility());
        // Clears the route selection so later tests start off the route.
        tracker.setRouteSelected(false);
    }
}
