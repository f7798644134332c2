/*
 * Backend that schedules a pool's tasks. bindTask returns a handle that the pool keeps, and
 * releaseHandle gets that handle back when the task is drained or the pool closes.
 */
package app.base;

import app.clientstore.engine.ResourceHolder;

public interface PoolProvider extends ResourceHolder {
    Object bindTask(DurableTask task);

    void releaseHandle(Object handle);
}
