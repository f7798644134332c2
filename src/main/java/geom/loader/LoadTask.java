package geom.loader;

import app.matching.GeomManager;

@SuppressWarnings("SameReturnValue")
public final class LoadTask implements Runnable {

    public final String key;
    public final GeomManager owner;

    /**
     * The request is released and event 7 sent before the archive is read; an unreadable archive
     * goes through RemoveTask instead.
     */
    public void run() {
        String uri = this.key;
        owner.releaseRequest(uri);
        owner.notifyListeners(7, uri);
        TileStorage fs = owner.fileService;
        ZipFileReader zip = ((TileStore) fs).loadCached(uri);
        if (zip != null) {
            owner.onTileReady(key, zip);
            owner.cleanupOldFiles();
        } else {
            // archive missing or unreadable, report the tile as failed
            owner.evictExecutor.execute(new RemoveTask(owner, uri));
        }
    }

    public LoadTask(GeomManager owner, String key) {
        this.owner = owner;
        this.key = key;
    }
}
