package geofence4;

import com.google.android.gms.tasks.OnFailureListener;

import app.geofence.model.GeofenceData;
import keys.PrefixKeys;

/**
 * Failure callback for a single add from addGeofence.
 */
public final class AddGeofenceFailureListener implements OnFailureListener {

    public final GeofenceData geofence;

    @Override
    public final void onFailure(Exception e) {
        // This is the same prefixed id that addGeofences used as the request id.
        String geofenceId = PrefixKeys.withPrefix(geofence.id);
        String message = e.getMessage();
    }


    public AddGeofenceFailureListener(GeofenceData geofence) {
        this.geofence = geofence;
    }
}
