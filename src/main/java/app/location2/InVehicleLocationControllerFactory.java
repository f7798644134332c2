/*
 * Assembles the engine's geometry services once, then hands out in-vehicle location controllers.
 * The constructor builds one configuration with GeomBuilder and passes it to the parent factory.
 * create then wraps each given component in a new GeomContextFactory and pairs it with the service
 * and the listener.
 */
package app.location2;

import android.content.Context;

import com.draradex.locationengine.apklib.LocationEngineService;

import app.clientstore.ClientRegistry;
import app.clientstore.ClientRegistryFactory;
import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.EngineListener;
import app.clientstore.engine.LocationEngine;
import app.matching.GeomBuilder;
import app.matching.GeomContext;
import app.matching.GeomContextFactory;
import app.matching.LocationTrackerService;
import routing.PathRouter;
import service.threads.ThreadPoolFactory;

/**
 * Builds the engine services and creates the in-vehicle location controller.
 */
public final class InVehicleLocationControllerFactory extends ClientRegistryFactory
{
   @Override
   public final ClientRegistry create(EngineComponent component, LocationEngineService service, EngineListener store)
   {
      GeomContext c = (GeomContext) component;
      GeomContextFactory f = new GeomContextFactory(c);

      return new InVehicleLocationController(c, f, service, store);
   }

   /**
    * Constructor. Configure internal services.
    *
    * @param engine The engine.
    */
   public InVehicleLocationControllerFactory(LocationEngine engine, Context context)
   {
      // Storage gets the Android context for its external-storage checks. The route cache is an
      // ExpiringCache that keeps at most 2500 entries and schedules a purge once more than 24000
      // ms have passed since the last one.
      super(new GeomBuilder(engine).setGeomCacheService(new DefaultGeomCacheService())
       .setGeomDatabaseService(GeomDatabase.getInstance(context))
       .setGeomStorageService(new ExternalStorageService(context))
       .setLocationEngineTrackerService(new LocationTrackerService())
       .setRoadDataService(new PathRouter())
       .setRouteCacheService(new RouteCacheService())
       .setPoolSource(new ThreadPoolFactory(context)).build());
   }
}
