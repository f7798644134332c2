package com.draradex.android.sdk.location;

/**
 * Receives the answer to {@link DraradexLocationProviderApi#monitoringGeofence(String, DraradexMonitoringGeofenceCallback)}.
 */
public interface DraradexMonitoringGeofenceCallback {

    /**
     * @param id the geofence id that was asked about
     * @param exists true if the geofence exists for the current package
     */
    void onMonitoringGeofenceCallback(String id, Boolean exists);
}
