/*
 * Handles a failed batch add from onGeofencesLoaded by joining the prefixed request ids of every
 * geofence in the batch and reading the exception message.
 */
package geofence4;

import com.google.android.gms.tasks.OnFailureListener;

import app.geofence.model.GeofenceData;
import keys.PrefixKeys;

import java.util.ArrayList;
import java.util.List;

public final class AddGeofencesFailureListener implements OnFailureListener {

    public final List geofences;

    @Override
    public final void onFailure(Exception e) {
        StringBuilder sb = new StringBuilder();
        for (GeofenceData geofence : (List<GeofenceData>) geofences) {
            // A comma goes only between ids, so two geofences give first,second with no leading or
            // trailing comma.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(PrefixKeys.withPrefix(geofence.id));
        }

        String message = e.getMessage();
    }


    public AddGeofencesFailureListener(ArrayList geofences) {
        this.geofences = geofences;
    }
}
