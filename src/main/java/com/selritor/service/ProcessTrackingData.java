/*
 * On creation the service opens an event logger and a track logger and starts a repeating timer.
 * Each tick either stops the service while RouteTracker is sending data, or reads the latest
 * location from TrackingState. A coordinate different from the last one forwarded is logged and
 * passed to onPosition together with the routes parsed in onStartCommand. Separately, a location
 * with a new fix time becomes a tracker sample, but only when a route is selected and the
 * tracking_status preference is on. onDestroy cancels the timer and stops the track logger.
 */
package com.selritor.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;

import app.traffic.TrackingState;
import app.traffic.Route;
import app.traffic.RouteTracker;
import app.traffic.TrackLogger;

/**
 * Polls TrackingState every 500 ms and passes changed positions to RouteTracker. It stops
 * itself once the tracker reports that it is sending data.
 */
public class ProcessTrackingData extends Service {

	/**
	 * Tick period in milliseconds.
	 */
	private final long interval = 500;

	private RouteTracker trackingManager;
	
	private LatLng currentLatLng;
	/**
	 * Coordinate last handed to onPosition; equals() against it suppresses repeats while the
	 * position does not change.
	 */
	private LatLng lastSentLatLng;
	private Location currentLocation;
	/**
	 * Copy of the last location added as a sample; only its fix time is compared.
	 */
	private Location lastLocation;
    private TrackLogger trackLogger;
    private TrackLogger eventLogger;	

	public CountDownTimer timer = null;
	public boolean running = false;

	public ProcessTrackingData() {
		trackingManager = RouteTracker.getInstance();
	}

	protected void stopService() {
		stopSelf();
	}

	protected void updateLocation() {

		SharedPreferences sp = getSharedPreferences("main_setting", MODE_PRIVATE);
		// A missing preference counts as enabled. It gates only the sampling below, not the
		// logging and onPosition call.
		boolean trackingEnabled = sp.getBoolean("tracking_status", true);

		if (TrackingState.getInstance().getLastLocation() != null) {

			currentLatLng = new LatLng(TrackingState.getInstance()
					.getLastLocation().getLatitude(), TrackingState.getInstance()
					.getLastLocation().getLongitude());
			currentLocation = TrackingState.getInstance().getLastLocation();

            if (currentLatLng != null) {
                if (!currentLatLng.equals(lastSentLatLng)) {
                    trackLogger.logPosition(currentLatLng.latitude, currentLatLng.longitude);
                    trackingManager.onPosition(currentLatLng, currentLocation.getSpeed(),
                            routes, eventLogger);
                    // A fresh LatLng is stored, so later comparisons use equals() on values.
                    lastSentLatLng = new LatLng(currentLatLng.latitude, currentLatLng.longitude);
                }
            }

            if (currentLocation != null && trackingEnabled) {
                // Samples are deduplicated by fix time, not by position: two fixes at the same
                // place with different times both become samples.
                if (lastLocation == null || currentLocation.getTime() != lastLocation.getTime()) {
                    if (trackingManager.isRouteSelected()) {
                        trackingManager.addSample(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                                currentLocation.getSpeed());
                        // Updated only when a sample is added, so while no route is selected the
                        // same fix is checked again on every tick.
                        lastLocation = new Location(currentLocation);
                    }
                }

            }
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("ProcessTrackingData", "START PROCESS TRACKING DATA SERVICE");

        String fileName = TrackLogger.logFileName();
        eventLogger = TrackLogger.getInstance(new File(getExternalFilesDir(null), fileName));
        eventLogger.write("ProcessTrackingData", "START ProcessTrackingData");

        String trackFileName = TrackLogger.logFileName();
        trackLogger = TrackLogger.getInstance(
                new File(getExternalFilesDir(null), trackFileName) );

        trackLogger.start();

		// A total duration of Long.MAX_VALUE keeps the timer ticking until it is cancelled.
		timer = new CountDownTimer(Long.MAX_VALUE, interval) {
			@Override
			public void onTick(long millisUntilFinished) {

				if (trackingManager.isSendingData()) {
					// stopSelf leads to onDestroy, which is where the timer is cancelled.
					stopService();
				} else {
					updateLocation();
				}
			}

			@Override
			public void onFinish() {
				Log.d("ProcessTrackingData", "on finish");
			}
		};

		timer.start();
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		Log.d("ProcessTrackingData", "STOP PROCESS TRACKING DATA SERVICE");
        eventLogger.write("ProcessTrackingData", "STOP ProcessTrackingData");
        trackLogger.stop();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The routes come as a JSON string under the "TRATTE" extra and are what each tick passes
		// to onPosition.
		routes = Route.fromJson((String) intent.getCharSequenceExtra("TRATTE"));

		// START_NOT_STICKY: if the system kills the service, it is not recreated unless start
		// intents are pending.
		return START_NOT_STICKY;
	}

	private ArrayList<Route> routes;

}
