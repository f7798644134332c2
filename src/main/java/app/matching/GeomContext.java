/*
 * Wires the builder's services into one engine component. The constructor reads every required
 * service first, so a missing one throws before anything is registered. It then builds a
 * GeomManager over the storage, database and cache services and registers the optional pool
 * source. Finally it passes itself to each service's configure, initialize, attach or applyConfig
 * hook, so the services can reach one another through this context.
 */
package app.matching;

import app.base.PoolRegistry;
import app.base.ProviderSource;
import app.clientstore.engine.EngineComponent;
import app.location2.ExpiringCache;
import app.location2.ExternalStorageService;
import app.location2.GeomDatabase;
import app.location2.RouteCacheService;
import routing.PathRouter;

public final class GeomContext extends EngineComponent
{
    public final GeomCacheService geomCacheService;
    public final GeomManager geomManager;
    public final LocationTrackerService locationEngineTrackerService;
    public final PathRouter roadDataService;
    public final RouteCacheService routeCacheService;

    public GeomContext(GeomBuilder builder) {
        super(builder.getBaseContext());

        GeomStorageService geomStorageService = builder.getGeomStorageService();
        GeomDatabaseService geomDatabaseService = builder.getGeomDatabaseService();
        geomCacheService = builder.getGeomCacheService();

        // GeomManager reads the quadtile table in its own constructor, and that read happens here,
        // before the database service's configure call below.
        geomManager = new GeomManager(geomStorageService, geomDatabaseService, geomCacheService);

        locationEngineTrackerService = builder.getLocationEngineTrackerService();
        roadDataService = builder.getRoadDataService();
        routeCacheService = builder.getRouteCacheService();

        PoolRegistry runners = builder.getBaseContext().getRunners();

        ProviderSource poolSource = builder.getPoolSource();
        if (poolSource != null) {
            // Added first, so this pool source takes precedence over providers registered earlier.
            runners.addFirstProvider(poolSource);
        }

        ((ExternalStorageService) geomStorageService).configure(this);
        ((GeomDatabase) geomDatabaseService).configure(this);
        ((ExpiringCache) geomCacheService).initialize(this);

        // The casts above rely on the concrete types that GeomBuilder's setters require; these
        // three services are used through their declared types instead.
        locationEngineTrackerService.attach(this);
        roadDataService.applyConfig(this);
        routeCacheService.initialize(this);
    }

            public final LocationTrackerService getLocationEngineTrackerService() {
                return locationEngineTrackerService;
            }

            public final PathRouter getRoadDataService() {
                return roadDataService;
            }
}
