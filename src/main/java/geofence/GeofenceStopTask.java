/*
 * Runnable that clears the service's state and then completes whichever start or stop its mode
 * selects.
 */
package geofence;

import org.jetbrains.annotations.NotNull;

public final class GeofenceStopTask
        implements Runnable {
    public final LocationEngineGeofenceService service;

    @Override
    public final void run() {
        this.service.clearState();
        LocationEngineGeofenceService service = this.service;
        // Mode 0 ends a start and mode 1 ends a stop, each with status 3 and a null argument; any
        // other mode only clears state.
        int mode = service.mode;
        if (mode == 0) {
            service.startStatus = 3;
            service.onStartComplete(null);
        } else if (mode == 1) {
            service.stopStatus = 3;
            service.onStopComplete(null);
        }

    }

    public GeofenceStopTask(@NotNull LocationEngineGeofenceService service) {
        this.service = service;
    }
}
