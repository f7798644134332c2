/*
 * Handles failure of the single removal from onRemoved; derives the same prefixed id that
 * removeGeofences was given and reads the exception message.
 */
package geofence4;

import com.google.android.gms.tasks.OnFailureListener;

import app.geofence.model.GeofenceData;
import keys.PrefixKeys;

public final class RemoveGeofenceFailureListener implements OnFailureListener {

    public final GeofenceData geofence;

    @Override
    public final void onFailure(Exception e) {
        String geofenceId = PrefixKeys.withPrefix(geofence.id);
        String message = e.getMessage();
    }


    public RemoveGeofenceFailureListener(GeofenceData geofence) {
        this.geofence = geofence;
    }
}
