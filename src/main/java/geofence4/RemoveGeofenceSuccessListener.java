/*
 * Success callback for the single-id removal in onRemoved; rebuilds the prefixed request id that
 * was passed to removeGeofences.
 */
package geofence4;

import com.google.android.gms.tasks.OnSuccessListener;

import app.geofence.model.GeofenceData;
import keys.PrefixKeys;

public final class RemoveGeofenceSuccessListener implements OnSuccessListener<Void> {

    public final GeofenceData geofence;

    @Override
    public final void onSuccess(Void aVoid) {
        String geofenceId = PrefixKeys.withPrefix(geofence.id);
    }


    public RemoveGeofenceSuccessListener(GeofenceData geofence) {
        this.geofence = geofence;
    }
}
