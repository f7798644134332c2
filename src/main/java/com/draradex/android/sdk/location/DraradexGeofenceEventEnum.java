/*
 * Geofence event kinds, each with a fixed int code: 0 for both directions, 1 for ingress, 2 for
 * egress.
 */
package com.draradex.android.sdk.location;

/**
 * The geofence events an app can wait for.
 */
public enum DraradexGeofenceEventEnum {

    INGRESS_EGRESS(0),

    INGRESS(1),

    EGRESS(2);

    /**
     * Set once by the constructor and only read afterwards.
     */
    private int event;

    DraradexGeofenceEventEnum(int event) {
        this.event = event;
    }

    /**
     * @return the event code
     */
    public int getEvent() {
        return event;
    }
}
