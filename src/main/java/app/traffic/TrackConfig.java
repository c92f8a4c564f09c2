/*
 * Holds a track's settings in public boxed fields, so a setting can stay null to mean unset. The
 * constructor sets title and most numbers to null, the notes, label and source name to empty
 * strings, the flags to false, sampleDistance to 100, sampleInterval to 5 and lastUpdate to 0.
 */
package app.traffic;

import java.io.Serializable;

/**
 * Settings for a track; sampleDistance defaults to 100 and sampleInterval to 5.
 */
public class TrackConfig implements Serializable {

    public String title;
    /**
     * These boxed numbers can be null, so reading an unset one into a primitive throws a
     * NullPointerException.
     */
    public Long gpsTimeoutPeriod;
    public Long endTime;
    public String startNote;
    public Boolean hasStart;
    public Long sendPeriod;
    public Long maxDistance;
    public String endNote;
    public Boolean hasEnd;
    public Long networkTimeoutPeriod;
    public Long endSpeed;
    public String label;
    public Boolean hasLabel;
    public Long gpsStatusPeriod;
    public Long lastSample;
    public Long sampleDistance;
    public Long sampleInterval;
    public String sourceName;
    public Boolean active;
    public Long lastUpdate;

    public TrackConfig() {
        this.title = null;
        this.gpsTimeoutPeriod = null;
        this.endTime = null;
        this.startNote = "";
        this.hasStart = false;
        this.sendPeriod = null;
        this.maxDistance = null;
        this.endNote = "";
        this.hasEnd = false;
        this.networkTimeoutPeriod = null;
        this.endSpeed = null;
        this.label = "";
        this.hasLabel = false;
        this.gpsStatusPeriod = null;
        this.lastSample = null;
        this.sampleDistance = 100L;
        this.sampleInterval = 5L;
        this.sourceName = "";
        this.active = false;
        this.lastUpdate = null;

        // This replaces the null assigned to lastUpdate just above, so a new config always starts
        // with lastUpdate 0.
        this.lastUpdate = 0L;
    }
}
