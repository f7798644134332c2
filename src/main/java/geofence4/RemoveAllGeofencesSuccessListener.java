package geofence4;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Success callback for the PendingIntent-wide geofence removal issued by removeAllGeofences.
 */
public final class RemoveAllGeofencesSuccessListener implements OnSuccessListener<Void> {

    @Override
    public final void onSuccess(Void aVoid) {
    }
}
