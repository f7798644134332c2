/*
 * Binds pool tasks as Android PendingIntents. Each task goes to createIntent as a
 * LocationRunnable, with the given delay or 0 when bound without one, and the PendingIntent
 * becomes the task's handle. A task that is not a LocationRunnable makes the cast throw.
 */
package app.base;

import android.app.PendingIntent;

public abstract class PendingIntentProvider implements TimedProvider {
    @Override
    public final Object bindTask(DurableTask task, long delay) {
        return createIntent((LocationRunnable) task, delay);
    }

    @Override
    public final Object bindTask(DurableTask task) {
        return createIntent((LocationRunnable) task, 0L);
    }

    public abstract PendingIntent createIntent(LocationRunnable task, long delay);
}
