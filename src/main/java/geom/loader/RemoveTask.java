/*
 * Reports a tile as failed: releases its request, notifies code 5 and passes a null archive to
 * onTileReady.
 */
package geom.loader;

import app.matching.GeomManager;

@SuppressWarnings("SameReturnValue")
public final class RemoveTask implements Runnable {

    public final String key;
    public final GeomManager owner;

    public void run() {
        owner.releaseRequest(key);
        owner.notifyListeners(5, key);
        owner.onTileReady(key, null);
    }

    public RemoveTask(GeomManager owner, String key) {
        this.owner = owner;
        this.key = key;
    }
}
