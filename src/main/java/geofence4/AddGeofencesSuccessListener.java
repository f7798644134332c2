/*
 * Success counterpart of the batch add from onGeofencesLoaded; builds the comma-joined prefixed
 * request ids of the same list the failure listener receives.
 */
package geofence4;

import com.google.android.gms.tasks.OnSuccessListener;

import app.geofence.model.GeofenceData;
import keys.PrefixKeys;

import java.util.ArrayList;
import java.util.List;

public final class AddGeofencesSuccessListener implements OnSuccessListener<Void> {

    public final List geofences;

    @Override
    public final void onSuccess(Void aVoid) {
        StringBuilder sb = new StringBuilder();
        // Every element must be a GeofenceData, or the cast in the loop throws.
        for (GeofenceData geofence : (List<GeofenceData>) geofences) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(PrefixKeys.withPrefix(geofence.id));
        }
    }


    public AddGeofencesSuccessListener(ArrayList geofences) {
        this.geofences = geofences;
    }
}
