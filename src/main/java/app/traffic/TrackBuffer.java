package app.traffic;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * Manages track data buffering and GPS location processing.
 *
 * This class handles:
 * - Converting Android Location objects to GpsPoint records
 * - Copying the location state counters into the records
 * - Managing the in-memory buffer of track data
 *
 * Track quality is assessed on a 1-3 scale.
 */
public class TrackBuffer implements Serializable {

    // Stores extra key-value pairs
    public HashMap<String, Object> extras = new HashMap<>();

    /**
     * Holds counters that createTrackPoint reads and then resets to zero.
     */
    private TrackingState navigationState;

    public Vector<GpsPoint> buffer;

    private TrackLogger logger = null;

    /**
     * Initializes the TrackBuffer with logging and GPS state management.
     *
     * @param context Android context for accessing app-specific file storage
     */
    public TrackBuffer(Context context) {
        String logName = TrackLogger.logFileName();
        // Log file placed in the app-specific external files dir.
        logger = TrackLogger.getInstance(new File(context.getExternalFilesDir(null), logName));

        this.navigationState = TrackingState.getInstance();
    }

    /**
     * Converts an Android Location object to a GpsPoint domain object.
     *
     * Calculates track quality on a 1-3 scale:
     * - With accuracy: 1 above 50m, 2 above 33.3m, 3 otherwise
     * - Without accuracy: 1 up to 2 satellites, 2 from 3 to 5 satellites, 3 above 5
     *
     * Also copies the counters of the location state and resets them.
     *
     * @param loc Android Location object with GPS coordinates
     * @return A new GpsPoint record populated with location and metadata
     */
    public GpsPoint createTrackPoint(Location loc) {
        // Returns null if anything throws; callers must allow for a null point.
        GpsPoint t = null;

        try {
            t = new GpsPoint();
            t.timestamp = loc.getTime();
            t.latitude = loc.getLatitude();
            t.longitude = loc.getLongitude();
            t.hasAltitude = loc.hasAltitude();
            t.altitude = loc.getAltitude();
            t.hasSpeed = loc.hasSpeed();
            t.speed = loc.getSpeed();

            // A negative speed becomes 0.
            if (t.speed < 0) t.speed = 0;

            t.hasAccuracy = loc.hasAccuracy();
            t.accuracy = loc.getAccuracy();

            t.satelliteCount = this.navigationState.satelliteCount;
            t.fixCount = this.navigationState.fixCount;
            t.lostCount = this.navigationState.lostCount;
            t.errorCount = this.navigationState.errorCount;

            t.quality = 1;

            if (t.hasAccuracy) {
                // Has no effect, because the next if/else always sets quality; an accuracy of 0
                // ends up as 3.
                if (t.accuracy == 0) {
                    t.quality = 1; // unknown
                }
                if (t.accuracy > 50) {
                    t.quality = 1; // bad
                } else if (t.accuracy > (float) 50d*2d/3d) {
                    t.quality = 2; // acceptable
                } else {
                    t.quality = 3; // good
                }
            }
            else if (t.satelliteCount <= 5) {
                if (t.satelliteCount > 2) {
                    t.quality = 2; // acceptable
                }
            }
            else { // more than 5 satellites
                t.quality = 3; // good
            }

            t.signalLevel = this.navigationState.signalLevel;
            t.signalFlag = this.navigationState.signalFlag;

            // include resets and reset them
            t.resetCount = this.navigationState.resetCount;
            this.navigationState.resetCount = 0;

            // include gaps and reset them
            t.gapCount = this.navigationState.gapCount;
            this.navigationState.gapCount = 0;
            t.gapFlag = this.navigationState.gapFlag != 0 ? 1 : 0;

            // include session parameters
            t.elapsedSeconds = (System.currentTimeMillis() - this.navigationState.resumeTime) / 1000L;
            t.providerCode = this.navigationState.providerCode;
            t.eventCount = this.navigationState.eventCount;
            this.navigationState.eventCount = 0;
            t.pauseCount = this.navigationState.pauseCount;
            this.navigationState.pauseCount = 0;
            t.sessionFlag = this.navigationState.sessionFlag == 0 ? 0 : 1;
            t.idleFlag = this.navigationState.idleFlag;
            this.navigationState.idleFlag = 0;
            t.dropCount = this.navigationState.dropCount;
            this.navigationState.dropCount = 0;

            // provide an id
            t.sequence = this.navigationState.pointSequence++;
        }
        catch (Throwable ex) {
            Log.e("Buffer", "Exception in getTrack: ", ex);

            // log exception
            this.logger.logError("Exception in getTrack: ", ex);
        }

        return t;
    }

