/*
 * Runs the traffic map screen: it loads stored road data from two databases, draws colored path
 * segments and markers on a Google map, and refreshes everything from the network on a timer or on
 * demand. Startup runs onCreate, then initAll (databases, data, preferences, permissions, map
 * request, views, timers), and the real drawing happens once onMapReady delivers the map and calls
 * refreshMap. Three repeating CountDownTimers poll for updates, move the car marker and alternate
 * the travel-time banner. Network results arrive through updateListener, which rewrites the events
 * database, reloads the in-memory lists and redraws the map; videoListener saves a downloaded
 * webcam clip and shows it in a fragment.
 */
package com.selritor.fipili;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selritor.fragment.AdsInfoFragment;
import com.selritor.fragment.EventInfoFragment;
import com.selritor.fragment.EventsListFragment;
import com.selritor.fragment.MonitorNavigationFragment;
import com.selritor.fragment.WebcamFragment;
import com.selritor.fragment.WebcamVideoFragment;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.traffic.AdsPrice;
import app.traffic.AdsServiceRecord;
import app.traffic.ActionDialog;
import app.traffic.ActionDialogListener;
import app.traffic.AlertEvent;
import app.traffic.AppUtils;
import app.traffic.AssetDatabaseHelper;
import app.traffic.AutoveloxAd;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import app.traffic.DataCallback;
import app.traffic.DrawerAdapter;
import app.traffic.DrawerItem;
import app.traffic.IdRegistry;
import app.traffic.JsonDataImporter;
import app.traffic.LocalDbHelper;
import app.traffic.TrackingState;
import android.support.v4.view.MenuItemCompat;
import app.traffic.PathUpdater;
import app.traffic.PermissionHelper;
import app.traffic.PreferenceStore;
import app.traffic.Route;
import app.traffic.RouteTracker;
import app.traffic.SpeedControl;
import app.traffic.TdpSegment;
import app.traffic.UpdateCallback;
import app.traffic.VideoDownloadTask;
import app.traffic.Webcam;

/**
 * Hosts the map, the navigation drawer and the info fragments. Most drawing methods read the
 * shared lists and marker maps below, so the data must be loaded before the map is drawn.
 */
