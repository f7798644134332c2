/*
 * Success callback for start's transition-update request; its body is empty.
 */
package geofence4;

import com.google.android.gms.tasks.OnSuccessListener;

public final class RequestActivityTransitionsSuccessListener implements OnSuccessListener<Void> {

    @Override
    public final void onSuccess(Void aVoid) {
    }
}
