/*
 * Stand-in for Google Maps' Projection: Web Mercator with the camera target at the centre of
 * the map view, 256 << zoom pixels around the world.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double worldSize() {
        return 256 * Math.pow(2, camera.zoom);
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * Uses only the camera's target and zoom, so north stays up and the view flat, whereas Google
     * Maps also applies bearing and tilt.
     */
    public Point toScreenLocation(LatLng location) {
        double size = worldSize();
        double px = (x(location.longitude) - x(camera.target.longitude)) * size + width / 2.0;
        double py = (y(location.latitude) - y(camera.target.latitude)) * size + height / 2.0;
        return new Point((int) Math.round(px), (int) Math.round(py));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize();
        double mx = x(camera.target.longitude) + (point.x - width / 2.0) / size;
        double my = y(camera.target.latitude) + (point.y - height / 2.0) / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitude, mx * 360 - 180);
    }
}
