/*
 * Meets the CallbackRegistry contract with empty start and stop methods and subscribes to no
 * transition updates.
 */
package geofence4;

import geofence2.CallbackRegistry;

import java.util.Map;

public final class NoOpActivityTransitionProvider extends CallbackRegistry {

    @Override
    public final void start(Map options) {
    }

    @Override
    public final void stop(Map options) {
    }

}
