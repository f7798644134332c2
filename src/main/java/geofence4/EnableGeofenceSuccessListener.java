/*
 * Success callback for the re-add issued by onUpdated; derives the geofence's prefixed request id
 * exactly as addGeofences builds it.
 */
package geofence4;

import com.google.android.gms.tasks.OnSuccessListener;

import app.geofence.model.GeofenceData;
import keys.PrefixKeys;

public final class EnableGeofenceSuccessListener implements OnSuccessListener<Void> {

    public final GeofenceData geofence;

    @Override
    public final void onSuccess(Void aVoid) {
        String geofenceId = PrefixKeys.withPrefix(geofence.id);
    }


    public EnableGeofenceSuccessListener(GeofenceData geofence) {
        this.geofence = geofence;
    }
}
