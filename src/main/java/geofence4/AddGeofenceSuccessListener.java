package geofence4;

import com.google.android.gms.tasks.OnSuccessListener;

import app.geofence.model.GeofenceData;
import keys.PrefixKeys;

/**
 * Success callback for a single add from addGeofence.
 */
public final class AddGeofenceSuccessListener implements OnSuccessListener<Void> {

    public final GeofenceData geofence;

    @Override
    public final void onSuccess(Void aVoid) {
        // This is the same prefixed id that addGeofences used as the request id.
        String geofenceId = PrefixKeys.withPrefix(geofence.id);
    }


    public AddGeofenceSuccessListener(GeofenceData geofence) {
        this.geofence = geofence;
    }
}
