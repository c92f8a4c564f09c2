package app.traffic;

import java.io.Serializable;

/**
 * Settings for a track; sampleLimit defaults to 100 and sampleInterval to 5.
 */
public class TrackConfig implements Serializable {

    public String title;
    public Long startTime;
    public Long endTime;
    public String startNote;
    public Boolean hasStart;
    public Long minDistance;
    public Long maxDistance;
    public String endNote;
    public Boolean hasEnd;
    public Long startSpeed;
    public Long endSpeed;
    public String label;
    public Boolean hasLabel;
    public Long sampleCount;
    public Long lastSample;
    public Long sampleLimit;
    public Long sampleInterval;
    public String sourceName;
    public Boolean active;
    public Long lastUpdate;

    public TrackConfig() {
        this.title = null;
        this.startTime = null;
        this.endTime = null;
        this.startNote = "";
        this.hasStart = false;
        this.minDistance = null;
        this.maxDistance = null;
        this.endNote = "";
        this.hasEnd = false;
        this.startSpeed = null;
        this.endSpeed = null;
        this.label = "";
        this.hasLabel = false;
        this.sampleCount = null;
        this.lastSample = null;
        this.sampleLimit = 100L;
        this.sampleInterval = 5L;
        this.sourceName = "";
        this.active = false;
        this.lastUpdate = null;

        // lastUpdate ends up as 0, overwriting the null set above.
        this.lastUpdate = 0L;
    }
}
