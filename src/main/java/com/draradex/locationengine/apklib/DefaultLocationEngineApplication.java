/*
 * Builds the location engine's object graph for a running service. It fills one EngineComponents
 * set with sensor, location, battery, wake lock, storage and runner services, builds the
 * LocationEngine from that set, and then creates three controller factories that share the engine.
 * Next it picks the foreground notification factory named in the engine's properties, initialises
 * the client store singleton, and publishes itself through the static instance field. The
 * heartbeat service reads instance and notificationFactory and returns early while either is null,
 * so instance is assigned as the last step, once every final field holds its value.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;
import android.util.Log;

import activity.ActivityControllerFactory;
import app.clientstore.AssetConfig;
import app.clientstore.ClientStore;
import app.clientstore.DefaultNotificationFactory;
import app.clientstore.NotificationFactory;
import app.clientstore.PreferenceStore;
import app.clientstore.engine.EngineComponents;
import app.clientstore.engine.EngineProperties;
import app.clientstore.engine.LocationEngine;
import app.db.ActivityTransitionUtils;
import app.geofence2.GeofenceControllerFactory;
import app.location.DefaultNetworkLocationRunnerFactory;
import app.location.HandlerRunnerFactory;
import app.location.RunnerServiceFactory;
import app.location2.InVehicleLocationControllerFactory;
import app.sensors.BatteryService;
import app.sensors.EngineLocationService;
import app.sensors.GpsLocationService;
import app.sensors.GroundTruthLocationService;
import app.sensors.MultiSensorService;
import app.sensors.NetworkLocationService;
import app.sensors.PassiveLocationDataService;
import app.sensors.ProximityDataService;
import app.sensors.SensorService;
import app.sensors.SignificantMotionService;
import app.sensors.WakeLockService;
import app.sensors.WifiScanService;
import app.sensors2.ErrorDataService;

import java.util.ArrayList;

/**
 * The Draradex Location Engine application<br>
 */
public class DefaultLocationEngineApplication {

    /**
     * Null until a constructor finishes, because it is assigned last. Any later construction
     * replaces it.
     */
    public static DefaultLocationEngineApplication instance;

    public final LocationEngine engine;

    public final DefaultNotificationFactory notificationFactory;

    /**
     * Raw list that holds the controller factories in a fixed order: activity, then geofence, then
     * in-vehicle.
     */
    public final ArrayList modules;

    /**
     * The location engine service instance<br>
     * <br>
     * 1. create high-scope objects (services, factories)<br>
     * 2. init location engine<br>
     * 3. create controller factories<br>
     * 4. load foreground notification factory ref<br>
     * 5. init singleton client store<br>
     *
     * @param service the location engine service<br>
     */
    public DefaultLocationEngineApplication(LocationEngineService service) {

        Context context = service.getApplicationContext();

        // services and factories

        EngineComponents c = new EngineComponents();

        c.enabled = false;
        c.accelDataService = new SensorService(context);
        c.batteryDataService = new BatteryService(context);
        c.errorDataService = new ErrorDataService();
        c.foregroundServiceDataService = new EngineLocationService();
        c.locationDataService = new GpsLocationService(context);
        // These properties are read back later through engine.locationEngineProperties, not from
        // c, in order to find the notification factory class.
        c.locationEngineProperties = new AssetConfig(context);
        c.locationEngineSimpleDataStore = new PreferenceStore(context);
        c.locationGroundTruthDataService = new GroundTruthLocationService(context);
        c.networkLocationDataService = new NetworkLocationService(context);
        c.passiveLocationDataService = new PassiveLocationDataService(context);
        c.proximityDataService = new ProximityDataService(context);
        c.networkLocationRunnerServiceFactory = new DefaultNetworkLocationRunnerFactory(context);
        c.runnerServiceFactory = new HandlerRunnerFactory(context);
        c.scheduledRunnerServiceFactory = new RunnerServiceFactory(context);
        c.sensorDataService = new MultiSensorService(context);
        c.significantMotionDataService = new SignificantMotionService(context);
        c.wakeLockDataService = new WakeLockService(context);
        c.wifiScanDataService = new WifiScanService(context);

        // The engine takes the complete component set, so every field of c is assigned before this
        // call.
        LocationEngine engine = new LocationEngine(c);

        // controllers

        ArrayList controllers = new ArrayList(3);

        controllers.add(new ActivityControllerFactory(engine, context));
        // Both availability flags are evaluated once, here, and passed by value, so this
        // constructor never re-checks them.
        controllers.add(new GeofenceControllerFactory(engine, context, ActivityTransitionUtils.isLocationServicesAvailable(context), ActivityTransitionUtils.isActivityRecognitionAvailable(context)));
        controllers.add(new InVehicleLocationControllerFactory(engine, context));

        this.modules = controllers;

        // ready!

        this.engine = engine;

        // notification consumer/factory ref

        NotificationFactory userFactory;

        EngineProperties p = engine.locationEngineProperties;

        if (p != null) {

            // A missing property, or a value that is empty or only whitespace, leaves userFactory
            // null without a class lookup. For example, "  " trims to length 0.
            String className = p.getString("notification_factory_class");

            if (className != null && className.trim().length() > 0) {

                try {

                    // The named class needs a no-argument constructor that can be reached, and it
                    // must implement NotificationFactory. A wrong type fails at the cast and is
                    // caught below like any other failure.
                    userFactory = (NotificationFactory) Class.forName(className).newInstance();

                } catch (Exception e) {

                    // Any failure, such as an unknown class, a failed instantiation or a failed
                    // cast, is logged as a warning and falls back to null rather than stopping
                    // construction.
                    userFactory = null;

                    Log.w("LocationEngineApplication", "Initialization error: cannot instantiate " + className, e);
                }

            } else {

                userFactory = null;
            }

        } else {

            userFactory = null;
        }

        // The wrapper is always created, even when userFactory is null.
        notificationFactory = new DefaultNotificationFactory(userFactory);

        // singletons

        ClientStore.getInstance(context);

        instance = this;
    }
}
