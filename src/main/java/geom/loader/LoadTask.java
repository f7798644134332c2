/*
 * Finishes a tile whose archive should now be on disk: releases the request, notifies code 7,
 * opens the archive and passes it to onTileReady, then runs cleanupOldFiles. If no archive comes
 * back, it queues a RemoveTask instead.
 */
package geom.loader;

import app.matching.GeomManager;

@SuppressWarnings("SameReturnValue")
public final class LoadTask implements Runnable {

    public final String key;
    public final GeomManager owner;

    public void run() {
        owner.releaseRequest(key);
        owner.notifyListeners(7, key);
        TileStorage fs = owner.fileService;
        ZipFileReader zip = ((TileStore) fs).loadCached(key);
        if (zip != null) {
            owner.onTileReady(key, zip);
            owner.cleanupOldFiles();
        } else {
            // archive missing or unreadable, report the tile as failed
            owner.evictExecutor.execute(new RemoveTask(owner, key));
        }
    }

    public LoadTask(GeomManager owner, String key) {
        this.owner = owner;
        this.key = key;
    }
}
