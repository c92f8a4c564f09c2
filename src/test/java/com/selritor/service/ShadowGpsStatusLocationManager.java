package com.selritor.service;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host shadow, not app code: Robolectric's ShadowLocationManager refuses the GpsStatus listener
 * APIs above API 30, while a device accepts them from an app that targets 30, as this one does.
 * This keeps the listeners as such a device does. Registered for every run in robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    private final LinkedHashSet<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<>();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (gpsStatusListeners) {
            gpsStatusListeners.add(listener);
        }
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (gpsStatusListeners) {
            gpsStatusListeners.remove(listener);
        }
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        synchronized (gpsStatusListeners) {
            return new ArrayList<>(gpsStatusListeners);
        }
    }
}
