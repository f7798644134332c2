/*
 * Assembles one geofence context from a location engine session and Android Context, and creates
 * GeofenceController instances bound to that context. The context holds a new data service, the
 * store from GeofenceStore.getInstance, event and transition providers chosen by platform flags,
 * and a default engine geofence service. create casts the engine component it receives to
 * GeofenceContext and wraps it in a new controller and presenter factory.
 */
package app.geofence2;

import android.content.Context;

import app.clientstore.ClientRegistry;
import app.clientstore.ClientRegistryFactory;
import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.EngineListener;
import app.clientstore.engine.LocationEngine;
import geofence.GeofenceBuilder;
import geofence.GeofenceContext;
import geofence.GeofencePresenterFactory;
import geofence2.GeofenceDataService;
import geofence4.ActivityTransitionProvider;
import geofence4.GoogleGeofenceProvider;
import geofence4.NoOpActivityTransitionProvider;
import geofence4.NoOpGeofenceProvider;

import com.draradex.locationengine.apklib.LocationEngineService;

public final class GeofenceControllerFactory extends ClientRegistryFactory {

    /**
     * isPlayServices picks the geofence event provider that the controller later keeps as
     * geofenceEventService; isAndroidOreo picks the activity transition provider, and false gives
     * a no-op provider in either case.
     */
    public GeofenceControllerFactory(final LocationEngine session, final Context context, final boolean isPlayServices, final boolean isAndroidOreo) {
        super(new GeofenceBuilder(session).setGeofenceDataService(new GeofenceDataService())
                                          .setGeofenceManager(GeofenceStore.getInstance(context))
                                          .setGeofenceEventDataService(isPlayServices ? new GoogleGeofenceProvider(context) : new NoOpGeofenceProvider())
                                          .setGeofenceTransitionEventDataService(isAndroidOreo ? new ActivityTransitionProvider(context) : new NoOpActivityTransitionProvider())
                                          .setLocationEngineGeofenceService(new DefaultLocationEngineGeofenceService()).build());

    }

    /**
     * Each call builds a new controller and presenter factory; a session that is not a
     * GeofenceContext throws ClassCastException.
     */
    @Override
    public final ClientRegistry create(final EngineComponent session, final LocationEngineService hostService, final EngineListener hostListener) {
        final GeofenceContext geofenceSession = (GeofenceContext)session;
        return new GeofenceController(geofenceSession, new GeofencePresenterFactory(geofenceSession), hostService, hostListener);
    }
}
