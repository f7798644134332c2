/*
 * Fixed bundle of a location engine and five geofence services, built from a GeofenceBuilder. The
 * constructor copies every value out of the builder, passes the engine to the EngineComponent
 * base, and then attaches the data service, the event data service and the location engine service
 * to the finished context.
 */
package geofence;

import geofence2.CallbackRegistry;
import geofence2.GeofenceDataService;
import geofence2.GeofenceServiceBase;
import app.clientstore.engine.EngineComponent;
import org.jetbrains.annotations.NotNull;

public final class GeofenceContext
        extends EngineComponent {
    @NotNull
    public final GeofenceDataService geofenceDataService;
    @NotNull
    public final GeofenceServiceBase geofenceEventDataService;
    @NotNull
    public final GeofenceManager geofenceManager;
    @NotNull
    public final CallbackRegistry geofenceTransitionEventDataService;
    @NotNull
    public final LocationEngineGeofenceService locationEngineGeofenceService;

    @NotNull
    public final GeofenceDataService getGeofenceDataService() {
        return this.geofenceDataService;
    }

    @NotNull
    public final GeofenceServiceBase getGeofenceEventDataService() {
        return this.geofenceEventDataService;
    }

    @NotNull
    public final GeofenceManager getGeofenceManager() {
        return this.geofenceManager;
    }

    @NotNull
    public final CallbackRegistry getGeofenceTransitionEventDataService() {
        return this.geofenceTransitionEventDataService;
    }

    @NotNull
    public final LocationEngineGeofenceService getLocationEngineGeofenceService() {
        return this.locationEngineGeofenceService;
    }

    /**
     * A null builder value throws here, before the first attach call is made.
     */
    public GeofenceContext(@NotNull GeofenceBuilder builder) {
        super(builder.getBaseContext());
        this.geofenceDataService = builder.getGeofenceDataService();
        this.geofenceEventDataService = builder.getGeofenceEventDataService();
        this.geofenceManager = builder.getGeofenceManager();
        this.geofenceTransitionEventDataService = builder.getGeofenceTransitionEventDataService();
        this.locationEngineGeofenceService = builder.getLocationEngineGeofenceService();
        // The attach calls come after all five fields are assigned, so a service that reads this
        // context's getters while attaching sees every service in place; the manager and the
        // transition registry are not attached here.
        this.geofenceDataService.attach(this);
        this.geofenceEventDataService.onAttach(this);
        this.locationEngineGeofenceService.attach(this);
    }
}
