/*
 * Base for engine parts that reach the shared services through one LocationEngine. Each getter
 * reads the matching field of the engine passed to the constructor on every call and keeps no copy
 * of its own. All components built on the same engine therefore see the same service objects.
 */
package app.clientstore.engine;

import app.base.PoolRegistry;
import app.sensors2.BaseProximityDataService;
import app.sensors2.BaseSensorDataService;
import app.sensors2.ErrorDataService;
import app.sensors2.LocationDataService;
import app.sensors2.NetworkLocationDataService;
import app.sensors2.ProviderLocationService;
import app.sensors2.SignificantMotionDataService;
import app.sensors2.WakeLockDataService;
import app.sensors2.WifiScanDataService;
import app.clientstore.PreferenceStore;

public abstract class EngineComponent implements EngineContext {

    /**
     * Fixed at construction. The getters dereference it on every call, so a null engine makes each
     * of them throw NullPointerException.
     */
    public final LocationEngine engine;

    @Override
    public final ErrorDataService getErrorDataService() {
        return engine.errorDataService;
    }

    @Override
    public final WakeLockDataService getWakeLockDataService() {
        return engine.wakeLockDataService;
    }

    @Override
    public final PoolRegistry getRunners() {
        return engine.runners;
    }

    /**
     * Reports the flag the engine copied from its EngineComponents when it was built. The flag
     * cannot change afterwards, because both this field and the engine's field are final.
     */
    public final boolean isEnabled() {
        return engine.enabled;
    }

    public final LocationDataService getLocationDataService() {
        return engine.locationDataService;
    }

    public final EngineProperties getLocationEngineProperties() {
        return engine.locationEngineProperties;
    }

    public final PreferenceStore getLocationEngineSimpleDataStore() {
        return engine.locationEngineSimpleDataStore;
    }

    public final NetworkLocationDataService getNetworkLocationDataService() {
        return engine.networkLocationDataService;
    }

    public final ProviderLocationService getPassiveLocationDataService() {
        return engine.passiveLocationDataService;
    }

    public final BaseProximityDataService getProximityDataService() {
        return engine.proximityDataService;
    }

    public final BaseSensorDataService getSensorDataService() {
        return engine.sensorDataService;
    }

    public final SignificantMotionDataService getSignificantMotionDataService() {
        return engine.significantMotionDataService;
    }

    public final WifiScanDataService getWifiScanDataService() {
        return engine.wifiScanDataService;
    }

    public EngineComponent(LocationEngine engine) {
        this.engine = engine;
    }
}
