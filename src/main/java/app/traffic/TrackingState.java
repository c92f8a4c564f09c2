package app.traffic;

import android.location.Location;

/**
 * Tracking state shared by TrackingService, which writes it, and the screens and services that
 * read the last fix and the counters.
 */
public class TrackingState {
    private static TrackingState instance = null;

    // the last fix received, whatever the filter decided
    private Location lastReceivedLocation;

    // the last fix that became a track point
    public Location lastLocation;
    public LastPointHolder lastPointHolder = new LastPointHolder();
    public GpsPoint pendingPoint;
    public TrackBuffer trackBuffer;

    public boolean serviceCreated;
    public boolean stopRequested;
    public boolean trackingEnabled;
    public boolean providerEnabled;
    public boolean paused;
    public boolean realPaused;
    public boolean useGravity;
    public boolean compressMode;
    public boolean gpsStatusScheduled;
    public boolean locationTimeoutScheduled;
    public boolean sendScheduled;

    public int sendTimeout;
    public int maxMissedFixes;
    public int missedFixes;
    public int savedCount;
    public long tripId;
    public long pointSequence;
    public long resumeTime;
    public long lastFixTime;
    public long lastUpdateTime;
    public long previousFixTime;

    // 1 = poor, 2 = medium, 3 = good
    public int trackState;
    public int startPending;
    public int endPending;
    public int vkeyActive;
    public int vkeyValid;
    public int vkeyOff;

    public float distanceTotal;
    public int bearingDegrees;
    public float accelX;
    public float accelY;
    public float accelZ;

    // counters copied into each track point
    public int satelliteCount;
    public int fixCount;
    public int lostCount;
    public int errorCount;
    public int signalLevel;
    public int signalFlag;
    public int resetCount;
    public int gapCount;
    public int gapFlag;
    public int providerCode;
    public int eventCount;
    public int pauseCount;
    public int sessionFlag;
    public int idleFlag;
    public int dropCount;

    public static synchronized TrackingState getInstance() {
        if (instance == null) {
            instance = new TrackingState();
        }
        return instance;
    }

    public synchronized Location getLastLocation() {
        return lastReceivedLocation;
    }

    public synchronized void updateLastLocation(Location location) {
        lastReceivedLocation = location;
    }
}
