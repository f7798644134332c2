/*
 * Shared view of engine services: errors, wake locks and runner pools, implemented by
 * LocationEngine and EngineComponent.
 */
package app.clientstore.engine;

import app.base.PoolRegistry;
import app.sensors2.ErrorDataService;
import app.sensors2.WakeLockDataService;

public interface EngineContext {
    ErrorDataService getErrorDataService();

    WakeLockDataService getWakeLockDataService();

    PoolRegistry getRunners();
}
