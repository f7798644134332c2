/*
 * Forwards GeofenceManager add, update and remove events to a GeofenceDataService by posting the
 * matching message code together with the data, so the service handles them through onMessage.
 */
package geofence2;

import app.geofence.model.GeofenceData;
import geofence.GeofenceListener;

public final class EventRelay implements GeofenceListener {
    /**
     * The service's release sets this to null, and every event received after that is dropped by
     * the null checks below.
     */
    public GeofenceDataService owner;

    @Override
    public final void onRemoved(GeofenceData data) {
        GeofenceDataService owner = this.owner;
        if (owner != null) {
            owner.post(GeofenceDataService.MESSAGE_REMOVED, data);
        }
    }

    @Override
    public final void onAdded(GeofenceData data) {
        GeofenceDataService owner = this.owner;
        if (owner != null) {
            owner.post(GeofenceDataService.MESSAGE_ADDED, data);
        }
    }

    @Override
    public final void onUpdated(GeofenceData data) {
        GeofenceDataService owner = this.owner;
        if (owner != null) {
            owner.post(GeofenceDataService.MESSAGE_UPDATED, data);
        }
    }

    public EventRelay(GeofenceDataService owner) {
        super();
        this.owner = owner;
    }
}
