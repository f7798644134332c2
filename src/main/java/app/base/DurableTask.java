/*
 * A reusable pool slot that runs its wrapped Runnable at most once for each time it is bound.
 * DurableThreadPool.obtainTask registers it in pendingTasks under its hash code, and execute sets
 * task and handle. run goes ahead only if it can remove that entry, and then it hands itself back
 * through recycleTask. close drops all three references, so a closed task does nothing when run.
 */
package app.base;

import app.clientstore.engine.ResourceHolder;
import app.log.ErrorLogger;

import java.util.concurrent.ConcurrentHashMap;

public class DurableTask implements ResourceHolder, Runnable {
    /**
     * The work to run. recycleTask and close clear it.
     */
    public Runnable task;
    /**
     * What the provider returned from bindTask. It is given back to releaseHandle when the pool
     * drains or closes.
     */
    public Object handle;
    public DurableThreadPool pool;

    @Override
    public final void run() {
        DurableThreadPool pool = this.pool;
        Runnable task = this.task;
        if (pool != null && task != null) {
            try {
                ConcurrentHashMap pendingTasks = pool.pendingTasks;
                // Removing itself from pendingTasks claims the task. A task already drained or run
                // finds no entry and does nothing.
                if (pendingTasks != null && pendingTasks.remove(Integer.valueOf(hashCode())) != null) {
                    try {
                        task.run();
                    } finally {
                        // recycleTask runs even if the task throws, so the slot still returns to
                        // idleTasks before the exception reaches the catch below.
                        pool.recycleTask(this);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logError("DurableThreadPoolRunnable", e);
                return;
            }
        }
    }

    public DurableTask(DurableThreadPool pool) {
        this.pool = pool;
    }

    @Override
    public final void close() {
        pool = null;
        task = null;
        handle = null;
    }
}
