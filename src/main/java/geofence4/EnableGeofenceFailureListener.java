/*
 * Handles failure of the single-geofence add that onUpdated issues; derives the geofence's
 * prefixed request id the same way addGeofences does and reads the exception message.
 */
package geofence4;

import com.google.android.gms.tasks.OnFailureListener;

import app.geofence.model.GeofenceData;
import keys.PrefixKeys;

public final class EnableGeofenceFailureListener implements OnFailureListener {

    public final GeofenceData geofence;

    @Override
    public final void onFailure(Exception e) {
        String geofenceId = PrefixKeys.withPrefix(geofence.id);
        String message = e.getMessage();
    }


    public EnableGeofenceFailureListener(GeofenceData geofence) {
        this.geofence = geofence;
    }
}