    /**
     * Builds a point at a new position that keeps the time, quality and session data of source;
     * per-interval counters are 0 so events are not counted twice. It also takes a fresh id and
     * returns null on failure.
     */
    public GpsPoint createTrackPointFrom(Location loc, GpsPoint source) {
        GpsPoint t = null;

        try {
            t = new GpsPoint();
            t.timestamp = source.timestamp;
            t.latitude = loc.getLatitude();
            t.longitude = loc.getLongitude();
            t.hasAltitude = loc.hasAltitude();
            t.altitude = loc.getAltitude();
            t.hasSpeed = loc.hasSpeed();
            t.speed = loc.getSpeed();

            if (t.speed < 0) t.speed = 0;

            t.hasAccuracy = loc.hasAccuracy();
            t.accuracy = loc.getAccuracy();

            t.satelliteCount = source.satelliteCount;
            t.fixCount = source.fixCount;
            t.lostCount = source.lostCount;
            t.errorCount = source.errorCount;

            t.quality = source.quality;

            t.signalLevel = source.signalLevel;
            t.signalFlag = source.signalFlag;

            t.resetCount = 0;

            t.gapCount = 0;
            t.gapFlag = source.gapFlag;

            // include session parameters
            t.elapsedSeconds = source.elapsedSeconds;
            t.providerCode = source.providerCode;
            t.eventCount = 0;
            t.pauseCount = 0;
            t.sessionFlag = source.sessionFlag;
            t.idleFlag = 0;
            t.dropCount = 0;

            // provide an id
            t.sequence = this.navigationState.pointSequence++;
        }
        catch (Throwable ex) {
            Log.e("Buffer", "Exception in getTrack: ", ex);

            // log exception
            this.logger.logError("Exception in getTrack: ", ex);
        }

        return t;
    }

    /**
     * Adds a GpsPoint to the in-memory buffer.
     *
     * The append synchronizes on the buffer.
     *
     * @param t GpsPoint to buffer
     */
    public void addPoint(GpsPoint t) {
        // Created lazily; the null check runs outside the synchronized block.
        if (this.buffer == null) {
            this.buffer = new Vector<GpsPoint>();
        }

        synchronized (this.buffer) {
            this.buffer.addElement(t);
        }
    }

    /**
     * Copies the position and state of t but sets the per-interval counters to 0, and does not
     * copy the id, which stays at its default.
     */
    public GpsPoint duplicatePoint(GpsPoint t) {
        GpsPoint d = new GpsPoint();

        d.timestamp = t.timestamp;
        d.latitude = t.latitude;
        d.longitude = t.longitude;
        d.hasAltitude = t.hasAltitude;
        d.altitude = t.altitude;
        d.hasSpeed = t.hasSpeed;
        d.speed = t.speed;
        d.hasAccuracy = t.hasAccuracy;
        d.accuracy = t.accuracy;
        d.satelliteCount = t.satelliteCount;
        d.fixCount = t.fixCount;
        d.lostCount = t.lostCount;
        d.errorCount = t.errorCount;
        d.quality = t.quality;

        d.signalLevel = t.signalLevel;
        d.signalFlag = t.signalFlag;

        d.resetCount = 0;

        d.gapCount = 0;
        d.gapFlag = t.gapFlag;

        // include session parameters
        d.elapsedSeconds = t.elapsedSeconds;
        d.providerCode = t.providerCode;
        d.eventCount = 0;
        d.pauseCount = 0;
        d.sessionFlag = t.sessionFlag;
        d.idleFlag = 0;
        d.dropCount = 0;

        return d;
    }
}
