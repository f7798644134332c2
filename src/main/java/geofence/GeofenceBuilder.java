/*
 * Collects a location engine and five geofence services, then hands itself to a GeofenceContext,
 * which reads every value back through the getters. Each setter stores its argument and returns
 * the same builder, so calls chain in any order and a later call replaces an earlier one. Each
 * getter throws a NullPointerException naming its field when that value is null, so build fails
 * unless all five setters were first called with non-null values.
 */
package geofence;

import geofence2.CallbackRegistry;
import geofence2.GeofenceDataService;
import geofence2.GeofenceServiceBase;
import app.clientstore.engine.LocationEngine;
import app.geofence2.GeofenceStore;
import app.geofence2.DefaultLocationEngineGeofenceService;
import org.jetbrains.annotations.NotNull;

public final class GeofenceBuilder {
    /**
     * Fixed at construction; the only value not supplied through a chained setter.
     */
    public final LocationEngine baseContext;
    public GeofenceDataService geofenceDataService;
    public GeofenceServiceBase geofenceEventDataService;
    public GeofenceManager geofenceManager;
    public CallbackRegistry geofenceTransitionEventDataService;
    public LocationEngineGeofenceService locationEngineGeofenceService;

    /**
     * Returns the engine given to the constructor, or throws a NullPointerException with the
     * message "baseContext" if that was null.
     */
    public final LocationEngine getBaseContext() {
        LocationEngine context = this.baseContext;
        if (this.baseContext == null) {
            throw new NullPointerException("baseContext");
        } else {
            return context;
        }
    }

    /**
     * Stores the service and returns this builder for chaining; nothing is checked until build
     * reads it back.
     */
    @NotNull
    public final GeofenceBuilder setGeofenceDataService(
            @NotNull GeofenceDataService geofenceDataService) {

        this.geofenceDataService = geofenceDataService;
        return this;
    }

    @NotNull
    public final GeofenceDataService getGeofenceDataService() {
        // The field's name becomes the exception message, so a missing setter call surfaces during
        // build as an exception naming that field.
        GeofenceDataService service = this.geofenceDataService;
        if (this.geofenceDataService == null) {
            throw new NullPointerException("geofenceDataService");
        } else {
            return service;
        }
    }

    @NotNull
    public final GeofenceBuilder setGeofenceEventDataService(
            @NotNull GeofenceServiceBase geofenceEventDataService) {

        this.geofenceEventDataService = geofenceEventDataService;
        return this;
    }

    @NotNull
    public final GeofenceServiceBase getGeofenceEventDataService() {
        GeofenceServiceBase service = this.geofenceEventDataService;
        if (this.geofenceEventDataService == null) {
            throw new NullPointerException("geofenceEventDataService");
        } else {
            return service;
        }
    }

    /**
     * Only the GeofenceStore subtype can be set here, although the field and getter use
     * GeofenceManager.
     */
    @NotNull
    public final GeofenceBuilder setGeofenceManager(@NotNull GeofenceStore geofenceManager) {

        this.geofenceManager = geofenceManager;
        return this;
    }

    @NotNull
    public final GeofenceManager getGeofenceManager() {
        // Returns the GeofenceStore stored by the setter, typed as its GeofenceManager base.
        GeofenceManager manager = this.geofenceManager;
        if (this.geofenceManager == null) {
            throw new NullPointerException("geofenceManager");
        } else {
            return manager;
        }
    }

    @NotNull
    public final GeofenceBuilder setGeofenceTransitionEventDataService(
            @NotNull CallbackRegistry geofenceTransitionEventDataService) {

        this.geofenceTransitionEventDataService = geofenceTransitionEventDataService;
        return this;
    }

    @NotNull
    public final CallbackRegistry getGeofenceTransitionEventDataService() {
        CallbackRegistry service = this.geofenceTransitionEventDataService;
        if (this.geofenceTransitionEventDataService == null) {
            throw new NullPointerException("geofenceTransitionEventDataService");
        } else {
            return service;
        }
    }

    /**
     * Only the DefaultLocationEngineGeofenceService subtype can be set here, although the field
     * and getter use LocationEngineGeofenceService.
     */
    @NotNull
    public final GeofenceBuilder setLocationEngineGeofenceService(
            @NotNull DefaultLocationEngineGeofenceService locationEngineGeofenceService) {

        this.locationEngineGeofenceService = locationEngineGeofenceService;
        return this;
    }

    @NotNull
    public final LocationEngineGeofenceService getLocationEngineGeofenceService() {
        LocationEngineGeofenceService service = this.locationEngineGeofenceService;
        if (this.locationEngineGeofenceService == null) {
            throw new NullPointerException("locationEngineGeofenceService");
        } else {
            return service;
        }
    }

    /**
     * Each call makes a new GeofenceContext from the current values; its constructor calls all six
     * getters, so the first null one throws there, and it also attaches three of the services to
     * the new context.
     */
    @NotNull
    public final GeofenceContext build() {
        return new GeofenceContext(this);
    }

    /**
     * The engine is the only constructor argument; the five service fields start as null.
     */
    public GeofenceBuilder(@NotNull LocationEngine baseContext) {

        this.baseContext = baseContext;
    }
}
