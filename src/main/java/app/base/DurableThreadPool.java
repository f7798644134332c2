/*
 * Tracks work handed to an external PoolProvider, which decides when that work runs. execute takes
 * a task from obtainTask, stores the Runnable and asks the provider to bind it, then keeps the
 * returned handle. When the provider later runs the task, the task removes itself from
 * pendingTasks and comes back through recycleTask. pause refuses new work and drains every pending
 * handle, and if the provider still fires one, its run finds no entry. close drains, discards idle
 * tasks, closes the provider and nulls the fields, which turns obtainTask and execute off for
 * good.
 */
package app.base;

import app.clientstore.engine.ResourceHolder;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * State gates new work: 0 accepts tasks, and 1, set by pause, makes obtainTask return null.
 * Pending tasks are keyed by hash code in pendingTasks, and finished ones wait in idleTasks for
 * reuse.
 */
public class DurableThreadPool implements ResourceHolder {
    public AtomicInteger state = new AtomicInteger(0);
    public ConcurrentHashMap pendingTasks = new ConcurrentHashMap<>();
    public ConcurrentLinkedQueue idleTasks = new ConcurrentLinkedQueue<>();
    /**
     * This also marks the pool as live. close sets it to null, and PoolRegistry treats a pool
     * whose name is null as closed and replaces it.
     */
    public String name;
    public PoolProvider provider;

    @Override
    public final void close() {
        name = null;
        // Nulling state first makes obtainTask, pause and resume refuse work while the rest is
        // taken apart.
        state = null;
        ConcurrentHashMap pendingTasks = this.pendingTasks;
        if (pendingTasks != null) {
            Collection tasks = pendingTasks.values();
            // drain locks the same map object, so the two never walk the pending tasks at the same
            // time. ConcurrentHashMap's iterator supports remove.
            synchronized (pendingTasks) {
                Iterator iterator = tasks.iterator();
                while (iterator.hasNext()) {
                    DurableTask task = (DurableTask) iterator.next();
                    Object handle = task.handle;
                    if (handle != null) {
                        PoolProvider provider = this.provider;
                        if (provider != null) {
                            provider.releaseHandle(handle);
                        }
                    }
                    task.close();
                    iterator.remove();
                }
            }
            this.pendingTasks = null;
        }

        ConcurrentLinkedQueue idleTasks = this.idleTasks;
        if (idleTasks != null) {
            synchronized (idleTasks) {
                Iterator iterator = idleTasks.iterator();
                while (iterator.hasNext()) {
                    ((DurableTask) iterator.next()).close();
                    iterator.remove();
                }
            }
            this.idleTasks = null;
        }

        // The provider is closed last, after every pending handle has been released through it.
        PoolProvider provider = this.provider;
        if (provider != null) {
            provider.close();
            this.provider = null;
        }
    }

    /**
     * Releases the handle of every pending task and closes the task instead of recycling it, so
     * drained tasks never go back to idleTasks. Without a provider nothing is drained.
     */
    public final void drain() {
        ConcurrentHashMap pendingTasks = this.pendingTasks;
        PoolProvider provider = this.provider;
        if (pendingTasks != null && provider != null) {
            Collection tasks = pendingTasks.values();
            synchronized (pendingTasks) {
                Iterator iterator = tasks.iterator();
                while (iterator.hasNext()) {
                    DurableTask task = (DurableTask) iterator.next();
                    Object handle = task.handle;
                    if (handle != null) {
                        provider.releaseHandle(handle);
                    }
                    task.close();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The returned task is already registered in pendingTasks, and the caller must still set its
     * Runnable and handle.
     */
    public final synchronized DurableTask obtainTask() {
        AtomicInteger state = this.state;
        ConcurrentLinkedQueue idleTasks = this.idleTasks;
        ConcurrentHashMap pendingTasks = this.pendingTasks;
        String name = this.name;
        DurableTask task = null;
        // Any null field means the pool is closed; state 1 means paused. Both refuse new work.
        if (state != null && idleTasks != null && pendingTasks != null && name != null && state.get() == 0) {
            if (idleTasks.peek() != null) {
                DurableTask idle = (DurableTask) idleTasks.remove();
                // An idle task whose pool reference was cleared is not reused
                if (idle.pool != null) {
                    task = idle;
                }
            }
            if (task == null) {
                task = createTask();
            }
            // put boxes the hash code to an Integer, the same key that DurableTask.run and
            // NetworkLocationTask.onLocation remove with Integer.valueOf.
            pendingTasks.put(task.hashCode(), task);
            return task;
        }
        return null;
    }

    /**
     * When the provider is gone or obtainTask refuses, nothing happens, so a post to a paused or
     * closed pool is dropped without notice.
     */
    public final synchronized void execute(Runnable runnable) {
        PoolProvider provider = this.provider;
        if (provider != null) {
            DurableTask task = obtainTask();
            if (task != null) {
                task.task = runnable;
                task.handle = provider.bindTask(task);
            }
        }
    }

    /**
     * Keeps the task's pool reference so obtainTask can reuse it. After close has nulled
     * idleTasks, the task is simply not kept.
     */
    public final void recycleTask(DurableTask task) {
        ConcurrentLinkedQueue idleTasks = this.idleTasks;
        if (idleTasks != null) {
            task.task = null;
            task.handle = null;
            idleTasks.add(task);
        }
    }

    public DurableThreadPool(String name, PoolProvider provider) {
        this.name = name;
        this.provider = provider;
    }

    public DurableTask createTask() {
        return new DurableTask(this);
    }

    /**
     * Only a paused pool, state 1, is reopened. A closed pool has a null state and stays closed.
     */
    public final void resume() {
        AtomicInteger state = this.state;
        if (state != null && state.get() == 1) {
            state.set(0);
        }
    }

    /**
     * Checking for 0 means repeated pauses drain only once. Draining right after setting 1 cancels
     * work bound before the pause, and new work is refused from then on.
     */
    public final void pause() {
        AtomicInteger state = this.state;
        if (state != null && state.get() == 0) {
            state.set(1);
            drain();
        }
    }
}
