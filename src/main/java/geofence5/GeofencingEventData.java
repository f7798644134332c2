/*
 * Serializable holder for one geofence event: the geofence IDs that fired, the location that fired
 * them, and separate ingress and egress flags, all printed by toString.
 */
package geofence5;

import app.location3.LocationData;

import java.io.Serializable;
import java.util.List;

public final class GeofencingEventData implements Serializable {
    public boolean egress, ingress;
    public List triggeringGeofenceIds;
    public LocationData triggeringLocation;

    @Override
    public final String toString() {
        return "ModelGeofencingEventData{" +
                "triggeringGeofenceIds=" + triggeringGeofenceIds +
                ", triggeringLocation=" + triggeringLocation +
                ", ingress=" + ingress +
                ", egress=" + egress +
                '}';
    }
}
