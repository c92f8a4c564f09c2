/*
 * Stand-in for Google Maps' Marker: a point on the plain map, drawn as its icon or a dot.
 */
package com.google.android.gms.maps.model;

/**
 * The options' flat value is dropped, and there is no setTitle, setIcon or setAnchor, which Google
 * Maps' Marker offers.
 */
public final class Marker {
    private final Runnable changed;
    private final java.util.List<Marker> owner;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private boolean visible = true;

    public Marker(MarkerOptions options, java.util.List<Marker> owner, Runnable changed) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.owner = owner;
        this.changed = changed;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed.run();
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }

    public void remove() {
        owner.remove(this);
        changed.run();
    }
}
