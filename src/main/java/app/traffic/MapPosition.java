package app.traffic;

import com.google.android.gms.maps.model.LatLng;

/**
 * A tracking sample: map position, the start and end junctions of the current section and the
 * speed; the timestamp defaults to 0 and the position to null.
 */
public class MapPosition {
    private LatLng position = null;
    private Long timestamp = Long.valueOf(0);
    private int dtxIni = 0;
    private int dtxFin = 0;
    private int speed = 0;

    public LatLng getPosition() {
        return this.position;
    }

    public void setDtxIni(int dtxIni) {
        this.dtxIni = dtxIni;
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

    public void setDtxFin(int dtxFin) {
        this.dtxFin = dtxFin;
    }

    public int getDtxIni() {
        return this.dtxIni;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getDtxFin() {
        return this.dtxFin;
    }

    public int getSpeed() {
        return this.speed;
    }
}
