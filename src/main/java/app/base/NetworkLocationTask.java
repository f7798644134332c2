/*
 * Pool slot used by OrbitDetectPool that delivers a location fix as well as running. onLocation
 * claims the task the same way DurableTask.run does, by removing its pendingTasks entry. It then
 * passes the fix to the wrapped Runnable and recycles itself. If the entry is already gone because
 * the task was drained or already ran, the call is ignored.
 */
package app.base;

import app.location3.LocationData;
import app.log.ErrorLogger;

import java.util.concurrent.ConcurrentHashMap;

public final class NetworkLocationTask extends DurableTask implements LocationRunnable {
    @Override
    public final void onLocation(LocationData location) {
        DurableThreadPool pool = this.pool;
        // The wrapped Runnable must be a LocationRunnable. This cast runs outside the try, so a
        // ClassCastException here reaches the caller instead of being logged.
        LocationRunnable task = (LocationRunnable) this.task;
        if (pool != null && task != null) {
            try {
                ConcurrentHashMap pendingTasks = pool.pendingTasks;
                if (pendingTasks != null && pendingTasks.remove(Integer.valueOf(hashCode())) != null) {
                    try {
                        task.onLocation(location);
                    } finally {
                        // The task is recycled even if the wrapped onLocation throws, and the
                        // exception is then logged by the catch below.
                        pool.recycleTask(this);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logError("NetworkLocationDurableThreadPoolRunnable", e);
            }
        }
    }

    public NetworkLocationTask(DurableThreadPool pool) {
        super(pool);
    }
}
