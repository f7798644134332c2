package geofence;

import org.jetbrains.annotations.NotNull;

public final class GeofenceStopTask
        implements Runnable {
    public final LocationEngineGeofenceService service;

    @Override
    public final void run() {
        // State is cleared before any completion callback runs.
        this.service.clearState();
        LocationEngineGeofenceService task = this.service;
        // Only modes 0 and 1 report completion, with status 3 and a null location; other modes
        // just clear state.
        int mode = task.mode;
        if (mode == 0) {
            task.startStatus = 3;
            task.onStartComplete(null);
        } else if (mode == 1) {
            task.stopStatus = 3;
            task.onStopComplete(null);
        }

    }

    public GeofenceStopTask(@NotNull LocationEngineGeofenceService service) {
        this.service = service;
    }
}