public class TrafficActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Period in milliseconds of tdpTimer, which swaps the banner between the forward and the
     * backward travel time every five seconds.
     */
    private static final Long TDP_TOGGLE_PERIOD = 5000L;

    /**
     * Set to this activity in onCreate and used wherever a Context is needed, including inside the
     * anonymous listeners.
     */
    private Context cntx = null;
    protected Activity act = null;

    /**
     * Null until onMapReady runs; every drawing method dereferences it, so none of them may run
     * before the map callback.
     */
    private GoogleMap gmap;
    /**
     * Fixed point used for the first camera position and by the center button.
     */
    private final LatLng fipiliPosition = new LatLng(43.683122, 10.759399);
    /**
     * Position of the fixed marker that refreshMap re-creates after each clear.
     */
    private final LatLng officePosition = new LatLng(43.701178, 10.900534);

    private GoogleApiClient mGoogleApiClient;

    /**
     * Kept so the update callbacks can stop the spinning refresh icon, and so selectDrawerItem can
     * hide the action.
     */
    private MenuItem refreshMenuItem = null;
    private RelativeLayout infoContainer = null;
    private RelativeLayout eventsListContainer = null;
    private FrameLayout frameContainer = null;
    private RelativeLayout tdpInfoContainer = null;
    private RelativeLayout webcamVideoContainer = null;
    private ImageView autoveloxIcon = null;
    private TextView autoveloxDistanceLabel = null;
    private TextView autoveloxDistanceValue = null;
    private ImageView gpsIcon = null;

    // Databases
    private LocalDbHelper eventsDatabase = null;
    private AssetDatabaseHelper assetDatabase = null;

    // Datas
    private ArrayList<AutoveloxAd> adsList = null;
    private ArrayList<AdsServiceRecord> adsServices = null;
    private ArrayList<AdsPrice> prices = null;
    private ArrayList<SpeedControl> speedCameras = null;
    private ArrayList<TdpSegment> pathSegments = null;
    private ArrayList<AlertEvent> events = null;
    /**
     * Each of these four maps links a marker on the map back to its data object so the marker
     * click listener can find what was tapped. An empty map is also the signal for the matching
     * update method to add its markers again.
     */
    private HashMap<Marker, AutoveloxAd> adsMarkers = null;
    private HashMap<Marker, AlertEvent> eventMarkers = null;
    private HashMap<Marker, SpeedControl> speedCameraMarkers = null;
    private HashMap<Marker, Webcam> webcamMarkers = null;

    /**
     * Null after clearMarkers, which makes refreshMap create it again.
     */
    private Marker officeMarker;

    /**
     * Read from preferences in initAll; when true the travel-time banner stays hidden and
     * updateTdpInfo returns early.
     */
    private boolean entirePathEnabled = true;
    private String pathFrom = "";
    private String pathTo = "";
    /**
     * Segment ids of the start and the end of the chosen trip, read from preferences;
     * updateTdpInfo uses them to split segments into forward and backward totals.
     */
    private int dtxStart = 0;
    private int dtxEnd = 0;
    /**
     * Sums of segment travel times computed by updateTdpInfo and read by tdpTimer on every tick,
     * so a recomputation shows up on the next toggle.
     */
    private float forwardTravelTime = 0;
    private float backwardTravelTime = 0;
    private CountDownTimer tdpTimer = null;
    protected TextView tdpTimeLabel = null;
    protected TextView tdpPathFromLabel = null;
    protected TextView tdpPathToLabel = null;
    /**
     * Which of the two totals the banner is showing now; tdpTimer flips it on each tick.
     */
    protected boolean tdpShowingForward = true;

    protected CountDownTimer refreshTimer = null;
    protected CountDownTimer carTimer = null;
    /**
     * Period in milliseconds of carTimer, which polls the last known location.
     */
    protected final int carTimerPeriod = 800;
    /**
     * Last position the car marker was moved to; updateCarPosition compares against it to skip
     * work when the location has not changed.
     */
    private LatLng lastCarPosition = null;
    private LatLng currentCarPosition = null;
    private Marker carMarker = null;
    /**
     * Zoom bounds enforced by the camera change listener, which animates the camera back inside
     * them.
     */
    private float maxZoom = 15f;
    private float minZoom = 7.5f;
    /**
     * Last seen camera zoom; computeLineOffset turns it into the distance the path lines are
     * pushed off the road center.
     */
    protected float currentZoom = 0;
    /**
     * One Polyline per path segment that has points, in the order of pathSegments;
     * refreshPolylines(true) updates them in that order instead of adding new ones.
     */
    private ArrayList<Polyline> polylines = new ArrayList<>();

    protected RouteTracker carTracker = RouteTracker.getInstance();


    // Navigation menu drawer
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;

    // used to store app title
    private CharSequence mTitle;
    // slide menu items
    private ArrayList<DrawerItem> menuItems;

    /**
     * Set by showWebcamInfo and read by getWebcamVideoFragment, so a video can only be requested
     * after a webcam marker was tapped.
     */
    Webcam selectedWebcam = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic);


        // Saved here so the drawer open and close handlers can restore the same title.
        mTitle = getTitle();

        // get a ref to ActionBar and activate home button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        cntx = this;
        act = this;

        // The tracker is marked dirty while the activity is visible; onPause and onDestroy clear
        // the flag.
        carTracker.setDirty(true);

        // Initializes the Maps library before the map fragment and the BitmapDescriptorFactory
        // calls are used.
        MapsInitializer.initialize(getApplicationContext());

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PreferenceStore sp = new PreferenceStore(cntx);
        // Traffic events are switched on at every start, whatever the stored preference was.
        sp.setTrafficEventsEnabled(true);

        // initilise view
        frameContainer = (FrameLayout) findViewById(R.id.frame_container);

        // Initialise service
        initAll();

        // Navigation drawer elements
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);

        menuItems = new ArrayList<DrawerItem>();

        // adding nav drawer items to array
        menuItems.add(new DrawerItem(getString(R.string.menu_traffic), 0));
        // The order of these items is the position index that selectDrawerItem switches on: 0
        // traffic, 1 navigation monitor, 2 traffic preferences, 3 trip preferences.
        menuItems.add(new DrawerItem(getString(R.string.menu_navigation_monitor), 0));
        menuItems.add(new DrawerItem(getString(R.string.menu_impostazioni_title), 0));
        menuItems.add(new DrawerItem(getString(R.string.menu_preferences_trip_title), 0));

        // setting the nav drawer list adapter
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        DrawerAdapter adapter = new DrawerAdapter(getApplicationContext(), menuItems);
        drawerList.setAdapter(adapter);


        drawerToggle = new ActionBarDrawerToggle(
                act,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                R.string.app_name,    /* "open drawer" description for accessibility */
                R.string.app_name     /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(mTitle);
                // calling onPrepareOptionsMenu() to show action bar icons
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(mTitle);
                // calling onPrepareOptionsMenu() to hide action bar icons
                invalidateOptionsMenu();
            }
        };

        // The toggle receives the drawer open and close events so it can update the action bar
        // title and menu.
        drawerLayout.setDrawerListener(drawerToggle);

        // After a recreate the saved state is kept, so the first item is selected only on a fresh
        // start.
        if (savedInstanceState == null) {
            // on first time display view for first nav item
            selectDrawerItem(0);
        }

        // Create an instance of GoogleAPIClient.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(AppIndex.API).build();

    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Syncing after super.onPostCreate lets the toggle show the right indicator once the
        // drawer state has been restored.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarding lets the toggle adapt to the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }


    /********************************************
     * Fragments methods
     ********************************************/


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.traffic, menu);
        // Keeps the item for later so selectDrawerItem and the update callbacks can reach it
        // without a Menu.
        refreshMenuItem = menu.findItem(R.id.action_refresh);
        refreshMenuItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While drawerOpen is true the refresh action is hidden; the drawer listeners call
        // invalidateOptionsMenu so this runs on each open and close.
        boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
        menu.findItem(R.id.action_refresh).setVisible(!drawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public void setTitle(CharSequence title) {
        // The title must be a String, since any other CharSequence throws ClassCastException at
        // this cast. It is stored in upper case with Italian locale rules, so both drawer handlers
        // show the same text.
        mTitle = ((String) title).toUpperCase(Locale.ITALIAN);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(mTitle);
    }


    /**
     * Routes taps on drawer rows to selectDrawerItem with the row position.
     */
    class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        private DrawerItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectDrawerItem(position);
        }
    }


    // Here is where you handle your item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to the drawer toggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();

        // Refresh only starts with a network connection; otherwise a long toast is shown and the
        // tap still counts as handled.
        if (id == R.id.action_refresh) {
            if (AppUtils.isNetworkAvailable(cntx))
                startRefresh(item);
            else
                Toast.makeText(cntx, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // Navigation Drawer Item selector
    private void selectDrawerItem(int position) {

        LinearLayout trafficLayout = (LinearLayout) findViewById(R.id.traffic_container);
        switch (position) {
            case 0:
                // The monitor fragment is found by the same tag it is added with in case 1.
                MonitorNavigationFragment monitorFragment = (MonitorNavigationFragment) getFragmentManager().findFragmentByTag("com.selritor.fipili.MonitorNavigationFragment");
                // Only a visible monitor fragment is removed; the frame container is hidden again
                // so the map underneath gets its space back.
                if (monitorFragment != null && monitorFragment.isVisible()) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(monitorFragment);
                    ft.commit();
                    getFragmentManager().popBackStack();
                    frameContainer.setVisibility(View.GONE);
                }
                break;
            case 1:
                monitorFragment = new MonitorNavigationFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // replace drops whatever was in the frame container before adding the monitor
                // fragment.
                ft.replace(R.id.frame_container, monitorFragment, "com.selritor.fipili.MonitorNavigationFragment");
                ft.commit();
                frameContainer.setVisibility(View.VISIBLE);
                break;
            case 2:
                Intent intent = new Intent();
                intent.setClass(this, TrafficPrefsActivity.class);
                // Request code 0 makes onActivityResult redraw the map and restart the refresh
                // timer.
                startActivityForResult(intent, 0);
                position = 0;
                break;
            case 3:
                // openPreferences starts its activity with request code 1, so on return
                // onActivityResult runs initAll again.
                openPreferences();
                position = 0;
                break;
            default:
                position = -1;
                break;
        }

        assert trafficLayout != null;
        // For example position 1 hides the traffic layout and the refresh action, while 0, 2 and 3
        // show them.
        trafficLayout.setVisibility((position == 0 ? View.VISIBLE : View.GONE));
        if (refreshMenuItem != null)
            refreshMenuItem.setVisible((position == 0));

        // With -1 there is no row to check, and menuItems.get(-1) would throw.
        if (position != -1) {
            // update selected item and title, then close the drawer
            drawerList.setItemChecked(position, true);
            drawerList.setSelection(position);
            setTitle(menuItems.get(position).getTitle());
            drawerLayout.closeDrawer(drawerList);
        }
    }


    /*
     * Generics
     */

    // Wrap a serializable into a bundle and add to the fragment
    private void setFragmentArgument(Fragment frag, Serializable ser) {
        Bundle args = new Bundle(1);
        args.putSerializable("SERIALIZABLE", ser);
        frag.setArguments(args);
    }

    /**
     * Moves a marker from where it is to toPosition in 500 ms by linear interpolation, posting a
     * new frame every 16 ms on a Handler of the calling thread. For example, at 250 ms t is 0.5
     * and the marker sits halfway between the two points; when t reaches 1 the visibility is set
     * from hideMarker.
     */
    private void animateMarker(
            final Marker marker, final LatLng toPosition,
            final boolean hideMarker) {

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        // The start point goes through the projection to screen pixels and back, so it is the
        // marker position as the current camera maps it.
        Projection proj = gmap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // elapsed over duration gives the fraction of the animation done; the linear
                // interpolator returns it unchanged.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }


    /**************************************
     * Events callbacks
     **************************************/

    private void showEventsList(ArrayList<AlertEvent> evts) {
        eventsListContainer.setVisibility(View.VISIBLE);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        EventsListFragment frag = new EventsListFragment();
        setFragmentArgument(frag, events);
        // The tag lets onBackPressed find this fragment and close it.
        ft.replace(R.id.events_list_fragment_container, frag, "com.selritor.fipili.EventsListFragment");
        ft.commit();
    }


    /**************************************
     * Ads callbacks
     **************************************/

    private void showAdsInfo(AutoveloxAd ads, ArrayList<AdsServiceRecord> servs, ArrayList<AdsPrice> prices) {
        infoContainer.setVisibility(View.VISIBLE);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        AdsInfoFragment frag = new AdsInfoFragment();
        // The fragment reads its three arguments under these three keys.
        Bundle bundle = new Bundle(3);
        bundle.putSerializable("ADS", ads);
        bundle.putSerializable("ADS_SERV", servs);
        bundle.putSerializable("PREZZI", prices);
        frag.setArguments(bundle);
        ft.replace(R.id.info_fragment_container, frag);
        ft.commit();
    }


    /**************************************
     * Events callbacks
     **************************************/

    private void showEventInfo(AlertEvent event) {
        infoContainer.setVisibility(View.VISIBLE);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        EventInfoFragment frag = new EventInfoFragment();
        setFragmentArgument(frag, event);
        ft.replace(R.id.info_fragment_container, frag);
        ft.commit();
    }


    /**************************************
     * Webcam callbacks
     **************************************/

    private void showWebcamInfo(Webcam wc) {
        // Stored so the play action in getWebcamVideoFragment knows which webcam to download.
        selectedWebcam = wc;
        infoContainer.setVisibility(View.VISIBLE);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        WebcamFragment wcf = new WebcamFragment();
        ft.replace(R.id.info_fragment_container, wcf);
        Bundle bundle = new Bundle(2);
        bundle.putSerializable("SERIALIZABLE", selectedWebcam);
        wcf.setArguments(bundle);
        ft.commit();
    }


    /**************************************
     * Add all_asset_data
     **************************************/

    private void refreshPolylines(boolean updateInPlace) {
        Log.d("TrafficActivity", "refreshPolylines START - refresh: " + updateInPlace);

        // clearPolylines also clears the whole map, markers included, so a full redraw must
        // rebuild the markers afterwards, as refreshMap does.
        if (!updateInPlace)
            clearPolylines();

        LatLng point, nextPoint;
        ArrayList<LatLng> latLngs = new ArrayList<>();
        // Index of the next polyline: segments without points have none, so it can lag behind h.
        int line = 0;
        for (int h = 0; h < pathSegments.size(); h++) {
            for (int i = 0; i < pathSegments.get(h).getPoints().size(); i++) {
                point = new LatLng(pathSegments.get(h).getPoints().get(i).latitude,
                        pathSegments.get(h).getPoints().get(i).longitude);
                // The last point of a segment has no next point, so it is paired with itself;
                // atan2(0, 0) is 0, which, for example, moves it by minus dist in latitude and
                // about zero in longitude.
                if (i < pathSegments.get(h).getPoints().size() - 1) {
                    nextPoint = new LatLng(pathSegments.get(h).getPoints().get(i + 1).latitude,
                            pathSegments.get(h).getPoints().get(i + 1).longitude);
                } else {
                    nextPoint = new LatLng(pathSegments.get(h).getPoints().get(i).latitude,
                            pathSegments.get(h).getPoints().get(i).longitude);
                }

                // Heading from this point to the next, measured with the latitude difference
                // reversed.
                double angle = Math.atan2(point.latitude - nextPoint.latitude, nextPoint.longitude - point.longitude);

                double dLat, dLng;

                // The offset depends only on the zoom, so it is the same for every point of one
                // call.
                double dist = computeLineOffset();
                dLat = dist * Math.cos(angle + Math.PI);
                dLng = dist * Math.sin(angle + Math.PI);
                LatLng te1 = new LatLng(point.latitude + dLat, point.longitude + dLng);
                dLat = dist * Math.cos(angle - Math.PI);
                dLng = dist * Math.sin(angle - Math.PI);
                LatLng te2 = new LatLng(point.latitude + dLat, point.longitude + dLng);

                // Segments with direction D keep te1 and all others keep te2.
                if (pathSegments.get(h).getDirection().equals(Route.Direction.D))
                    latLngs.add(te1);
                else
                    latLngs.add(te2);
            }
            // Segments without points produce no polyline, and latLngs is cleared so the next
            // segment starts from an empty list.
            if (!latLngs.isEmpty()) {
                if (updateInPlace) {
                    // The mask keeps the red, green and blue of the segment color and only the top
                    // bit of its alpha; for example 0xFFFF0000 becomes 0x80FF0000, half
                    // transparent.
                    Polyline polyline = polylines.get(line++);
                    polyline.setColor(0x80ffffff & pathSegments.get(h).getRgb());
                    polyline.setPoints(latLngs);
                    // In place updates use a width of 7 dp, while newly added lines use 6 dp.
                    polyline.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()));

                } else {
                    polylines.add(gmap.addPolyline(new PolylineOptions()
                            .geodesic(true).addAll(latLngs)
                            .color(0x80ffffff & pathSegments.get(h).getRgb())
                            .width(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()))));
                }
                latLngs.clear();
            }
        }
    }


    /****************************************
     *  Initialization method
     ****************************************/

    /* Init databases, preferences, map, views and timers */
    private void initAll() {
        // Databases must be open before any data is loaded from them.
        openDatabases();
        loadDatabaseData();

        SharedPreferences setting = getSharedPreferences(
                "main_setting", MODE_PRIVATE);

        // Trip settings are read before bindViews, since bindViews calls updateTdpInfo, which uses
        // them.
        entirePathEnabled = setting.getBoolean(
                "entire_path_status", true);

        pathFrom = setting.getString("path_from",
                getResources().getString(R.string.default_path_from));

        pathTo = setting.getString("path_to",
                getResources().getString(R.string.default_path_to));

        // Zero is the default when no trip was saved.
        dtxStart = setting.getInt("dtx_ini", 0);
        dtxEnd = setting.getInt("dtx_fin", 0);

        String[] permissions = new String[] {
                android.Manifest.permission.ACCESS_FINE_LOCATION
        };

        String[] permissionRationale = new String[] {
                getString(R.string.permission_location)
        };

        // Asks for fine location; the matching text explains why it is needed.
        PermissionHelper.requestMissingPermissions(this, permissions, permissionRationale);

        // The map is requested asynchronously; a failure here is only logged and the rest of the
        // setup still runs.
        try {
            initMap();
        } catch (Exception e) {
            Log.e("TrafficActivity", "Error:: initAll", e);
        }

        bindViews();
        startRefreshTimer();
        // Both timers cancel any earlier instance, so calling initAll twice leaves one of each
        // running.
        startCarTimer();
    }


    // Load data from databases
    private void loadDatabaseData() {
        adsList = AutoveloxAd.loadAll(assetDatabase.getReadableDatabase());
        adsServices = AdsServiceRecord.loadAll(assetDatabase.getReadableDatabase());
        speedCameras = SpeedControl.loadAll(assetDatabase.getReadableDatabase());

        reloadEventsAndPaths();
    }


    // Reload all data from database
    private void reloadEventsAndPaths() {
        // Load data
        events = AlertEvent.findAll(eventsDatabase.getReadableDatabase());
        prices = AdsPrice.loadAll(eventsDatabase.getReadableDatabase());
        pathSegments = TdpSegment.loadAll(eventsDatabase.getReadableDatabase());


        // Load all routes segments for coordinates
        ArrayList<Route> routes = Route.loadAll(assetDatabase.getReadableDatabase());

        // Copy route data into the matching path segments
        for (TdpSegment s : pathSegments) {
            for (Route r : routes) {
                // Each segment is compared with every route, so if several routes match, the last
                // one wins; a segment with no match keeps its unset name, direction and points.
                if (s.getDtxIni() == r.getInitDtx() && s.getDtxFin() == r.getEndDtx()) {
                    s.setName(r.getName());
                    s.setDirection(r.getDirection());
                    s.setPoints(r.getPolyline());
                }
            }
        }

    }

    // Open databases
    private void openDatabases() {
        // Open writable table database
        eventsDatabase = new LocalDbHelper(cntx);

        // Open pre-packaged asset data
        assetDatabase = new AssetDatabaseHelper(cntx);
        try {
            // Failing to create the asset database throws an Error that ends the activity, since
            // nothing on the screen works without it.
            assetDatabase.copyIfMissing();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }
        // An open failure is only logged, so later reads may fail.
        try {
            assetDatabase.openDatabase();
        } catch (SQLException sqle) {
            Log.e("TrafficActivity", sqle.getMessage());
        }
    }


    // Initialize screen elements
    private void bindViews() {
        // Set the pages
        infoContainer = (RelativeLayout) findViewById(R.id.info_fragment_container);
        eventsListContainer = (RelativeLayout) findViewById(R.id.events_list_fragment_container);
        tdpInfoContainer = (RelativeLayout) findViewById(R.id.tdp_info_container);
        webcamVideoContainer = (RelativeLayout) findViewById(R.id.webcam_video_container);

        // Center fipili button
        // Set listener
        ImageButton centerBtn = (ImageButton) findViewById(R.id.center_fipili);
        assert centerBtn != null;
        centerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the camera to the fixed start point at the default zoom.
                gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(fipiliPosition, AppUtils.getDefaultZoom(act)));
            }
        });

        // List events button
        // Set listener
        ImageButton listEventsBtn = (ImageButton) findViewById(R.id.show_events);
        assert listEventsBtn != null;
        listEventsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEventsList(events);
            }
        });

        // car button
        // Set listener
        ImageButton carBtn = (ImageButton) findViewById(R.id.center_car);
        assert carBtn != null;
        carBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until updateCarMarker has created the car marker.
                if (carMarker != null) {
                    gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(),
                            15.0f));
                }
            }
        });

        gpsIcon = (ImageView) findViewById(R.id.gps_icon_level);
        autoveloxIcon = (ImageView) findViewById(R.id.autovelox_icon);
        autoveloxDistanceLabel = (TextView) findViewById(R.id.autolevox_distance_label);
        autoveloxDistanceValue = (TextView) findViewById(R.id.autolevox_distance_value);
        updateTdpInfo();
    }


    // Init the map
    private void initMap() {
        // Map already created. Nothing to do.
        if (gmap != null)
            return;

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.traffic_map);
        mapFragment.getMapAsync(this);
    }

    // Start refresh timer
    private void startRefreshTimer() {

        PreferenceStore ps = new PreferenceStore(cntx);
        // Durata timer in minuti
        int minutes = ps.getUpdatePeriod();

        if (refreshTimer != null)
            refreshTimer.cancel();

        if (minutes != 0) {
            // For example a period of 5 gives a tick every 300000 ms; the Long.MAX_VALUE length
            // keeps the timer running until it is cancelled.
            refreshTimer = new CountDownTimer(Long.MAX_VALUE, minutes * 60 * 1000) {

                boolean skipFirst = true;

                public void onTick(long millisUntilFinished) {
                    // The first onTick call is ignored, so the fetch runs only from the second
                    // tick on.
                    if (skipFirst)
                        skipFirst = false;
                    else
                        fetchUpdates();
                }

                public void onFinish() {
                }
            };
            refreshTimer.start();
        }
    }

    // Request updated path data
    private void fetchUpdates() {
        final PathUpdater updater = new PathUpdater(act, assetDatabase);
        updater.updatePathInfo(updateListener);
    }


    // Start car tracking timer
    private void startCarTimer() {

        if (carTimer != null)
            carTimer.cancel();

        carTimer = new CountDownTimer(Long.MAX_VALUE, carTimerPeriod) {

            boolean skipFirst = false;

            public void onTick(long millisUntilFinished) {
                if (skipFirst)
                    skipFirst = false;
                else
                    updateCarPosition();
            }

            public void onFinish() {
            }
        };
        carTimer.start();
    }


    // Update the speed camera distance indicator
    private void updateAutoveloxDistance() {
        boolean noDistance = RouteTracker.getInstance().label.isEmpty();
        int color = R.color.gray;

        // Check if the car position is on a valid route
        if (carTracker.isRouteSelected()) {
            autoveloxIcon.setImageResource(R.drawable.icoautovelox80);
            if (!noDistance) {
                autoveloxDistanceValue.setText(RouteTracker.getInstance().label + " Km");
                color = R.color.black;
                autoveloxDistanceValue.setTextColor(ContextCompat.getColor(cntx, color));
            } else {
                autoveloxDistanceValue.setText("--.- Km");
                autoveloxDistanceValue.setTextColor(ContextCompat.getColor(cntx, color));
            }
        } else {
            autoveloxDistanceValue.setText("--.- Km");
            autoveloxDistanceValue.setTextColor(ContextCompat.getColor(cntx, R.color.gray));
            autoveloxIcon.setImageResource(R.drawable.icoautoveloxgray80);
        }
        // The unit label takes the same color as the value, which stays gray unless a route is
        // selected and a distance is known.
        autoveloxDistanceLabel.setTextColor(ContextCompat.getColor(cntx, color));
    }


    // Update the expected travel time for the entire path
    private void updateTdpInfo() {

        Route.Direction verse = null;
        Route.Direction direction = null;

        // With the whole path enabled the banner is hidden and the totals keep their old values.
        if (entirePathEnabled) {
            if (tdpInfoContainer != null)
                tdpInfoContainer.setVisibility(View.GONE);
            return;
        }

        forwardTravelTime = 0;
        backwardTravelTime = 0;

        // bindViews may not have run yet, so the container is looked up here when needed.
        if (tdpInfoContainer == null)
            tdpInfoContainer = (RelativeLayout) findViewById(R.id.tdp_info_container);

        assert tdpInfoContainer != null;
        tdpInfoContainer.setVisibility(View.VISIBLE);

        // Search for a line matching the start id of the selected segment and extract the directions from that segment
        for (TdpSegment tdp : pathSegments) {
            // If no segment has dtxStart as id, direction stays null and in the last case every
            // segment goes into the backward total.
            if (tdp.getDtxIni() == dtxStart) {
                direction = tdp.getDirection();    // Starting segment direction
                verse = (direction.equals(Route.Direction.D)) ?
                        Route.Direction.S : Route.Direction.D;   // Opposite segment direction
                break;
            }
        }

        // A trip from the Livorno section to the Pisa branch counts as forward those Livorno
        // segments in the start direction and those Pisa segments in the opposite direction;
        // everything else adds to the backward total.
        if (IdRegistry.getInstance().getLivornoIds().contains(dtxStart) && IdRegistry.getInstance().getPisaIds().contains(dtxEnd)) {
            for (TdpSegment tdp : pathSegments) {
                if ((IdRegistry.getInstance().getLivornoIds().contains(tdp.getDtxIni()) && tdp.getDirection().equals(direction)) ||
                        (IdRegistry.getInstance().getPisaIds().contains(tdp.getDtxIni()) && tdp.getDirection().equals(verse))) {
                    forwardTravelTime += tdp.getTdp();  // update forward record
                } else {
                    backwardTravelTime += tdp.getTdp();  // update backward record
                }
            }
        } else if (IdRegistry.getInstance().getPisaIds().contains(dtxStart) && IdRegistry.getInstance().getLivornoIds().contains(dtxEnd)) {
            for (TdpSegment tdp : pathSegments) {
                if ((IdRegistry.getInstance().getPisaIds().contains(tdp.getDtxIni()) && tdp.getDirection().equals(direction)) ||
                        (IdRegistry.getInstance().getLivornoIds().contains(tdp.getDtxIni()) && tdp.getDirection().equals(verse))) {
                    forwardTravelTime += tdp.getTdp();
                } else {
                    backwardTravelTime += tdp.getTdp();
                }
            }
        } else {
            for (TdpSegment tdp : pathSegments) {
                if (tdp.getDirection().equals(direction)) {
                    forwardTravelTime += tdp.getTdp();
                } else {
                    backwardTravelTime += tdp.getTdp();
                }
            }
        }

        tdpTimeLabel = (TextView) findViewById(R.id.tdp_time);
        tdpPathFromLabel = (TextView) findViewById(R.id.tdp_path_from);
        tdpPathToLabel = (TextView) findViewById(R.id.tdp_path_to);

        // The whole part of the total becomes the first field and the fraction times 60 the
        // second; for example 1.25 shows as 01:15.
        tdpTimeLabel.setText(String.format("%1$02d:%2$02d", ((int) forwardTravelTime), ((int) ((forwardTravelTime % 1) * 60))));

        tdpPathFromLabel.setText(pathFrom);
        tdpPathToLabel.setText(pathTo);
        // The banner always restarts on the forward side after a recomputation.
        tdpShowingForward = true;

        // The timer is created only once; later calls just change the totals and labels it reads.
        if (tdpTimer == null) {
            tdpTimer = new CountDownTimer(Long.MAX_VALUE, TDP_TOGGLE_PERIOD) {

                public void onTick(long millisUntilFinished) {
                    // Each tick swaps the time and also swaps the from and to labels, so the
                    // backward total is shown with the path reversed.
                    if (tdpShowingForward) {
                        tdpTimeLabel.setText(String.format("%1$02d:%2$02d", ((int) backwardTravelTime), ((int) ((backwardTravelTime % 1) * 60))));
                        tdpPathFromLabel.setText(pathTo);
                        tdpPathToLabel.setText(pathFrom);
                        tdpShowingForward = false;
                    } else {
                        tdpTimeLabel.setText(String.format("%1$02d:%2$02d", ((int) forwardTravelTime), ((int) ((forwardTravelTime % 1) * 60))));
                        tdpPathFromLabel.setText(pathFrom);
                        tdpPathToLabel.setText(pathTo);
                        tdpShowingForward = true;
                    }
                }

                public void onFinish() {
                }
            };
            tdpTimer.start();
        }
    }


    // open preferences
    private void openPreferences() {

        SharedPreferences setting = getSharedPreferences("main_setting", MODE_PRIVATE);

        Intent intentPreferences = new Intent(cntx, PrefsActivity.class);

        intentPreferences.putExtra("tracking_status",
                setting.getBoolean("tracking_status", true));

        intentPreferences.putExtra("acustic_status",
                setting.getBoolean("acustic_status", true));

        intentPreferences.putExtra("vibration_status",
                setting.getBoolean("vibration_status", true));

        intentPreferences.putExtra("entire_path_status",
                setting.getBoolean("entire_path_status", true));

        intentPreferences.putExtra("path_from",
                setting.getString("path_from", getResources().getString(R.string.default_path_from)));

        intentPreferences.putExtra("path_to",
                setting.getString("path_to", getResources().getString(R.string.default_path_to)));

        intentPreferences.putExtra("dtx_ini", setting.getInt("dtx_ini", 0));

        intentPreferences.putExtra("dtx_fin", setting.getInt("dtx_fin", 0));

        startActivityForResult(intentPreferences, 1);

        Log.d("debug_main", "click on PREFERENCES_ITEM");

    }


    /**
     * On activity result
     * <p>
     * Reload data and refresh the map.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                initAll();
                refreshMap();
            }

            if (requestCode == 0) {
                Log.d("TrafficActivity", "onActivityResult: TRAFFIC_PREF_ACTIVITY=> RESULT OK");
                refreshMap();
                startRefreshTimer();
            }

        } else {
            Log.d("TrafficActivity", "onActivityResult: RESULT NOT OK");

        }
    }


    // Clear all markers from the map
    private void clearMarkers() {
        /* Clear events markers */
        if (eventMarkers != null && !eventMarkers.isEmpty()) {
            for (Marker m : eventMarkers.keySet()) {
                m.remove();
            }
            eventMarkers.clear();
        }

        /* Clear ads markers */
        if (adsMarkers != null && !adsMarkers.isEmpty()) {
            for (Marker m : adsMarkers.keySet()) {
                m.remove();
            }
            adsMarkers.clear();
        }

        /* Clear speed camera markers */
        if (speedCameraMarkers != null && !speedCameraMarkers.isEmpty()) {
            for (Marker m : speedCameraMarkers.keySet()) {
                m.remove();
            }
            speedCameraMarkers.clear();
        }

        /* Clear webcam markers */
        if (webcamMarkers != null && !webcamMarkers.isEmpty()) {
            for (Marker m : webcamMarkers.keySet()) {
                m.remove();
            }
            webcamMarkers.clear();
        }

        // Nulling the car and office markers makes updateCarMarker and refreshMap create them
        // again.
        if (carMarker != null) {
            carMarker.remove();
            carMarker = null;
        }

        if (officeMarker != null) {
            officeMarker.remove();
            officeMarker = null;
        }

    }


    // refresh map getting data from db
    private void refreshMap() {
        refreshPolylines(false);

        clearMarkers();

        updateMapType();

        // Add new markers
        updateEventMarkers();
        updateAdsMarkers();
        updateWebcamMarkers();
        updateSpeedCameraMarkers();
        updateCarMarker();

        // Create office's marker into the map
        if (officeMarker == null) {
            officeMarker = gmap.addMarker(
                    new MarkerOptions()
                            .title("Centro Esercizio - Via Esempio, 1")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.markeravr))
                            .anchor(0.5f, 0.0f)
                            .position(officePosition));
        }

        // Set marker click events
        gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                PreferenceStore ps = new PreferenceStore(cntx);

                if (eventMarkers.containsKey(marker) && ps.isTrafficEventsEnabled()) {
                    showEventInfo(eventMarkers.get(marker));
                }

                if (adsMarkers.containsKey(marker) && ps.isAdsEnabled()) {
                    showAdsInfo(adsMarkers.get(marker), adsServices, prices);
                }

                if (webcamMarkers.containsKey(marker) && ps.isWebcamEnabled()) {
                    showWebcamInfo(webcamMarkers.get(marker));
                }

                if (speedCameraMarkers.containsKey(marker) && ps.isAutoveloxEnabled()) {
                    // Shows a short toast with the camera direction and its km position formatted
                    // to two decimals.
                    SpeedControl cam = speedCameraMarkers.get(marker);
                    if (cam != null) {
                        String directionString = SpeedControl.getDirectionLabel(cntx, cam.getDirection());
                        String text = String.format(Locale.ITALIAN, "Autovelox direzione: %s al km: %.2f", directionString,
                                cam.getKm());
                        Toast.makeText(cntx, text, Toast.LENGTH_SHORT).show();
                    }
                }

                if (marker.equals(officeMarker)) {
                    Toast.makeText(cntx, "Centro Esercizio - Via Esempio, 1", Toast.LENGTH_LONG).show();
                }

                // Returning true marks the click as handled, so the map's default reaction to a
                // marker tap does not run.
                return true;

            }
        });
    }

    // Clear polylines from the map
    private void clearPolylines() {
        for (int h = 0; h < polylines.size(); h++) {
            polylines.remove(h);
        }
        polylines.clear();
        gmap.clear();
    }


    // Compute some offset from the zoom level
    private double computeLineOffset() {
        double dist;
        if (currentZoom > 9) {
            dist = 0.005f / Math.pow(2, currentZoom - 9);
        } else {
            dist = 0.005f * Math.pow(2, 9 - currentZoom);
        }
        return dist;
    }

    private void updateMapType() {
        PreferenceStore ps = new PreferenceStore(cntx);
        gmap.setMapType(ps.getMapType());
    }

    /**
     * Replaces the menu item's view with an endlessly rotating icon, then starts the fetch; both
     * branches of updateListener take the icon away again.
     */
    public void startRefresh(MenuItem item) {
        ImageView iv = (ImageView) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.refresh_ico, null);

        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        MenuItemCompat.setActionView(item, iv);

        fetchUpdates();
    }


    /* ACTIVITY LIFECYCLE */

    @Override
    public void onResume() {
        super.onResume();
        // Sets the tracker dirty and requests the map again in case it was not created yet.
        carTracker.setDirty(true);
        initMap();

        // Open again asset database
        assetDatabase.openDatabase();
    }


    @Override
    public void onPause() {
        super.onPause();
        carTracker.setDirty(false);
        assetDatabase.close();

    }


    @Override
    public void onDestroy() {
        // Cancels all three timers so none of them keeps calling into the destroyed activity, and
        // deletes the folder the webcam videos are saved to.
        super.onDestroy();
        carTracker.setDirty(false);

        if (tdpTimer != null)
            tdpTimer.cancel();

        if (refreshTimer != null)
            refreshTimer.cancel();

        if (carTimer != null)
            carTimer.cancel();

        AppUtils.deleteDirectory(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        + "/fipiliVideo/"));
    }



    // Map Initialization
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map, sets fixed UI options, moves to the start position and then draws
        // everything. This is the first point where gmap is usable, so refreshMap runs here rather
        // than in onCreate.
        gmap = googleMap;

        // If map was not initializaed
        if (gmap == null) {
            Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        } else {
            // The location layer call is made only behind a granted location permission check.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                gmap.setMyLocationEnabled(false);
            }
            // Disable extra controls
            gmap.getUiSettings().setMyLocationButtonEnabled(false);
            gmap.getUiSettings().setRotateGesturesEnabled(false);
            gmap.getUiSettings().setTiltGesturesEnabled(false);
            gmap.getUiSettings().setZoomControlsEnabled(false);
            gmap.getUiSettings().setCompassEnabled(false);

            // Move to the default camera position
            currentZoom = AppUtils.getDefaultZoom(act);
            gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(fipiliPosition, currentZoom));

            gmap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                // Start values that the first camera event is compared against.
                private float lastZoom = 9;
                private LatLng lastTarget = new LatLng(0, 0);

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Check for map zoom changes
                    if (cameraPosition.zoom != lastZoom || cameraPosition.target != lastTarget) {

                        Log.d("TrafficActivity", "onCameraChange: ZOOM changed => old= "
                                + lastZoom + ", curr= " + cameraPosition.zoom);

                        lastZoom = cameraPosition.zoom;
                        currentZoom = cameraPosition.zoom;
                        lastTarget = cameraPosition.target;
                        // Zoom outside the bounds is animated back inside them; the camera move
                        // that follows triggers this listener again.
                        if (cameraPosition.zoom > maxZoom)
                            gmap.animateCamera(CameraUpdateFactory.zoomTo(maxZoom));

                        if (cameraPosition.zoom < minZoom)
                            gmap.animateCamera(CameraUpdateFactory.zoomTo(minZoom));
                        // Reshapes the existing polylines so their offset matches the new zoom.
                        refreshPolylines(true);
                    }
                }
            });
            refreshMap();
        }
    }


    /**
     * Called by carTimer every 800 ms. When the last known location differs from the previous one
     * it updates the distance label, moves the car marker and sets the GPS quality icon; then it
     * always sets the speed camera indicator from whether a route is selected.
     */
    protected void updateCarPosition() {
        // Before any location is known nothing moves, but the indicator below is still updated.
        if (TrackingState.getInstance().getLastLocation() != null) {
            currentCarPosition = new LatLng(
                    TrackingState.getInstance().getLastLocation().getLatitude(),
                    TrackingState.getInstance().getLastLocation().getLongitude());

            if (!currentCarPosition.equals(lastCarPosition)) {
                // car position changed

                updateAutoveloxDistance();
                updateCarMarker();
                updateGpsIcon(TrackingState.getInstance().getLastLocation().getAccuracy());

                // A copy is stored so the next tick can compare positions by value.
                lastCarPosition = new LatLng(currentCarPosition.latitude, currentCarPosition.longitude);
            }
        }

        int color;
        if (carTracker.isRouteSelected()) {
            autoveloxIcon.setImageResource(R.drawable.icoautovelox80);
            autoveloxDistanceValue.setTextColor(ContextCompat.getColor(cntx, R.color.black));
            color = R.color.black;
        } else {
            // Without a route the distance text is reset to the placeholder on every tick.
            autoveloxDistanceValue.setText("--.- Km");
            autoveloxDistanceValue.setTextColor(ContextCompat.getColor(cntx, R.color.gray));
            autoveloxIcon.setImageResource(R.drawable.icoautoveloxgray80);
            color = R.color.gray;
        }
        autoveloxDistanceLabel.setTextColor(ContextCompat.getColor(cntx, color));
    }


    /**
     * Chooses one of three GPS icons from the accuracy: 0 or above 50 gives gps1, above 20 up to
     * 50 gives gps2, and anything else gives gps3. For example 35 shows gps2 and 10 shows gps3.
     */
    private void updateGpsIcon(float accuracy) {

        int imageResource;
        if (accuracy == 0 || accuracy > 50) {
            imageResource = R.drawable.gps1;
        } else if (accuracy > 20 && accuracy <= 50) {
            imageResource = R.drawable.gps2;
        } else {
            imageResource = R.drawable.gps3;
        }

        gpsIcon.setImageResource(imageResource);
    }


    /**
     * Created once on first use and reused for the car marker.
     */
    BitmapDescriptor carIcon;

    /**
     * Places the car at the tracker's last position when a route is selected, and at the raw
     * location otherwise; it returns without change when that position is null. An existing marker
     * slides to the new place, otherwise a flat marker anchored at its bottom center is added.
     */
    public void updateCarMarker() {
        if (carIcon == null) {
            carIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_car);
        }

        LatLng position;
        if (!carTracker.isRouteSelected()) {
            if (currentCarPosition == null)
                return;

            position = currentCarPosition;

        } else {
            position = carTracker.getLastPosition();
            if (position == null)
                return;
        }

        if (carMarker != null) {
            animateMarker(carMarker, position, false);
        } else {
            MarkerOptions mo = new MarkerOptions()
                    .position(position)
                    .flat(true)
                    .icon(carIcon)
                    .anchor(0.5f, 1.0f);

            // Until the map callback has delivered the map there is nothing to put the car on.
            if (gmap != null)
                carMarker = gmap.addMarker(mo);
        }
    }


    /**
     * Adds a marker per speed camera when enabled and the map is empty, or removes them all when
     * disabled. Cameras with no direction are skipped; direction D gets the blue icon and S the
     * violet one.
     */
    private void updateSpeedCameraMarkers() {

        PreferenceStore pStore = new PreferenceStore(cntx);

        if (speedCameraMarkers == null)
            speedCameraMarkers = new HashMap<>();

        if (pStore.isAutoveloxEnabled()) {
            // Markers are added only when none are present, so repeated calls do not create
            // duplicates.
            if (speedCameraMarkers.isEmpty()) {
                // Add new marker if it does not exist
                int resource;
                for (SpeedControl cam : speedCameras) {
                    if (cam.getDirection() == null)
                        continue;

                    resource = 0;
                    if (cam.getDirection().equals(Route.Direction.D))
                        resource = R.drawable.markerautoveloxblu;

                    else if (cam.getDirection().equals(Route.Direction.S))
                        resource = R.drawable.markerautoveloxviola;

                    Marker m = gmap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(resource))
                            .anchor(0.5f, 1.0f)
                            .position(new LatLng(cam.getLatStart(), cam.getLonStart())));
                    speedCameraMarkers.put(m, cam);
                }
            }
        } else {
            if (!speedCameraMarkers.isEmpty()) {
                for (Marker m : speedCameraMarkers.keySet()) {
                    m.remove();
                }
                speedCameraMarkers.clear();
            }
        }

    }


    // Adds markers for webcam position
    private void updateWebcamMarkers() {

        // Retrieve preference
        PreferenceStore pStore = new PreferenceStore(cntx);

        if (webcamMarkers == null)
            webcamMarkers = new HashMap<>();

        // If webcam markers to be shown
        if (pStore.isWebcamEnabled()) {
            if (webcamMarkers.isEmpty()) {
                // Add new webcam markers
                ArrayList<Webcam> webcams = Webcam.loadAll(assetDatabase.getReadableDatabase());
                for (Webcam cam : webcams) {
                    Marker m = gmap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.markerwebcam))
                            .anchor(0.5f, 1.0f)
                            .position(new LatLng(cam.getLatitude(), cam.getLongitude())));
                    webcamMarkers.put(m, cam);
                }
            }
        }
        // webcams not to be shown
        else {
            if (!webcamMarkers.isEmpty()) {
                // Clear webcam markers
                for (Marker m : webcamMarkers.keySet()) {
                    m.remove();
                }
                webcamMarkers.clear();
            }
        }
    }


    /**
     * Same add or remove pattern for the ad points in adsList, all with one icon.
     */
    private void updateAdsMarkers() {

        PreferenceStore pStore = new PreferenceStore(cntx);

        if (adsMarkers == null)
            adsMarkers = new HashMap<>();

        if (pStore.isAdsEnabled()) {
            if (adsMarkers.isEmpty()) {
                // Add new ads markers
                for (AutoveloxAd ad : adsList) {
                    Marker m = gmap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.markerads))
                            .anchor(0.5f, 1.0f)
                            .position(new LatLng(ad.getLatitude(), ad.getLongitude())));
                    adsMarkers.put(m, ad);
                }
            }
        }
        // ads not to be shown
        else {
            if (!adsMarkers.isEmpty()) {
                // Clear ads markers
                for (Marker m : adsMarkers.keySet()) {
                    m.remove();
                }
                adsMarkers.clear();
            }
        }
    }


    // Adds markers for events
    private void updateEventMarkers() {

        // Retrieve preference
        PreferenceStore pStore = new PreferenceStore(cntx);

        if (eventMarkers == null)
            eventMarkers = new HashMap<>();

        // If events markers to be shown
        if (pStore.isTrafficEventsEnabled()) {
            if (eventMarkers.isEmpty()) {
                // Add new event markers
                int resource;
                for (AlertEvent evt : events) {
                    resource = AlertEvent.getIconResource(evt.getIconCode());
                    // An icon code with no matching resource is logged and that event gets no
                    // marker.
                    if (resource == 0) {
                        Log.d("TrafficActivity", "ICON CODE NOT FOUND!!!");
                        continue;
                    }
                    Marker m = gmap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(resource))
                            .anchor(0.5f, 1.0f)
                            .position(new LatLng(evt.getLatitude(), evt.getLongitude())));
                    eventMarkers.put(m, evt);
                }
            }
        }
        // events not to be shown
        else {
            if (!eventMarkers.isEmpty()) {
                // Clear event markers
                for (Marker m : eventMarkers.keySet()) {
                    m.remove();
                }
                eventMarkers.clear();
            }
        }
    }


    /**********************************************
     * Update and webcam callbacks
     **********************************************/

    UpdateCallback updateListener = new UpdateCallback() {
        //OnFailure
        @Override
        public void onError(Exception e) {
            Log.e("TrafficActivity", "InfoListener: OnFailure");
            // On failure all events database tables are emptied and the lists replaced with empty
            // ones, so the redraw shows no stale events, prices or path lines.
            LocalDbHelper.clearAllTables(eventsDatabase.getWritableDatabase());

            events = new ArrayList<>();
            pathSegments = new ArrayList<>();
            prices = new ArrayList<>();
            refreshMap();

            // The error dialog appears only when an exception is passed; with null the data is
            // still wiped but nothing is shown.
            if (e != null) {
                new ActionDialog(act, new ActionDialogListener() {
                    @Override
                    public void onPositiveClick(ActionDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(ActionDialog dialog) {

                    }
                }, act.getResources().getString(R.string.dialog_updating_error_title),
                        act.getResources().getString(R.string.dialog_updating_error_msg),

                        null,
                        act.getResources().getString(R.string.dialog_button_ok),

                        null,
                        null).show();
            }
            // The action view is cleared only if startRefresh set one, since a timer-driven fetch
            // leaves the menu item unchanged.
            if (refreshMenuItem != null && MenuItemCompat.getActionView(refreshMenuItem) != null) {
                MenuItemCompat.getActionView(refreshMenuItem).clearAnimation();
                MenuItemCompat.setActionView(refreshMenuItem, (View) null);
            }
        }

        //OnSuccess
        @Override
        public void onSuccess(String pathInfo, String altPathInfo) {
            // Writes both replies into the events database, then reloads the lists from
            // it and redraws, so the map only ever shows what was stored.
            final JsonDataImporter importHelper = new JsonDataImporter(eventsDatabase.getWritableDatabase());

            importHelper.importTratte(pathInfo, true, false);
            importHelper.importTratte(altPathInfo, false, false);

            reloadEventsAndPaths();
            refreshMap();

            if (refreshMenuItem != null && MenuItemCompat.getActionView(refreshMenuItem) != null) {
                MenuItemCompat.getActionView(refreshMenuItem).clearAnimation();
                MenuItemCompat.setActionView(refreshMenuItem, (View) null);
            }
        }
    };


    /* Callback for the video download. On success the file is saved locally and played.
     *
     */
    DataCallback videoListener = new DataCallback() {
        @Override
        public void onData(int videoId, byte[] data) {
            // Save the video file into storage
            File destinationFolder = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                            + "/fipiliVideo/"
            );
            // mkdirs does nothing when the folder already exists.
            destinationFolder.mkdirs();

            String dfile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    + "/fipiliVideo/webcam_inner_traffic.mp4";
            File file = new File(dfile);

            try {
                file.createNewFile();

            } catch (IOException e2) {
                Log.e("TrafficActivity", e2.getMessage());
            }
            try {

                final FileOutputStream stream = new FileOutputStream(file);
                // The whole clip is written in one call before the fragment that plays it by file
                // name is shown.
                stream.write(data);
                stream.close();

                getWebcamVideoContainer().setVisibility(View.VISIBLE);
                FragmentTransaction ftrans = act.getFragmentManager().beginTransaction();
                WebcamVideoFragment wvf = new WebcamVideoFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fileName", "webcam_inner_traffic.mp4");
                wvf.setArguments(bundle);
                // The tag lets onBackPressed find and close the video fragment.
                ftrans.replace(R.id.webcam_video_container, wvf, "com.selritor.fipili.WebcamVideoFragment");
                ftrans.commit();

            } catch (Exception e) {
                Log.e("WebcamActivity", "Error", e);
            }
        }

        @Override
        public void onError(Exception e, int videoId) {
            Log.d("TrafficActivity", "webcamVideoUrlListener:onFailure");

            new ActionDialog(act, new ActionDialogListener() {
                @Override
                public void onPositiveClick(ActionDialog dialog) {
                    dialog.cancel();
                }

                @Override
                public void onNegativeClick(ActionDialog dialog) {
                    dialog.cancel();
                }
            }, act.getResources().getString(R.string.dialog_webacam_video_error_title),
                    act.getResources().getString(R.string.dialog_webacam_video_error_msg),

                    null,
                    act.getResources().getString(R.string.dialog_button_ok),

                    null,
                    null).show();
        }
    };


    // Play the webcam by starting video download
    public void getWebcamVideoFragment(View view) {
        if (selectedWebcam != null) {
            new VideoDownloadTask(act, cntx, selectedWebcam.getId(), selectedWebcam.getMpr(), selectedWebcam.getUuid(), videoListener, true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }


    // Get the info container
    public RelativeLayout getInfoContainer() {
        return infoContainer;
    }

    // Get the webcam video container
    public RelativeLayout getWebcamVideoContainer() {
        return webcamVideoContainer;
    }


    // Close the events list or the webcam video, otherwise finish
    @Override
    public void onBackPressed() {
        /* If needed to close event-list */
        boolean finishAct = true;
        EventsListFragment elfrag = (EventsListFragment) getFragmentManager().findFragmentByTag("com.selritor.fipili.EventsListFragment");

        if (elfrag != null && elfrag.isVisible()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(elfrag);
            ft.commit();

            eventsListContainer.setVisibility(View.GONE);
            finishAct = false;
        }

        /* If needed to close webcam */
        WebcamVideoFragment wvfrag = (WebcamVideoFragment) getFragmentManager().findFragmentByTag("com.selritor.fipili.WebcamVideoFragment");
        if (wvfrag != null && wvfrag.isVisible()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(wvfrag);
            ft.commit();

            webcamVideoContainer.setVisibility(View.GONE);
            finishAct = false;
        }

        if (finishAct) {
            finish();
        }
    }

    /**
     * Connects the indexing client and starts the view action; onStop ends the same action before
     * disconnecting.
     */
    @Override
    public void onStart() {
        super.onStart();

        mGoogleApiClient.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Traffic Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.selritor.fipili/http/host/path")
        );
        AppIndex.AppIndexApi.start(mGoogleApiClient, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Traffic Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.selritor.fipili/http/host/path")
        );
        AppIndex.AppIndexApi.end(mGoogleApiClient, viewAction);
        mGoogleApiClient.disconnect();
    }

    // Handle permission request results
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 124 are handled; the helper gets the camera and external
        // storage permissions as the essential ones.
        if (requestCode == 124) {
            String[] essentialPermissions = new String[] {
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            PermissionHelper.checkPermissionResults(this, requestCode, permissions, grantResults, essentialPermissions);
        }
    }


}
