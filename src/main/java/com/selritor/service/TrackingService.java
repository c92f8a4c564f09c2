package com.selritor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.selritor.fipili.MainActivity;
import com.selritor.fipili.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;

import app.traffic.AssetDatabaseHelper;
import app.traffic.AutoRoute;
import app.traffic.GpsPoint;
import app.traffic.LastPointHolder;
import app.traffic.RouteTracker;
import app.traffic.SpeedCameraAlerter;
import app.traffic.TrackBuffer;
import app.traffic.TrackConfig;
import app.traffic.TrackLogger;
import app.traffic.TrackingState;

public class TrackingService extends Service {

    // A number of seconds to use when registering for location updates
    private int pauseSeconds = 1;
    private int minDistance = 15;
    private boolean debugEnabled = false;

    public final int tickInterval = 2000;


    private final static String TAG = "com.selritor.service.TrackingService";


    // Notification id
    int notificationId = 1;

    // A timer used to refresh the alerts
    protected CountDownTimer timer = null;


    SpeedCameraAlerter alerter;

    //GPS Service properties
    private TrackingState state = null;
    private TrackConfig settings = null;
    private TrackLogger logger = null;




    AssetDatabaseHelper databaseHelper = null;


    // Properties holding the service defaults
    Properties properties = new Properties();
    //Handler used for tracking service
    Handler handler = new Handler();
    //Date formatter for notifications
    DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
    //Notification builder for foreground service
    NotificationCompat.Builder notificationBuilder;
    //Notification manager for foreground service
    NotificationManager notificationManager;
    //global context
    Context context;
    //Connectivity manager
    ConnectivityManager connectivityManager;

    // Used to enable and disable various providers
    LocationManager locationManager;
    // Used when evaluating automatic timeout features
    private long lastCheckTime = 0L;
    private long serviceStartTime = System.currentTimeMillis();
    // A sensor manager used to monitor accelerometers, if available
    SensorManager sensorManager;
    Sensor accelerometer;
    Sensor gravitySensor;




    // Listeners are kept in fields so they can be registered and unregistered as needed.

    // A listener used to process status updates from the GPS provider
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            int satCount = 0;
            GpsStatus status = locationManager.getGpsStatus(null);


            for (GpsSatellite sat : status.getSatellites()) {
                // Count all reported satellites
                satCount++;
            }

