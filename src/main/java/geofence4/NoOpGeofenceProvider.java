/*
 * Gives every GeofenceServiceBase hook shown here an empty body and holds no context, client or
 * receiver. Loads, additions, updates, removals, start and stop therefore register nothing with
 * the platform.
 */
package geofence4;

import app.geofence.model.GeofenceData;
import geofence2.GeofenceServiceBase;

import java.util.ArrayList;
import java.util.Map;

public final class NoOpGeofenceProvider extends GeofenceServiceBase {

    @Override
    public final void onRemoved(GeofenceData geofence) {
    }

    @Override
    public final void onAdded(GeofenceData geofence) {
    }

    @Override
    public final void onUpdated(GeofenceData geofence) {
    }

    @Override
    public final void start(Map options) {
    }

    @Override
    public final void stop(Map options) {
    }

    @Override
    public final void onGeofencesLoaded(ArrayList geofences) {
    }

    @Override
    public final void removeAllGeofences() {
    }
}
