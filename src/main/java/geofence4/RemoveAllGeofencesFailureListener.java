package geofence4;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Failure callback for the PendingIntent-wide removal issued by removeAllGeofences.
 */
public final class RemoveAllGeofencesFailureListener implements OnFailureListener {

    @Override
    public final void onFailure(Exception e) {
        String message = e.getMessage();
    }
}
