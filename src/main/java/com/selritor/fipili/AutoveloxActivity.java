/*
 * Speed camera screen that lists the cameras for each direction of travel from the bundled asset
 * database. Twice a second it shows the current speed, the distance label and the limit published
 * by the shared RouteTracker singleton. onCreate keeps the screen on, opens the logger and
 * database, loads cameras for direction S (toward Florence) and D (toward Pisa/Livorno), builds
 * both lists behind a pair of tabs that show one at a time, then starts the timer. Each tick also
 * recolours the GPS menu icon from TrackingState's last location accuracy. Resume and pause toggle
 * the tracker's dirty flag, and onDestroy stops the timer.
 */
package com.selritor.fipili;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.traffic.AssetDatabaseHelper;
import android.support.v4.content.ContextCompat;
import app.traffic.TrackingState;
import app.traffic.Route;
import app.traffic.RouteTracker;
import app.traffic.SpeedControl;
import app.traffic.TrackLogger;

public class AutoveloxActivity extends AppCompatActivity {

    private Context context = null;

    private AssetDatabaseHelper cameraDatabase = null;
    /**
     * Cameras of direction D, shown in piLiContainer.
     */
    private ArrayList<SpeedControl> piLiCameras = null;
    /**
     * Cameras of direction S, shown in fiContainer.
     */
    private ArrayList<SpeedControl> fiCameras = null;
    /**
     * Same object as RouteTracker.getInstance(); read for the speed and for whether a route is
     * selected.
     */
    private RouteTracker speedMonitor = null;

    private LinearLayout piLiContainer = null;
    private LinearLayout fiContainer = null;
    // D: verso Pisa/Livorno, S: verso Firenze
    private Route.Direction direction = Route.Direction.D;
    private TextView piLiLabel = null;
    private TextView fiLabel = null;
    private LinearLayout distanceUnavailableLayout = null;

    private LinearLayout speedInfoContainer = null;
    /**
     * Ticks every 500 ms; startSpeedTimer replaces it and onDestroy cancels it.
     */
    protected CountDownTimer speedTimer = null;

    private TextView speedValueView = null;
    private TextView distanceView = null;
    private TextView speedLimitView = null;

    /**
     * Null until onCreateOptionsMenu runs, so refreshGpsIcon must check it.
     */
    private Menu menu = null;
    private TrackLogger logger = null;


    /**
     * Logs every call, including those made before the menu exists.
     */
    private void refreshGpsIcon(float accuracy) {

        logger.write("refreshGpsIcon", "GPS accuracy = " + accuracy);

        if(menu != null) {
            MenuItem gpsIcon = menu.findItem(R.id.autovelox_bar_gps_level);
            // Three bands of accuracy: above 50 gives gps1, above 20 up to 50 gives gps2, and 20
            // or less gives gps3. For example, 35 falls in the middle band.
            if (accuracy > 50) {
                gpsIcon.setIcon(R.drawable.gps1);
            } else if (accuracy <= 50 && accuracy > 20) {
                gpsIcon.setIcon(R.drawable.gps2);
            } else {
                gpsIcon.setIcon(R.drawable.gps3);
            }
        }
    }

