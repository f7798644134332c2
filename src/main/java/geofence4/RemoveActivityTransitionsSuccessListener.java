/*
 * Success callback for stop's removal of transition updates; its body is empty.
 */
package geofence4;

import com.google.android.gms.tasks.OnSuccessListener;

public final class RemoveActivityTransitionsSuccessListener implements OnSuccessListener<Void> {

    @Override
    public final void onSuccess(Void aVoid) {
    }
}
