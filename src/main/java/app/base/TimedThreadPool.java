/*
 * A DurableThreadPool whose provider is a TimedProvider, which adds delayed binding.
 * executeWithTimeout binds the same way as execute, but with a delay. executeDefault first drains
 * every pending task, so only the new stop task stays scheduled, with a delay of 60000.
 */
package app.base;

import geofence.GeofenceStopTask;

public class TimedThreadPool extends DurableThreadPool {
    public final synchronized void executeDefault(GeofenceStopTask task) {
        // Draining first cancels any earlier scheduled work in this pool, so repeated calls leave
        // just the latest task bound.
        drain();
        executeWithTimeout(task, 60000L);
    }

    public final synchronized void executeWithTimeout(Runnable runnable, long delay) {
        TimedProvider provider = (TimedProvider) this.provider;
        if (provider != null) {
            DurableTask task = obtainTask();
            if (task != null) {
                task.task = runnable;
                task.handle = provider.bindTask(task, delay);
            }
        }
    }

    public TimedThreadPool(String name, TimedProvider provider) {
        super(name, provider);
    }
}
