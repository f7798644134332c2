/*
 * Wraps one GeomManager so its cleanupOldFiles call can be passed around as a Runnable; each run
 * makes exactly one call and the task holds no other state.
 */
package geom.loader;

import app.matching.GeomManager;

@SuppressWarnings("SameReturnValue")
public final class CleanupTask implements Runnable {

    public final GeomManager owner;

    /**
     * Runs cleanupOldFiles on whichever executor this task is given to.
     */
    public void run() {
        owner.cleanupOldFiles();
    }

    public CleanupTask(GeomManager owner) {
        this.owner = owner;
    }
}