            state.satelliteCount = satCount;
        }
    };

    // A listener used to capture location updates from the location manager
    LocationListener locationListener = new LocationListener() {

        // Return values for filterLocation
        static final short DISCARD = -1;
        static final short PROCESS = 1;
        static final short USE_LAST_POINT = 2;




        public void onLocationChanged(Location location) {
            // Process new locations only

            short filterResult = filterLocation(location, state.lastLocation);
            long ms = System.currentTimeMillis();

            int trackingState;

            GpsPoint pt;

            if (filterResult == PROCESS) {
                // Determine if there is any special meaning to this location
                synchronized (state.lastPointHolder) {

                    logger.logMessage("new location - filter result = 1");


                    // The grade is computed before the state update, so startPending and
                    // endPending describe the move from the old state to this one.
                    trackingState = classifyLocation(location);

                    // If there is a state change, update the location provider state
                    // and flag a pending start or pending end as needed
                    if (state.trackState != trackingState) {
                        // Only a move from poor to medium or good sets a start as pending; every
                        // move into poor sets an end as pending.
                        if (trackingState == 3 && state.trackState == 1)
                            state.startPending = 1;
                        if (trackingState == 2 && state.trackState == 1)
                            state.startPending = 1;
                        if (trackingState == 1)
                            state.endPending = 1;
                        state.trackState = trackingState;
                    }
                    if (state.lastLocation != null) {
                        // Calculate the total distance
                        state.distanceTotal += state.lastLocation.distanceTo(location);

                        logger.logMessage("new bearing:" + state.lastLocation.bearingTo(location));

                        // Set the bearing, normalized to 0..360 and multiplied by 100
                        // for storing as an integer with 2 decimal places
                        state.bearingDegrees = (int) (normalizeBearing(state.lastLocation.bearingTo(location)) *100f);
                    }
                    // Add a new point to the stack
                    pt = state.trackBuffer.createTrackPoint(location);
                    state.lastUpdateTime =  ms;
                    // If we don't have a speed from the GPS, calculate
                    // one as the ratio of distance over time
                    if (state.getLastLocation() != null) {
                        // Seconds elapsed since the previous fix
                       float timeDiff = (ms - state.previousFixTime) / 1000f;

                        float newSpeed = state.getLastLocation().distanceTo(location) / (timeDiff);

                        // Leave the speed as is if it is already set from the GPS
                        if (!pt.hasSpeed)
                            pt.speed = newSpeed;

                    }

                    // Add the new point to the buffer
                    state.trackBuffer.addPoint(pt);
                    state.lastPointHolder.lastPoint = pt;

                    // Set the new location
                    state.lastLocation = location;

                    // Store the number of missed fixes
                    state.missedFixes = 0;

                    // Update the tracking state
                    state.fixCount++;
                    state.lastFixTime = ms;
                }
            }

            // Too much time has elapsed since the last fix
            else if (filterResult == USE_LAST_POINT) {
                // If there is an existing location, use it to create a new point

                synchronized (state.lastPointHolder) {
                    if (state.lastPointHolder.lastPoint != null) {

                        logger.logMessage("new location - filter result = 2");

                        // Use the last saved point
                        pt = state.trackBuffer.duplicatePoint(state.lastPointHolder.lastPoint);

                        // A duplicated point needs its own sequence number so it does not clash
                        // with the point it was copied from.
                        pt.sequence = state.pointSequence++;
                        // Accelerometer compensation
                        pt.accelX = state.accelX;
                        pt.accelY = state.accelY;
                        pt.accelZ = state.accelZ;
                        // Advance the point's time by the time since the last update
                        pt.timestamp += (ms - state.lastUpdateTime);
                        state.lastUpdateTime = ms;
                        // Update the last fix time
                        state.lastFixTime = ms;

                        // Track elapsed seconds since the resume time
                        long elapsedMS = ms - state.resumeTime;
                        long elapsedSeconds = elapsedMS / 1000;

                        pt.elapsedSeconds = elapsedSeconds;

                        // A reused point stands for no movement, so its speed is forced to 0.
                        pt.speed = 0f;

                        // Add to the track buffer
                        state.trackBuffer.addPoint(pt);
                        state.lastPointHolder.lastPoint = pt;

                        // Store the number of missed fixes
                        state.missedFixes = 0;

                        // Update the tracking state
                        state.savedCount++;
                    }
                }
            } else {

                logger.logMessage("new location - discarded");
            }


            // Store the current location as the previous location before exiting the event thread
            state.updateLastLocation(location);

            // Set the clock time of the last fix for filtering
            state.previousFixTime = System.currentTimeMillis();
        }

        // Decides how a fix is handled. A first fix, or a move of at least sampleDistance metres
        // (100 by default), is processed. Otherwise time decides: at least sampleInterval seconds
        // (5 s by default) with more than 15 m moved is processed, at least sampleInterval seconds
        // without that movement reuses the last point, and anything sooner is discarded.
        private short filterLocation(Location l, Location p) {
            if (p == null)
                return PROCESS;

            // Process a fix that moved at least the sample limit distance
            if (l.distanceTo(p) >= settings.sampleDistance)
                return PROCESS;

            // The absolute value guards against fixes whose times arrive out of order.
            long timeDiff = Math.abs(l.getTime() - p.getTime());

            // Process a late fix that moved far enough
            if (timeDiff >= settings.sampleInterval *1000 && l.distanceTo(p) > 15.0f)
                return PROCESS;

            // Return a USE_LAST_POINT result if it has been too long
            // since the previous fix
            if (timeDiff >= settings.sampleInterval *1000)
                return USE_LAST_POINT;

            return DISCARD;
        }




        public void onProviderDisabled(String provider) {
            // Change the enabled state of the location manager and update
            // the shared state for the status screen
            state.providerEnabled = false;
            Toast.makeText(context, provider + " disabled", Toast.LENGTH_SHORT).show();
        }

        public void onProviderEnabled(String provider) {
            // Change the enabled state of the location manager and update
            // the shared state for the status screen
            state.providerEnabled = true;
            Toast.makeText(context, provider + " enabled", Toast.LENGTH_SHORT).show();
        }

        public void onStatusChanged(String  provider, int status, Bundle extras)

        {

            String showStatus = "" + status;

            if (status == LocationProvider.AVAILABLE)

                showStatus = "Available";

            if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)

                showStatus = "Temporarily unavailable";

            if (status == LocationProvider.OUT_OF_SERVICE)

                showStatus = "Out of service";
            // Losing the fix for a short time removes all listeners, so updates stop until the
            // checker task calls enableAll again.
            if(status == LocationProvider.TEMPORARILY_UNAVAILABLE){
                disableAll();
                addStatePoint(1);
            }
            if(status == LocationProvider.OUT_OF_SERVICE){
                addStatePoint(1);
            }
            if(status == LocationProvider.AVAILABLE){
                addStatePoint(3);
            }
            logger.logMessage("Provider " +provider + " status changed to: " + showStatus);
        }

    };

    // A listener for accelerometer sensors
    SensorEventListener accelerometerListener = new SensorEventListener() {

        // Low-pass filter state; subtracting it from the raw values
        // leaves the dynamic acceleration
        private float[] filter = new float[3];

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Not implemented
        }

        // When the linear acceleration sensor is present, its listener supplies the values and
        // this filter is skipped.
        public void onSensorChanged(SensorEvent event) {
            if (!state.useGravity) {
                // A low-pass filter with a weight of 0.8 on the old value and about 0.2 on the new
                // sample; for example, a steady 9.8 on one axis settles the filter near 9.8, so
                // the stored value tends toward 0.
                filter[0] *= 0.8f;
                filter[0] += event.values[0] * 0.19999999f;
                filter[1] *= 0.8f;
                filter[1] += event.values[1] * 0.19999999f;
                filter[2] *= 0.8f;
                filter[2] += event.values[2] * 0.19999999f;

                // Subtract the filter to get a rough measure of the device
                // acceleration and store as state variables
                state.accelX = event.values[0] - filter[0];
                state.accelY = event.values[1] - filter[1];
                state.accelZ = event.values[2] - filter[2];
            }
        }
    };

    // A listener for the linear acceleration sensor
    SensorEventListener gravityListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Not implemented
        }

        public void onSensorChanged(SensorEvent event) {
            state.accelX = event.values[0];
            state.accelY = event.values[1];
            state.accelZ = event.values[2];
        }
    };

    // A runnable task to be called at regular intervals to verify that
    // required services are running
    private Runnable checkerTask = new Runnable() {

        // Wait times in seconds, except the pause delay in minutes
        private int checkPeriod = 150;
        private int airplaneWaitTime = 60;
        private int pauseServiceAfterMinutes = 30;
        // The checker reschedules itself every checkerPeriod seconds (5), not every checkPeriod
        // (150). checkPeriod is only used in the pause timing below.
        public void run() {
            try {
                // If a stop is requested, abort immediately
                if (state.stopRequested) {
                    stopSelf();
                    return;
                }

                // Update GPS state
                checkGpsEnabled();

                // The flags keep each periodic task from being posted twice; each task then
                // reschedules itself while the service is not stopped.
                if (settings.gpsStatusPeriod != null && !state.gpsStatusScheduled) {
                    // Schedule the status update task
                    handler.postDelayed(gpsStatusTask, settings.gpsStatusPeriod * 1000L);
                    state.gpsStatusScheduled = true;
                }

                if (settings.sampleInterval != null && !state.locationTimeoutScheduled) {
                    // If a fix has not been received for the timeout period, send the last
                    // fix with a new timestamp
                    handler.postDelayed(fillerTask, settings.sampleInterval * 1000L);
                    state.locationTimeoutScheduled = true;
                }




                if (settings.sendPeriod != null && !state.sendScheduled) {
                    // Schedule the send task
                    handler.postDelayed(sendTask, settings.sendPeriod * 1000L);
                    state.sendScheduled = true;
                }


                // The repost comes before the movement logic, so an exception thrown below still
                // leaves the checker running.
                if (!stopped) {
                    // Call the checker task again in checkerPeriod seconds
                    handler.postDelayed(this, checkerPeriod * 1000L);
                }

                boolean movement = RouteTracker.getInstance().isDirty();
                long now = System.currentTimeMillis();
                if (movement) {
                    // Resume service and track changes
                    notifyRunning(notificationId);

                    logDebug("TRAFFIC ACTIVITY");
                    enableAll(pauseSeconds, minDistance);

                    setLastCheckTime(now);
                    setServiceStartTime(now);
                    state.paused = false;
                } else {
                    // Having a route selected keeps tracking on and restarts the 30-minute idle
                    // window. The check time is reset to 0, so the next idle pass goes straight to
                    // CHECK POSITION.
                    if (RouteTracker.getInstance().isRouteSelected()) {

                        enableAll(pauseSeconds, minDistance);
                        state.paused = false;
                        logDebug("ON FIPILI");
                        setServiceStartTime(now);
                        setLastCheckTime(0);

                    } else {
                        // Check if we need to pause tracking service
                        if (getServiceStartTime() + 60 * 1000 * pauseServiceAfterMinutes > now) {
                            // A position check is allowed once 210 s (150 + 60) have passed since
                            // the last check. For the first 60 s after a check it waits. Between
                            // 60 and 210 s it pauses the listeners.
                            if (now - (checkPeriod + airplaneWaitTime) * 1000 > getLastCheckTime()) {
                                // Re check the position
                                setLastCheckTime(now);
                                enableAll(pauseSeconds, minDistance);
                                state.paused = false;
                                logDebug("CHECK POSITION");
                                notifyRunning(notificationId);
                            } else if (now < getLastCheckTime() + 1000 * airplaneWaitTime) {
                                // WAIT ... NEXT MEASUREMENT is POINTLESS
                                logDebug("WAIT");
                            } else {
                                // STOP TRACKING
                                logDebug("PAUSE");

                                disableAll();
                                state.paused = true;
                            }
                        } else {
                            // MUST PAUSE
                            logDebug("SERVICE ON PAUSE");
                            disableAll();
                            state.paused = true;
                            notifyStopped(notificationId);
                        }
                    }
                }

                // Moves the real pause state toward the requested one. Both calls change
                // realPaused, so each is done only once per change.
                if (state.paused && !state.realPaused) {
                    // Pause Service
                    pauseTracking();

                } else if (state.realPaused && !state.paused) {
                    // Resume Service
                    resumeTracking();
                }
            } catch (Throwable t) {
                // Log any exception, but don't kill the thread
                logger.logError("checkerThread got an exception", t);
            }
        }
    };

    protected float normalizeBearing(float bearing) {
        if (bearing < 0)
            return bearing + 360;
        else
            return bearing;
    }

    // Grades a fix: 1 = poor, 2 = medium, 3 = good
    protected int classifyLocation(Location l) {
        // An accuracy of 0 is treated as unknown and graded poor. Otherwise, with sampleDistance
        // 100, above 50 m is poor, above about 33.3 m is medium, and 33.3 m or less is good.
        if (l.hasAccuracy()) {
            float acc = l.getAccuracy();
            if (acc == 0)
                return 1;

            if (acc > settings.sampleDistance / 2f)
                return 1;
            else if (acc > settings.sampleDistance / 3f)
                return 2;
            else
                return 3;
        } else {
            // Without an accuracy the fix is graded by the number of satellites
            if (state.satelliteCount > 5)
                return 3;
            else if (state.satelliteCount > 2)
                return 2;
            else
                return 1;

        }
    }

    /**
     * @param props        Not read; the value comes from the service properties
     * @param key          The key to pull a value for
     * @param defaultValue Default value to use if the value is missing or parsing fails
     * @return Specified or default value
     */
    public int getIntProperty(Properties props, String key, int defaultValue) {
        int retVal = defaultValue;

        try {
            // Reads from the properties field, not from props. A missing key gives null, and the
            // parse fails, returning the default.
            retVal = Integer.parseInt(properties.getProperty(key));
        }

        catch (Exception e) {
            // Catch NullPointerException, NumberFormatException and
            // any other exceptions that might occur
        }

        return retVal;
    }


    public synchronized long getLastCheckTime() {
        return lastCheckTime;
    }

    public synchronized void setLastCheckTime(long lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    /**
     * Both guards matter. An enabled service is not registered twice, and nothing is registered
     * while the GPS provider is off.
     */
    public void enableAll(long pauseSeconds, float minDistance) {
        // Enable location and sensor listeners as appropriate
        if (!state.trackingEnabled && state.providerEnabled) {

            logger.logMessage("TrackingService.enableAll()");

            if (locationManager != null) {
                // Request location updates from the GPS provider
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L * pauseSeconds, minDistance, locationListener);

                locationManager.addGpsStatusListener(gpsStatusListener);
            }

            // Use a sensor manager object if available
            if (sensorManager != null) {
                // useGravity is cleared first so the accelerometer filter is used when no linear
                // acceleration sensor exists.
                state.useGravity = false;


                if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    // First unregister to avoid a double registration
                    sensorManager.unregisterListener(accelerometerListener);
                    sensorManager.registerListener(accelerometerListener,
                            accelerometer,
                            SensorManager.SENSOR_DELAY_NORMAL);
                }

                if (sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null) {
                    gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                    // Takes precedence over the filtered accelerometer values
                    sensorManager.unregisterListener(gravityListener);
                    sensorManager.registerListener(gravityListener, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                    state.useGravity = true;
                }
            }

            // The flag is set even when locationManager is null. In that case disableAll still
            // runs its cleanup, and it copes with the null managers.
            state.trackingEnabled = true;
            logger.logMessage("TrackingService.enableAll() - ends");
        }
    }

    public synchronized long getServiceStartTime() {
        return serviceStartTime;
    }

    public synchronized void setServiceStartTime(long serviceStartTime) {
        this.serviceStartTime = serviceStartTime;
    }

    /**
     * Any exception is logged and the provider is treated as disabled, so enableAll will not
     * register listeners.
     */
    protected boolean checkGpsEnabled() {
        try {
            // The location manager may be null
            state.providerEnabled = locationManager != null &&
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable e) {
            logger.logError("CheckerTask.checkNeeded got an exception", e);
            state.providerEnabled = false;
        }

        return state.providerEnabled;
    }

    public void disableAll() {
        {
            // Disable any active location and sensor listeners

            if (state.trackingEnabled) {

                logger.logMessage("TrackingService.removeAll()");

                if (locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                }


                if (sensorManager != null) {
                    sensorManager.unregisterListener(accelerometerListener);
                    sensorManager.unregisterListener(gravityListener);
                }

                state.trackingEnabled = false;
            }
        }
    }

    public void setDefaultProperties() {
        if (properties == null) properties = new Properties();

        // Initialize mode to http
        properties.put("mode", "http");

        // Initialize stoptimeout to 20
        properties.put("stoptimeout", "20");

        // Initialize compress_mode to 1
        properties.put("compress_mode", "1");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String file = TrackLogger.logFileName();
        logger = TrackLogger.getInstance(new File(getExternalFilesDir(null), file));

        state = TrackingState.getInstance();

        //CLEAR BUFFER
        state.lastPointHolder = new LastPointHolder();
        state.lastPointHolder.lastPoint = null;

        // Guard against multiple calls in the event that the local state is out of sync
        if (!state.serviceCreated) {

            state.resumeTime  = System.currentTimeMillis();
            // Store global context
            context = this;

            try {
                if (notificationBuilder == null)
                    notificationBuilder = new NotificationCompat.Builder(this);

                if (notificationManager == null)
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (sensorManager == null)
                    sensorManager = (SensorManager) getSystemService (SENSOR_SERVICE);

                // Load default settings
                setDefaultProperties();

                // This should be set before anything that uses settings is created
                state.trackBuffer = new TrackBuffer(this);

                // Load timeouts and modes into the location listening service
                state.sendTimeout = getIntProperty(properties, getString(R.string.sendtimeoutParamName), 300);
                state.maxMissedFixes = getIntProperty(properties, getString(R.string.stoptimeoutParamName), 20);
                state.compressMode = (getIntProperty(properties, getString(R.string.compress_modeParamName), 1) == 1);
                SharedPreferences prefs = this.getSharedPreferences("TrackingPrefs", Context.MODE_PRIVATE);
                state.tripId = prefs.getLong("idTrip", 0);

                settings = new TrackConfig();
                // Fixed values: the distance threshold is 100 m and the time interval is 5 s.
                // These drive filterLocation, classifyLocation and the filler.
                settings.sampleDistance = 100L;
                settings.sampleInterval = 5L;
                state.vkeyActive = 1;
                state.vkeyValid = 1;
                state.vkeyOff = 0;
                // The tracking state starts at 1 (poor), so the first good or medium fix is marked
                // as a start.
                state.trackState = 1;
                state.startPending = 0;
                state.endPending = 0;


                if (locationManager == null) {
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                }

                if (connectivityManager == null)
                    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);


                // Initialize the GPS enabled state
                checkGpsEnabled();

                // Start the checker handler for processing regular tasks
                handler.postDelayed(checkerTask, 0);

                if (settings.gpsStatusPeriod != null) {
                    handler.postDelayed(gpsStatusTask, settings.gpsStatusPeriod * 1000L);
                    state.gpsStatusScheduled = true;
                }

                // If a fix has not been received for the timeout period, send the last
                // fix with a new timestamp
                if (settings.sampleInterval != null) {
                    handler.postDelayed(fillerTask, settings.sampleInterval * 1000L);
                    state.locationTimeoutScheduled = true;
                }


                // Clearing stopped lets the tasks reschedule themselves. This is set before
                // serviceCreated.
                stopped = false;

                // Indicate that the service has been created
                state.serviceCreated = true;

                Intent resultIntent = new Intent(context, MainActivity.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);


                // Started in the foreground before the alerter, whose database copy may fail and
                // stop the service.
                startForegroundNotification(resultIntent);


                state.paused = false;
                state.realPaused = false;
                //I start the alerter after loading properties from preferences
                startAlerter();
            } catch (Throwable t) {
                // Log the error and stop the service
                logger.logError("onCreate", t);
                Log.e(TAG, "onCreate:: Error" , t);
                stopSelf();
            }

            logger.logMessage("TrackingService.onCreate()");
        }
    }

    @Override
    public void onDestroy() {
        logger.logMessage("TrackingService.onDestroy()");

        // The stopped flag makes task removal happen only once, even if onDestroy runs for an
        // instance that never started its tasks.
        if (!stopped) {
            // Stop the checker task and remove the scheduled tasks, if necessary
            // (this is why we need flags)
            handler.removeCallbacks(checkerTask);
            if (state.gpsStatusScheduled) {
                handler.removeCallbacks(gpsStatusTask);
                state.gpsStatusScheduled = false;
            }

            if (state.locationTimeoutScheduled) {
                handler.removeCallbacks(fillerTask);
                state.locationTimeoutScheduled = false;
            }


            if (state.sendScheduled) {
                handler.removeCallbacks(sendTask);
                state.sendScheduled = false;
            }

            handler.removeCallbacks(gpsTimeoutTask);
            handler.removeCallbacks(networkTimeoutTask);

            // Track that tasks are not scheduled
            stopped = true;
        }

        // Always remove all listeners to reduce power usage
        disableAll();

        // Writes the closing vkeyOff point, as pauseTracking does, but does not advance the trip
        // id.
        if (state.getLastLocation() != null) {
            logger.logMessage("Adding last point vkey=off");
            state.vkeyOff = 1;
            state.vkeyActive = 0;
            state.vkeyValid = 0;
            GpsPoint pt = state.trackBuffer.createTrackPoint(state.getLastLocation());
            pt.timestamp = System.currentTimeMillis();
            state.trackBuffer.addPoint(pt);
            state.savedCount++;
            logger.logMessage("Last point vkey=off saved on db");
            state.vkeyOff = 0;
            state.vkeyValid = 1;
            state.vkeyActive = 1;
            state.trackState = 0;
        }

        // Set the service not created state
        state.serviceCreated = false;

        // Remove the notification (if it exists yet)
        removeNotification(notificationId);

        // true removes the foreground notification too, which cancel alone cannot.
        stopForeground(true);

        state.realPaused = false;

        if (timer != null) {
            timer.cancel();
        }

        if(alerter != null){
            alerter.release();
        }

    }





    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.logMessage("TrackingService.onStartCommand() from id " + startId + ", intent " + intent);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    private long checkerPeriod = 5;

    // Whether the periodic tasks are stopped
    private boolean stopped = true;




    private void removeNotification(int notifyId) {
        try {
            notificationManager.cancel(notifyId);
        } catch (Throwable t) {
            // Log any exception
            logger.logError("removeNotify got an exception", t);
        }
    }

    private void notifyStopped(int notifyId) {
        try {
            notificationBuilder
                    .setSmallIcon(R.drawable.cartracking_no)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.tracking_stopped));

            notificationManager.notify(notifyId, notificationBuilder.build());
        } catch (Throwable t) {
            // Log any exception
            logger.logError("notifyInfo got an exception", t);
        }
    }

    private void notifyRunning(int notifyId) {
        try {
            notificationBuilder
                    .setSmallIcon(R.drawable.cartracking)
                    .setContentTitle("Tracking service running")
                    .setContentText("Tracking service running");


            notificationManager.notify(notifyId, notificationBuilder.build());
        } catch (Throwable t) {
            // Log any exception
            logger.logError("notifyInfo got an exception", t);
        }
    }




    /**
     * gpsStatusTask only keeps itself scheduled. It assumes gpsStatusPeriod is not null, which the
     * scheduling guards ensure.
     */
    private Runnable gpsStatusTask = new Runnable() {
        public void run() {
            if (!stopped) handler.postDelayed(this, settings.gpsStatusPeriod * 1000L);
        }
    };



    private Runnable sendTask = new Runnable() {
        public void run() {
            // Falls back to 5000 ms when sendPeriod is not set.
            if (!stopped) handler.postDelayed(this, (settings.sendPeriod != null ? settings.sendPeriod * 1000L : 5000L));
        }
    };


    private Runnable gpsTimeoutTask = new Runnable() {
        public void run() {
            if (!stopped) {
                    handler.postDelayed(this, (settings.gpsTimeoutPeriod != null ? settings.gpsTimeoutPeriod * 1000L : 5000L));
            }
        }
    };

    private Runnable networkTimeoutTask = new Runnable() {
        public void run() {
            if (!stopped)
                handler.postDelayed(this, (settings.networkTimeoutPeriod != null ? settings.networkTimeoutPeriod * 1000L : 5000L));
        }
    };

    // A runnable task to add fake points during a lack of new fixes
    // Lack is defined as not having received a fix in a period of time
    // equivalent to the timeout threshold

    private Runnable fillerTask = new Runnable() {

        // Runs every sampleInterval seconds and reschedules itself until the service is stopped;
        // no fake points are added while tracking is really paused.
        public void run() {
            // Fill in a point if one is available and it has been longer
            // than the timeout since the last fix was received
            if (!state.realPaused) {

                synchronized (state.lastPointHolder) {
                    if (state.lastPointHolder.lastPoint != null) {

                        long lastUpdate = state.lastFixTime;
                        long ms = System.currentTimeMillis();

                        // For example, with the last fix 7200 ms ago, sec = 7.2, which is greater
                        // than the default interval of 5, so a fake point is added.
                        float sec = (ms - lastUpdate) / 1000F;

                        logger.logMessage("adesso-ultimo=" + sec + " - disttimeout: " + settings.sampleInterval);

                        if (sec > settings.sampleInterval) {

                            logger.logMessage("Filler thread adding fake location");

                            GpsPoint pt;


                            // The last location is read without a null check; this branch is only
                            // reached once a last point exists.
                            if (classifyLocation(state.getLastLocation()) > 1) {

                                // Create a new point using an old location and time but
                                // with a new state
                                pt = state.trackBuffer.createTrackPointFrom(state.getLastLocation(),
                                        state.lastPointHolder.lastPoint);
                            } else {
                                pt = state.trackBuffer.duplicatePoint(state.lastPointHolder.lastPoint);
                                pt.sequence = state.pointSequence++; // propaga il punto preesistente
                            }
                            // Advance the point's time by one interval
                            state.lastUpdateTime = ms;
                            // Shifts the point one interval past the copied timestamp, for example
                            // +5000 ms when the interval is 5 s.
                            pt.timestamp +=  (settings.sampleInterval * 1000);

                            long elapsed = System.currentTimeMillis();

                            long elapsedMS = elapsed - state.resumeTime;
                            long elapsedSeconds = elapsedMS / 1000;

                            pt.elapsedSeconds = elapsedSeconds;

                            state.missedFixes += 1;

                            // Once more than maxMissedFixes filler points in a row have been made
                            // (20 by default), the point becomes a poor/end point with speed 0,
                            // and the state drops to 1 so a later better fix counts as a start.
                            if (state.missedFixes > state.maxMissedFixes) {
                                // Too many missed fixes: mark the point as a stop
                                pt.speed = 0f;
                                // The end flag is set only on the first such point; later filler
                                // points that are already type 1 keep their flags.
                                if (pt.quality != 1) {
                                    pt.quality = 1;
                                    pt.endFlag = 1;

                                    pt.startFlag = 0;
                                    state.trackState = 1;
                                }
                            }

                            // The filler point is added to the track buffer and becomes the last
                            // point.
                            state.trackBuffer.addPoint(pt);
                            state.lastPointHolder.lastPoint = pt;

                            // Update the tracking state
                            state.savedCount++;
                        }
                    }
                }
            }

            if (!stopped) {
                handler.postDelayed(this, settings.sampleInterval * 1000L);
            }
        }


    };
    /**
     * Writes a synthetic point carrying the given state (1 = poor, 2 = medium, 3 = good) copied
     * from the last point; it does nothing until at least one point exists.
     */
    private void addStatePoint(final int trackState) {
        // Add a new point to the stack with the given state

        synchronized (state.lastPointHolder) {
            if (state.lastPointHolder.lastPoint != null) {

                long ms = System.currentTimeMillis();
                logger.logMessage("Adding fake location");

                GpsPoint pt;

                // A last location graded above poor is turned into a fresh point with
                // createTrackPointFrom; otherwise the last point is duplicated and given the next
                // sequence number.
                if (classifyLocation(state.getLastLocation()) > 1) {
                    // Create a new point using an old location and time but
                    // with a new state
                    pt = state.trackBuffer.createTrackPointFrom(state.getLastLocation(),
                            state.lastPointHolder.lastPoint);

                } else {
                    // Use the last saved point
                    pt = state.trackBuffer.duplicatePoint(state.lastPointHolder.lastPoint);
                    pt.sequence = state.pointSequence++; // propaga il punto preesistente
                }

                state.lastUpdateTime = ms;
                // The timestamp moves forward by one sample interval, for example 5 s × 1000 =
                // 5000 ms, and not by the real time that has passed.
                pt.timestamp +=(settings.sampleInterval * 1000);
                long elapsed = System.currentTimeMillis();

                long elapsedMS = elapsed - state.resumeTime;
                long elapsedSeconds = elapsedMS / 1000;

                pt.elapsedSeconds = elapsedSeconds;

                pt.quality = trackState;

                // Add a start or end flag to the point as appropriate
                if (state.trackState != trackState) {
                    if (trackState == 3 && state.trackState == 1) {
                        pt.startFlag = 1;
                        pt.endFlag = 0;

                    } else if (trackState == 2 && state.trackState == 1){
                        pt.startFlag = 1;
                        pt.endFlag = 0;
                    }
                    else if (trackState == 1 && state.trackState != 1) {
                        pt.startFlag = 0;
                        pt.endFlag = 1;
                    }

                    // Change the state and turn off any pending start/end
                    state.endPending = 0;
                    state.startPending = 0;
                    state.trackState = trackState;
                }

                // Place the new point in the buffer
                state.trackBuffer.addPoint(pt);
                state.lastPointHolder.lastPoint = pt;

                // Update the tracking state
                state.savedCount++;


            }
        }
    }



    /**
     * Log the debug message.
     *
     * @param msg Message to log
     */
    private void logDebug(String msg) {
        if (debugEnabled) {
            Log.d(TAG, msg);
        }
    }

    private void startForegroundNotification(Intent resIntent){
//Create notification as foreground service

        if(isOreoOrLater()){
            // IMPORTANCE_NONE keeps the required foreground notification from making sound or
            // appearing visually intrusive.
            NotificationChannel channelTracking = new NotificationChannel("TrackingServiceNotificationChannel",
                    "Tracking service notification channel", NotificationManager.IMPORTANCE_NONE);

            channelTracking.setLightColor(Color.BLUE);

            channelTracking.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channelTracking);
            notificationBuilder.setChannelId("TrackingServiceNotificationChannel");


        }

        // The request code is 0 with no flags, so the same PendingIntent is reused on later calls.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resIntent, 0);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setSmallIcon(R.drawable.cartracking);
        // build the notification

        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.tracking_actived));
        // On Oreo and later the channel must exist before startForeground is called with this
        // notification.
        startForeground(notificationId, notificationBuilder.build());

    }

    private boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void pauseTracking(){

        Log.d(TAG, "PAUSE SERVICE TRACKING");
        logger.logMessage("Tracking Service PAUSE");

        // Writes a closing point flagged vkeyOff from the last known location, then restores the
        // vkey flags to the active values so later points are written as normal.
        if (state.getLastLocation() != null) {
            logger.logMessage("Adding last point vkey=off");
            state.vkeyOff = 1;
            state.vkeyActive = 0;
            state.vkeyValid = 0;
            GpsPoint pt = state.trackBuffer.createTrackPoint(state.getLastLocation());
            pt.timestamp = System.currentTimeMillis();
            state.trackBuffer.addPoint(pt);
            state.savedCount++;
            logger.logMessage("Last point vkey=off saved on db");
            state.vkeyOff = 0;
            state.vkeyValid = 1;
            state.vkeyActive = 1;
            // trackState 0 lies outside the 1..3 range produced by classifyLocation, so the first
            // classified fix after resuming always counts as a state change.
            state.trackState = 0;
        }

        state.distanceTotal = 0;
        state.bearingDegrees = 0;

        SharedPreferences sPref =this.getSharedPreferences("TrackingPrefs", Context.MODE_PRIVATE);
        // The trip id only advances when a location was recorded, so a pause with no fixes keeps
        // the same trip id for the next session.
        if (state.getLastLocation() != null) {
            state.tripId ++;

        }

        SharedPreferences.Editor prefsEditor = sPref.edit();
        prefsEditor.putLong("idTrip", state.tripId);
        // commit writes synchronously, so the new trip id is stored before the location state is
        // cleared below.
        prefsEditor.commit();




        // Clears the per-trip state so the next trip starts with sequence 0, no previous location,
        // and no last point for the filler task to copy.
        state.pointSequence = 0;

        state.pendingPoint = null;
        state.lastLocation = null;
        state.lastPointHolder.lastPoint = null;
        state.lastFixTime = 0;
        // Also clears the value returned by getLastLocation, which is separate from the
        // lastLocation field set on the line above.
        state.updateLastLocation(null);
        state.previousFixTime = 0;


        // Always remove all listeners to reduce power usage
        disableAll();

        // realPaused is set only after the listeners are removed; the checker compares it with
        // paused to decide whether to call pauseTracking or resumeTracking.
        state.realPaused = true;

        logDebug("##############   REAL PAUSE   ##############");

    }

    private void resumeTracking(){
        Log.d(TAG, "RESUME SERVICE TRACKING");
        logger.logMessage("Tracking Service RESUME");

        state.vkeyValid = 1;
        state.vkeyOff = 0;
        state.vkeyActive = 1;
        // Elapsed seconds on later points are measured from this new resume time.
        state.resumeTime = System.currentTimeMillis();
        // enableAll does nothing when tracking is already enabled or the GPS provider is disabled.
        enableAll(pauseSeconds,minDistance);
        state.realPaused = false;
        notifyRunning(notificationId);

        logDebug("##############   REAL RESUME   ##############");
    }

    private void initDatabase(){
        // create a new instance of the database helper

        databaseHelper = new AssetDatabaseHelper(this);

        // try and open the db
        try {
            // A failed copy is turned into an Error, which escapes this method and is caught by
            // the Throwable handler in onCreate, which then stops the service.
            databaseHelper.copyIfMissing();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }
        // A failure to open is swallowed, so getReadableDatabase in startAlerter may still be
        // reached with the database not opened here.
        try {
            databaseHelper.openDatabase();
        } catch (SQLException e) {
            // ignored

        }
    }

    private void startAlerter(){

        // start the alerter after the road db has been loaded
        String file = TrackLogger.logFileName();
        TrackLogger logger = TrackLogger.getInstance(new File(getExternalFilesDir(null), file));

         alerter = new SpeedCameraAlerter(this,logger);

        // The database must be copied and opened before AutoRoute.loadAll reads from it below.
        initDatabase();

        // Routes are loaded once when the alerter starts; the timer keeps reusing this list, so
        // route changes in the database are not seen until the alerter is started again.
        final ArrayList routes = AutoRoute.loadAll(databaseHelper
                .getReadableDatabase());

        // refresh the alerts on every tick of a timer that never finishes
        if (timer != null) {
            timer.cancel();
        }
        // Long.MAX_VALUE as the duration means onFinish is never reached in practice, so onTick
        // fires every tickInterval (2000 ms) until the timer is cancelled in onDestroy or by a
        // later call here.
        timer = new CountDownTimer(Long.MAX_VALUE, tickInterval) {
            boolean skipNext = false;

            public void onFinish() {
                // dummy
            }

            public void onTick(long millisUntilFinished) {
                // skipNext is only ever reset here and never set to true, so every tick calls
                // updateAlerts.
                if (skipNext) {
                    skipNext = false;
                } else {
                    alerter.updateAlerts(routes,databaseHelper);

                }
            }
        };
        timer.start();


    }




}
