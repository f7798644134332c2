/*
 * A timed pool under the fixed name that PoolRegistry.orbitDetectPool looks up. Its tasks are
 * NetworkLocationTask objects, so they accept location callbacks.
 */
package app.base;

public final class OrbitDetectPool extends TimedThreadPool {
    public OrbitDetectPool(PendingIntentProvider provider) {
        super("geofenceOrbitEndDetectThreadPool", provider);
    }

    @Override
    public final DurableTask createTask() {
        return new NetworkLocationTask(this);
    }
}
