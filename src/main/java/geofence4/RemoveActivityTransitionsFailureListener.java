/*
 * Failure callback for the removal of transition updates started in stop; it reads the exception's
 * message.
 */
package geofence4;

import com.google.android.gms.tasks.OnFailureListener;

public final class RemoveActivityTransitionsFailureListener implements OnFailureListener {

    @Override
    public final void onFailure(Exception e) {
        String message = e.getMessage();
    }
}
