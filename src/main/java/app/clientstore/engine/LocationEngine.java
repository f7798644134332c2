/*
 * Holds the services gathered in an EngineComponents and wires them together when constructed. The
 * constructor first reads every required value through the throwing getters. It then builds a
 * PoolRegistry from the three runner factories and points the registry back at this engine.
 * Finally it calls initialize or init on six services, passing this engine as their context. Every
 * service field is final; only subscription changes, set by an EngineListener when it is created
 * and cleared when it is released.
 */
package app.clientstore.engine;

import app.base.PoolRegistry;
import app.sensors2.BaseProximityDataService;
import app.sensors2.BaseSensorDataService;
import app.sensors2.ErrorDataService;
import app.sensors2.LocationDataService;
import app.sensors2.LocationProviderService;
import app.sensors2.NetworkLocationDataService;
import app.sensors2.ProviderLocationService;
import app.sensors2.SignificantMotionDataService;
import app.sensors2.WakeLockDataService;
import app.sensors2.WifiScanDataService;
import app.sensors.BatteryService;
import app.sensors.EngineLocationService;
import app.clientstore.PreferenceStore;

public final class LocationEngine implements EngineContext {

    /**
     * The one mutable field. It holds the EngineListener registered last, or null after that
     * listener is released.
     */
    public EngineListener subscription;
    public final BatteryService batteryDataService;
    public final ErrorDataService errorDataService;
    public final EngineLocationService foregroundServiceDataService;
    public final LocationDataService locationDataService;
    public final EngineProperties locationEngineProperties;
    public final PreferenceStore locationEngineSimpleDataStore;
    public final NetworkLocationDataService networkLocationDataService;
    public final ProviderLocationService passiveLocationDataService;
    public final BaseProximityDataService proximityDataService;
    public final BaseSensorDataService sensorDataService;
    public final SignificantMotionDataService significantMotionDataService;
    public final PoolRegistry runners;
    public final WakeLockDataService wakeLockDataService;
    public final WifiScanDataService wifiScanDataService;

    /**
     * Copied once from EngineComponents and never reread.
     */
    public final boolean enabled;

    @Override
    public ErrorDataService getErrorDataService() {
        return errorDataService;
    }

    public final void setSubscription(EngineListener engineListener) {
        subscription = engineListener;
    }

    /**
     * Every getter runs before the first initialize call, so a missing component throws before any
     * service has been handed this engine.
     */
    public LocationEngine(EngineComponents components) {
        enabled = components.isEnabled();
        // throws when no accelerometer service is set
        components.getAccelDataService();
        batteryDataService = components.getBatteryDataService();
        errorDataService = components.getErrorDataService();
        foregroundServiceDataService = components.getForegroundServiceDataService();
        locationDataService = components.getLocationDataService();
        locationEngineProperties = components.getLocationEngineProperties();
        locationEngineSimpleDataStore = components.getLocationEngineSimpleDataStore();
        // Kept only as a local: the ground-truth service is initialized but not stored in a field.
        LocationProviderService locationGroundTruthDataService = components.getLocationGroundTruthDataService();
        networkLocationDataService = components.getNetworkLocationDataService();
        passiveLocationDataService = components.getPassiveLocationDataService();
        proximityDataService = components.getProximityDataService();
        sensorDataService = components.getSensorDataService();
        significantMotionDataService = components.getSignificantMotionDataService();

        PoolRegistry poolRegistry = new PoolRegistry(components.getRunnerServiceFactory(), components.getScheduledRunnerServiceFactory(), components.getNetworkLocationRunnerServiceFactory());

        runners = poolRegistry;
        wakeLockDataService = components.getWakeLockDataService();
        wifiScanDataService = components.getWifiScanDataService();
        // Called after runners is assigned but before wakeLockDataService and wifiScanDataService
        // are.
        poolRegistry.setEnvironment(this);

        locationDataService.initialize(this);
        locationGroundTruthDataService.initialize(this);
        networkLocationDataService.initialize(this);
        passiveLocationDataService.initialize(this);
        // This service's setup method is named init, not initialize.
        significantMotionDataService.init(this);
        wifiScanDataService.initialize(this);
    }

    @Override
    public WakeLockDataService getWakeLockDataService() {
        return wakeLockDataService;
    }

    @Override
    public PoolRegistry getRunners() {
        return runners;
    }

    public BatteryService getBatteryDataService() {
        return batteryDataService;
    }
}
