/*
 * Gathers the services a GeomContext needs through chained setters, then build hands the builder
 * itself to the GeomContext constructor, which reads each service back through the checking
 * getters. The setters take concrete classes while the fields and getters use the matching-package
 * service types, and GeomContext later casts each service back to its concrete class. The fields
 * are public and mutable, so assigning one directly bypasses the setter's parameter type.
 */
package app.matching;

import app.base.ProviderSource;
import app.clientstore.engine.LocationEngine;
import app.location2.DefaultGeomCacheService;
import app.location2.ExternalStorageService;
import app.location2.GeomDatabase;
import app.location2.RouteCacheService;
import routing.PathRouter;

/**
 * Collects the services for GeomContext. Every getter except getPoolSource throws
 * NullPointerException naming the unset field. A missing dependency therefore fails inside the
 * GeomContext constructor.
 */
public final class GeomBuilder {

    /**
     * Fixed at construction; a null passed here is accepted by the constructor and only fails when
     * getBaseContext is first called.
     */
    public final LocationEngine baseContext;
    public GeomCacheService geomCacheService;
    public GeomDatabaseService geomDatabaseService;
    public GeomStorageService geomStorageService;
    public LocationTrackerService locationEngineTrackerService;
    public PathRouter roadDataService;
    public RouteCacheService routeCacheService;
    public ProviderSource poolSource;

    public GeomBuilder(LocationEngine baseContext) {
        this.baseContext = baseContext;
    }

    /**
     * Each call makes a new GeomContext from the current field values, so calling it twice calls
     * addFirstProvider again with the same pool source and builds a second GeomManager.
     */
    public GeomContext build() {
        return new GeomContext(this);
    }

    /**
     * Returns this so the setters can be chained; a DefaultGeomCacheService is an ExpiringCache,
     * which is the type GeomContext casts the cache to.
     */
    public GeomBuilder setGeomCacheService(DefaultGeomCacheService geomCacheService) {
        this.geomCacheService = geomCacheService;
        return this;
    }

    /**
     * Stored as GeomDatabaseService, but GeomManager and GeomContext both cast it back to
     * GeomDatabase to reach its database and file fields.
     */
    public GeomBuilder setGeomDatabaseService(GeomDatabase geomDatabaseService) {
        this.geomDatabaseService = geomDatabaseService;
        return this;
    }

    /**
     * GeomManager casts this to TileStore and GeomContext casts it to ExternalStorageService, so
     * the object must be both.
     */
    public GeomBuilder setGeomStorageService(ExternalStorageService geomStorageService) {
        this.geomStorageService = geomStorageService;
        return this;
    }

    public GeomBuilder setLocationEngineTrackerService(LocationTrackerService locationEngineTrackerService) {
        this.locationEngineTrackerService = locationEngineTrackerService;
        return this;
    }

    public GeomBuilder setRoadDataService(PathRouter roadDataService) {
        this.roadDataService = roadDataService;
        return this;
    }

    public GeomBuilder setRouteCacheService(RouteCacheService routeCacheService) {
        this.routeCacheService = routeCacheService;
        return this;
    }

    /**
     * Optional; leaving it unset is the one case where build succeeds with a null field.
     */
    public GeomBuilder setPoolSource(ProviderSource poolSource) {
        this.poolSource = poolSource;
        return this;
    }

    public LocationEngine getBaseContext() {
        if (baseContext == null) {
            throw new NullPointerException("baseContext");
        }
        return baseContext;
    }

    public GeomCacheService getGeomCacheService() {
        if (geomCacheService == null) {
            throw new NullPointerException("geomCacheService");
        }
        return geomCacheService;
    }

    public GeomDatabaseService getGeomDatabaseService() {
        if (geomDatabaseService == null) {
            throw new NullPointerException("geomDatabaseService");
        }
        return geomDatabaseService;
    }

    public GeomStorageService getGeomStorageService() {
        if (geomStorageService == null) {
            throw new NullPointerException("geomStorageService");
        }
        return geomStorageService;
    }

    public LocationTrackerService getLocationEngineTrackerService() {
        if (locationEngineTrackerService == null) {
            throw new NullPointerException("locationEngineTrackerService");
        }
        return locationEngineTrackerService;
    }

    public PathRouter getRoadDataService() {
        if (roadDataService == null) {
            throw new NullPointerException("roadDataService");
        }
        return roadDataService;
    }

    public RouteCacheService getRouteCacheService() {
        if (routeCacheService == null) {
            throw new NullPointerException("routeCacheService");
        }
        return routeCacheService;
    }

    /**
     * Optional pool source. This getter may return null, and GeomContext skips registration when it
     * does.
     */
    public ProviderSource getPoolSource() {
        return poolSource;
    }
}
