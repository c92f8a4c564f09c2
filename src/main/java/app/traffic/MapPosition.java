package app.traffic;

import com.google.android.gms.maps.model.LatLng;

/**
 * Map position with lane count, speed limit and camera count; the timestamp defaults to 0 and the
 * position to null.
 */
public class MapPosition {
    private LatLng position = null;
    private Long timestamp = Long.valueOf(0);
    private int lanes = 0;
    private int speedLimit = 0;
    private int cameraCount = 0;

    public LatLng getPosition() {
        return this.position;
    }

    public void setLanes(int lanes) {
        this.lanes = lanes;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public int getLanes() {
        return this.lanes;
    }

    public void setCameraCount(int cameraCount) {
        this.cameraCount = cameraCount;
    }

    public int getSpeedLimit() {
        return this.speedLimit;
    }

    public int getCameraCount() {
        return this.cameraCount;
    }
}
