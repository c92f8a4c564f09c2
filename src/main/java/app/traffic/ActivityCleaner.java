/*
 * Stops tracking. It marks the shared TrackingState and RouteTracker singletons as stopped and
 * paused, then stops TrackingService. When the stored tracking_status setting is on, it also stops
 * the ProcessTrackingData and SendTrackingSrv services.
 */
package app.traffic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selritor.service.ProcessTrackingData;
import com.selritor.service.SendTrackingSrv;
import com.selritor.service.TrackingService;

public class ActivityCleaner {
    public static void stopTracking(Context context) {
        TrackingState trackingState = TrackingState.getInstance();
        RouteTracker manager = RouteTracker.getInstance();
        trackingState.stopRequested = true;
        trackingState.serviceCreated = false;
        manager.setSendingData(true);
        manager.setTrackingPaused(true);
        // Calling stopService for a service that is not running just returns false, so no running
        // check is needed first.
        Intent trackingServiceIntent = new Intent(context, TrackingService.class);
        context.stopService(trackingServiceIntent);
        SharedPreferences mainSettings = context.getSharedPreferences("main_setting", Context.MODE_PRIVATE);
        // A missing "tracking_status" counts as enabled.
        boolean isTrackingEnabled = mainSettings.getBoolean("tracking_status", true);
        // with tracking enabled, the data processing and sending services are stopped as well
        if (isTrackingEnabled) {
            Intent uploadTripIntent = new Intent(context, ProcessTrackingData.class);
            Intent sendTripIntent = new Intent(context, SendTrackingSrv.class);
            context.stopService(uploadTripIntent);
            context.stopService(sendTripIntent);
        }
    }
}