    /**
     * Same copy-then-open sequence as the other screens. A copy failure is fatal, and an open
     * failure is logged and rethrown.
     */
    private void initDatabase()
    {
        //Open local database
        cameraDatabase = new AssetDatabaseHelper(context);

        try {
            cameraDatabase.copyIfMissing();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        try {
            cameraDatabase.openDatabase();
        } catch(SQLException sqle) {
            Log.e("AutoveloxActivity", sqle.getMessage());
            throw sqle;
        }
    }

    /**
     * Fills both camera lists and wires the tabs. The camera lists must be loaded first, because
     * they are iterated without a null check.
     */
    @SuppressLint("InflateParams")
    private void initViews() {
        //visualizza la lista velox verso pi_li
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        piLiContainer = (LinearLayout) findViewById(R.id.autovelox_to_pi_li_container);
        for( SpeedControl c : piLiCameras ) {
            View listItem = inflater.inflate(R.layout.autovelox_item, null);

            TextView direction = (TextView) listItem.findViewById(R.id.autovelox_direction_label);
            direction.setText(getResources().getString(R.string.autovelox_item_pi_li_direction_label));

            TextView maxSpeed = (TextView) listItem.findViewById(R.id.maxSpeed);
            // The limit is cast to int before formatting, so any fraction is dropped; for example,
            // 90.0 shows as (90Km/h).
            maxSpeed.setText(String.format("(%sKm/h)", (int) c.getMaxSpeed()));

            TextView distance = (TextView) listItem.findViewById(R.id.autovelox_distance_value);
            // Locale.ITALIAN uses a comma as the decimal separator, so a km marker of 12.34 shows
            // as " 12,3" followed by Km.
            String dist = String.format(Locale.ITALIAN, " %.1f", c.getKm());
            distance.setText(getResources().getString(R.string.autovelox_to) + dist + "Km");

            piLiContainer.addView(listItem);
        }
        //visualizza la lista velox verso fi
        fiContainer = (LinearLayout) findViewById(R.id.autovelox_to_fi_container);
        for( SpeedControl c : fiCameras ) {
            View listItem = inflater.inflate(R.layout.autovelox_item, null);

            TextView direction = (TextView) listItem.findViewById(R.id.autovelox_direction_label);
            direction.setText(getResources().getString(R.string.autovelox_item_fi_direction_label));

            TextView maxSpeed = (TextView) listItem.findViewById(R.id.maxSpeed);
            maxSpeed.setText(String.format("(%sKm/h)", (int) c.getMaxSpeed()));

            TextView distance = (TextView) listItem.findViewById(R.id.autovelox_distance_value);
            String dist = String.format(Locale.ITALIAN, " %.1f", c.getKm());
            distance.setText(getResources().getString(R.string.autovelox_to) + dist + "Km");

            fiContainer.addView(listItem);
        }

        piLiLabel = (TextView) findViewById(R.id.direction_pi_li_item);
        // A tab acts only when switching; tapping the tab that is already active does nothing.
        // Switching gives the active label a white background with red text, greys out the other
        // label, and swaps which container is visible.
        piLiLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (direction.equals(Route.Direction.S)) {
                    piLiLabel.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    piLiLabel.setTextColor(ContextCompat.getColor(context, R.color.red));
                    direction = Route.Direction.D;
                    fiLabel.setBackgroundColor(ContextCompat.getColor(context, R.color.gray));
                    fiLabel.setTextColor(ContextCompat.getColor(context, R.color.darkgray));

                    piLiContainer.setVisibility(View.VISIBLE);
                    fiContainer.setVisibility(View.GONE);
                }
            }
        });

        fiLabel = (TextView) findViewById(R.id.direction_fi_item);
        // Mirror of the other tab, selecting direction S and the Florence list.
        fiLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (direction.equals(Route.Direction.D)) {
                    piLiLabel.setBackgroundColor(ContextCompat.getColor(context, R.color.gray));
                    piLiLabel.setTextColor(ContextCompat.getColor(context, R.color.darkgray));
                    direction = Route.Direction.S;
                    fiLabel.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    fiLabel.setTextColor(ContextCompat.getColor(context, R.color.red));

                    piLiContainer.setVisibility(View.GONE);
                    fiContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        // Sets the starting visibility, since the click handlers only run when the direction
        // changes.
        if (direction.equals(Route.Direction.D)) {
            piLiContainer.setVisibility(View.VISIBLE);
            fiContainer.setVisibility(View.GONE);

        } else {
            piLiContainer.setVisibility(View.GONE);
            fiContainer.setVisibility(View.VISIBLE);
        }

        speedInfoContainer = (LinearLayout) findViewById(R.id.autovelox_speed_info_container);
        distanceUnavailableLayout = (LinearLayout) findViewById(R.id.distance_unavailable);

        speedValueView = (TextView) findViewById(R.id.autovelox_speed_value);
        distanceView = (TextView) findViewById(R.id.autovelox_distance_value);
        speedLimitView = (TextView) findViewById(R.id.autovelox_speed_limit_id);
        TextView distanceLabelView = (TextView) findViewById(R.id.id_distance_label);

        // hide the distance label on short screens
        Point screenSize = getDisplaySize(this);
        // The threshold compares against the height in pixels from getDisplaySize, so a 320x480
        // display hides the label.
        if ( screenSize.y <= 480)
            distanceLabelView.setVisibility(View.GONE);
    }

    /**
     * Cancels any earlier timer first so that two never tick at once. With Long.MAX_VALUE as the
     * total, it keeps ticking every 500 ms for the activity's life and onFinish is effectively
     * never reached.
     */
    private void startSpeedTimer() {
        if (speedTimer != null)
            speedTimer.cancel();

        speedTimer = new CountDownTimer(Long.MAX_VALUE, 500) {
            boolean skipTick = false;

            @Override
            public void onTick(long millisUntilFinished) {
                if (skipTick) {
                    skipTick = false;
                    return;
                }
                updateSpeedInfo();

                // The last location is null before any fix, and the icon is then left unchanged.
                if (TrackingState.getInstance().getLastLocation() != null)
                    refreshGpsIcon(TrackingState.getInstance().getLastLocation().getAccuracy());
            }

            @Override
            public void onFinish() {
            }
        };
        speedTimer.start();
    }

    /**
     * Reads label and speedLimit straight from the tracker's fields each tick. The factor 3.6
     * turns metres per second into km/h, so 25 m/s shows as 90 Km/h.
     */
    private void updateSpeedInfo() {

        String distance = RouteTracker.getInstance().label;
        float maxSpeed = RouteTracker.getInstance().speedLimit;
        float currentSpeed = speedMonitor.getSpeed()*3.6f;

        // With no route selected, the unavailable banner shows, placeholders replace distance and
        // limit, and the background stays green whatever the speed.
        if (speedMonitor.isRouteSelected()) {
            distanceUnavailableLayout.setVisibility(View.GONE);

            //update distance info
            if (!distance.isEmpty()) {
                distanceView.setText(distance + " Km");
                speedLimitView.setText(String.format("%s Km/h", (int) maxSpeed));
            } else {
                distanceView.setText("--.- Km");
                speedLimitView.setText("-- Km/h");
            }

            //update speed info
            if (currentSpeed > maxSpeed) {
                speedInfoContainer.setBackgroundResource(R.drawable.autovelox_red_info_container);
            } else {
                speedInfoContainer.setBackgroundResource(R.drawable.autovelox_green_info_container);
            }
            // The speed is truncated, not rounded, so 89.9 shows as 89.
            speedValueView.setText(String.valueOf((int) currentSpeed) + " Km/h");
        }
        else {
            distanceUnavailableLayout.setVisibility(View.VISIBLE);
            distanceView.setText("--.- Km");
            speedLimitView.setText("-- Km/h");
            speedInfoContainer.setBackgroundResource(R.drawable.autovelox_green_info_container);
        }
    }

    /**
     * Returns the default display's size in pixels, using the older width and height getters below
     * API 13 (HONEYCOMB_MR2). Any failure is logged and leaves a 0x0 point, which initViews then
     * treats as a short screen.
     */
    public Point getDisplaySize(final Context c) {
        Point ret = new Point();
        try {
            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                if (display != null)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                        ret.set(display.getWidth(), display.getHeight());
                    } else {
                        display.getSize(ret);
                    }
            }
        } catch (Exception ex) {
            Log.e("checkDisplaySize","Error checking display sizes", ex);
        }
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autovelox_new);
        context = this;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String logFile = TrackLogger.logFileName();
        // The log file goes into the app's external files directory, under the name TrackLogger
        // chooses.
        logger = TrackLogger.getInstance(new File(getExternalFilesDir(null), logFile));
        speedMonitor = RouteTracker.getInstance();

        // The database must be open before the camera queries, and initViews must follow the
        // queries because it iterates their results.
        initDatabase();
        fiCameras = SpeedControl.findByDirection(cameraDatabase.getReadableDatabase(), Route.Direction.S);
        piLiCameras = SpeedControl.findByDirection(cameraDatabase.getReadableDatabase(), Route.Direction.D);

        initViews();

        startSpeedTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.autovelox, menu);
        // Kept for refreshGpsIcon, which the timer may call before this runs.
        this.menu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the endless timer so it no longer updates this activity's views.
        if (speedTimer != null)
            speedTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared while paused and set again in onResume.
        speedMonitor.setDirty(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        speedMonitor.setDirty(true);
    }

}
