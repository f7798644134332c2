package app.geofence2;

import app.geofence.TimeoutTask;

public final class GeofenceTimeoutTask extends TimeoutTask {
    /**
     * Every instance uses the same fixed 15000L timeout.
     */
    public GeofenceTimeoutTask() {
        super(15000L);
    }
}
