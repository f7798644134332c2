package geofence4;

import app.geofence.model.GeofenceData;
import geofence2.GeofenceServiceBase;

import java.util.ArrayList;
import java.util.Map;

/**
 * Every geofence and lifecycle call returns at once with no effect.
 */
public final class NoOpGeofenceProvider extends GeofenceServiceBase {

    @Override
    public final void removeGeofence(GeofenceData geofence) {
    }

    @Override
    public final void addGeofence(GeofenceData geofence) {
    }

    @Override
    public final void updateGeofence(GeofenceData geofence) {
    }

    @Override
    public final void onStart(Map options) {
    }

    @Override
    public final void onStop(Map options) {
    }

    @Override
    public final void onGeofencesLoaded(ArrayList geofences) {
    }

    @Override
    public final void onDetach() {
    }
}
