/*
 * Stand-in for Google Maps' Polyline: a line on the plain map in its colour and width.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no remove, setVisible or setGeodesic here, all of which Google Maps' Polyline has.
 */
public final class Polyline {
    private final Runnable changed;
    private List<LatLng> points;
    private int color;
    private float width;

    public Polyline(PolylineOptions options, Runnable changed) {
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
        this.changed = changed;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        changed.run();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        changed.run();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        changed.run();
    }
}
