/*
 * Runs the timed step of an orbit for its GeofenceOrbitController. Each entry takes the
 * controller's wake lock, which scheduleTimeout or the end teardown later releases. run starts
 * detection again. onLocation uses a supplied fix directly if it is newer than the last one and
 * within the termination limits, and otherwise falls back to checking the detectors.
 */
package location.geofence;

import app.base.LocationRunnable;
import app.location3.LocationData;
import app.sensors2.WakeLockDataService;

public final class OrbitTerminationTask implements LocationRunnable
{
    public final GeofenceOrbitController owner;

    public OrbitTerminationTask(GeofenceOrbitController owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onLocation(LocationData location)
    {
        final WakeLockDataService wakeLock;

        // After the controller's onRelease its wake lock is null, so this call does nothing.
        if ((wakeLock = owner.wakeLock)!=null) {
            wakeLock.acquire("DetectTerminationGeofenceOrbit");

            final GeofenceOrbitController owner = this.owner;
            final LocationData lastLocation = owner.lastLocation;

            final long lastTime  = lastLocation!=null?lastLocation.time:0L;
            final long timeDelta = location.time - lastTime;
            final double altitude = location.altitude;
            final long time = location.fixTime;

            // accept a newer fix that lies within the termination limits
            if (timeDelta > 0L
                && altitude <= GeofenceOrbitController.TERMINATION_ALTITUDE
                && time <= GeofenceOrbitController.TERMINATION_TIME
            ) {
                owner.disableDetectors();

                owner.handleLocation(location);

            } else {
                owner.checkDetectors();
            }
        }
    }

    @Override
    public final void run()
    {
        final WakeLockDataService wakeLock;

        if ((wakeLock = owner.wakeLock)!=null) {
            wakeLock.acquire("DetectTerminationGeofenceOrbit");
            owner.checkDetectors();
        }
    }
}
