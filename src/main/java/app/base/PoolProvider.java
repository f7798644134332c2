package app.base;

import app.clientstore.engine.Listener;

/**
 * Schedules tasks. The object bindTask returns is the handle later passed to releaseHandle.
 */
public interface PoolProvider extends Listener {
    Object bindTask(DurableTask task);

    void releaseHandle(Object handle);
}
