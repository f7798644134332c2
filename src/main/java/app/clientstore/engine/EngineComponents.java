/*
 * Mutable holder that collects the services and factories a LocationEngine needs before the engine
 * is built. Callers assign the public fields directly. Each getter hands its value back, but
 * throws NullPointerException with the field name as the message when that field was never set.
 * LocationEngine's constructor calls every getter, so one unset field stops the engine from being
 * built.
 */
package app.clientstore.engine;

import app.base.ProviderSource;
import app.sensors2.AccelDataService;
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

public final class EngineComponents {

    /**
     * Only checked for presence: LocationEngine calls its getter but keeps no reference to it.
     */
    public AccelDataService accelDataService;
    public BatteryService batteryDataService;
    public ErrorDataService errorDataService;
    public EngineLocationService foregroundServiceDataService;
    public LocationDataService locationDataService;
    public EngineProperties locationEngineProperties;
    public PreferenceStore locationEngineSimpleDataStore;
    /**
     * Required, but the engine does not store it; it only calls initialize on it during
     * construction.
     */
    public LocationProviderService locationGroundTruthDataService;
    public NetworkLocationDataService networkLocationDataService;
    public ProviderLocationService passiveLocationDataService;
    /**
     * The getter and its exception message use the field name.
     */
    public BaseProximityDataService proximityDataService;
    public BaseSensorDataService sensorDataService;
    public SignificantMotionDataService significantMotionDataService;
    /**
     * The three runner factories are passed to the PoolRegistry the engine creates, in this order:
     * plain, scheduled, then network location.
     */
    public ProviderSource runnerServiceFactory;
    public ProviderSource scheduledRunnerServiceFactory;
    public ProviderSource networkLocationRunnerServiceFactory;
    public WakeLockDataService wakeLockDataService;
    public WifiScanDataService wifiScanDataService;

    /**
     * Stays false unless a caller sets it. The engine copies it once and does not read it again.
     */
    public boolean enabled;

    /**
     * Each getter reads the field once into a local. The null check and the return therefore see
     * the same value, even if another thread reassigns the field between them.
     */
    public final AccelDataService getAccelDataService() {
        AccelDataService result = this.accelDataService;
        if (result == null) {
            throw new NullPointerException("accelDataService");
        } else {
            return result;
        }
    }

    /**
     * The engine stores this service, and each EngineListener copies it from the engine to start
     * and stop it.
     */
    public final BatteryService getBatteryDataService() {
        BatteryService result = this.batteryDataService;
        if (result == null) {
            throw new NullPointerException("batteryDataService");
        } else {
            return result;
        }
    }

    /**
     * The only accessor that never throws, because a primitive field has no unset state.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * The engine exposes this through EngineContext. EngineListener registers in its listeners
     * queue to start and stop it.
     */
    public final ErrorDataService getErrorDataService() {
        ErrorDataService result = this.errorDataService;
        if (result == null) {
            throw new NullPointerException("errorDataService");
        } else {
            return result;
        }
    }

    public final EngineLocationService getForegroundServiceDataService() {
        EngineLocationService result = this.foregroundServiceDataService;
        if (result == null) {
            throw new NullPointerException("foregroundServiceDataService");
        } else {
            return result;
        }
    }

    public final LocationDataService getLocationDataService() {
        LocationDataService result = this.locationDataService;
        if (result == null) {
            throw new NullPointerException("locationDataService");
        } else {
            return result;
        }
    }

    public final EngineProperties getLocationEngineProperties() {
        EngineProperties result = this.locationEngineProperties;
        if (result == null) {
            throw new NullPointerException("locationEngineProperties");
        } else {
            return result;
        }
    }

    public final PreferenceStore getLocationEngineSimpleDataStore() {
        PreferenceStore result = this.locationEngineSimpleDataStore;
        if (result == null) {
            throw new NullPointerException("locationEngineSimpleDataStore");
        } else {
            return result;
        }
    }

    /**
     * A throw here comes before any initialize call, because the engine fetches every field before
     * it initializes any service.
     */
    public final LocationProviderService getLocationGroundTruthDataService() {
        LocationProviderService result = this.locationGroundTruthDataService;
        if (result == null) {
            throw new NullPointerException("locationGroundTruthDataService");
        } else {
            return result;
        }
    }

    public final NetworkLocationDataService getNetworkLocationDataService() {
        NetworkLocationDataService result = this.networkLocationDataService;
        if (result == null) {
            throw new NullPointerException("networkLocationDataService");
        } else {
            return result;
        }
    }

    /**
     * Third argument of the PoolRegistry constructor, after the plain and scheduled factories.
     */
    public final ProviderSource getNetworkLocationRunnerServiceFactory() {
        ProviderSource result = this.networkLocationRunnerServiceFactory;
        if (result == null) {
            throw new NullPointerException("networkLocationRunnerServiceFactory");
        } else {
            return result;
        }
    }

    public final ProviderLocationService getPassiveLocationDataService() {
        ProviderLocationService result = this.passiveLocationDataService;
        if (result == null) {
            throw new NullPointerException("passiveLocationDataService");
        } else {
            return result;
        }
    }

    public final BaseProximityDataService getProximityDataService() {
        BaseProximityDataService result = this.proximityDataService;
        if (result == null) {
            throw new NullPointerException("proximityDataService");
        } else {
            return result;
        }
    }

    /**
     * First argument of the PoolRegistry constructor.
     */
    public final ProviderSource getRunnerServiceFactory() {
        ProviderSource result = this.runnerServiceFactory;
        if (result == null) {
            throw new NullPointerException("runnerServiceFactory");
        } else {
            return result;
        }
    }

    /**
     * Second argument of the PoolRegistry constructor.
     */
    public final ProviderSource getScheduledRunnerServiceFactory() {
        ProviderSource result = this.scheduledRunnerServiceFactory;
        if (result == null) {
            throw new NullPointerException("scheduledRunnerServiceFactory");
        } else {
            return result;
        }
    }

    public final BaseSensorDataService getSensorDataService() {
        BaseSensorDataService result = this.sensorDataService;
        if (result == null) {
            throw new NullPointerException("sensorDataService");
        } else {
            return result;
        }
    }

    /**
     * The engine later calls init on this service, not initialize.
     */
    public final SignificantMotionDataService getSignificantMotionDataService() {
        SignificantMotionDataService result = this.significantMotionDataService;
        if (result == null) {
            throw new NullPointerException("significantMotionDataService");
        } else {
            return result;
        }
    }

    /**
     * Exposed both by the engine and by every EngineComponent through EngineContext.
     */
    public final WakeLockDataService getWakeLockDataService() {
        WakeLockDataService result = this.wakeLockDataService;
        if (result == null) {
            throw new NullPointerException("wakeLockDataService");
        } else {
            return result;
        }
    }

    public final WifiScanDataService getWifiScanDataService() {
        WifiScanDataService result = this.wifiScanDataService;
        if (result == null) {
            throw new NullPointerException("wifiScanDataService");
        } else {
            return result;
        }
    }
}
