package app.traffic;

/**
 * One track point: a GPS fix with the tracking counters of the moment it was taken.
 * TrackBuffer fills it, TrackingService adjusts time, speed, flags and acceleration.
 */
public class GpsPoint {
    // fix time in milliseconds
    public long timestamp;
    public double latitude;
    public double longitude;
    public boolean hasAltitude;
    public double altitude;
    public boolean hasSpeed;
    // m/s
    public float speed;
    public boolean hasAccuracy;
    public float accuracy;

    public int satelliteCount;
    public int fixCount;
    public int lostCount;
    public int errorCount;
    // 1 = poor, 2 = medium, 3 = good
    public int quality;
    public int signalLevel;
    public int signalFlag;
    public int resetCount;
    public int gapCount;
    public int gapFlag;
    // seconds since tracking was resumed
    public long elapsedSeconds;
    public int providerCode;
    public int eventCount;
    public int pauseCount;
    public int sessionFlag;
    public int idleFlag;
    public int dropCount;
    public long sequence;

    public float accelX;
    public float accelY;
    public float accelZ;
    public int startFlag;
    public int endFlag;
}
