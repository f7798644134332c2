/*
 * Failure callback for the transition-update request made in start; it reads the exception's
 * message.
 */
package geofence4;

import com.google.android.gms.tasks.OnFailureListener;

public final class RequestActivityTransitionsFailureListener implements OnFailureListener {

    @Override
    public final void onFailure(Exception e) {
        String message = e.getMessage();
    }
}
