package geom.loader;

import app.matching.GeomManager;

import java.io.File;

@SuppressWarnings("SameReturnValue")
public final class DownloadTask implements Runnable {

    public final GeomManager owner;
    public final String key;

    @Override
    public void run() {
        TileStorage fs = owner.fileService;
        ///not present in memory cache, fetch from filesystem
        ZipFileReader zipFile = ((TileStore) fs).loadCached(key);
        if (zipFile != null) {//not present in memory cache but is present in filesystem, load from filesystem
            owner.releaseRequest(key);
            owner.notifyListeners(6, key);
            owner.onTileReady(key, zipFile);
            return;
        }

        /// fetch from internet as archive doesn't exist at primary cache
        CacheHolder cacheCallback = new CacheHolder(owner);
        String key = this.key;

        owner.notifyListeners(8, key);
        TileStore store = (TileStore) owner.fileService;

        //fetch from internet
        File dir = store.getDirectory(), file;
        if (dir != null) {
            file = new File(dir, key + ".zip");
            // loadCached deletes corrupt archives, so a file found here was written after that
            // check and is loaded instead of downloaded again.
            if (file.exists()) {
                cacheCallback.owner.evictExecutor.execute(new LoadTask(cacheCallback.owner, key));
            } else if (!store.inFlight.contains(key)) {
                store.inFlight.add(key);
                store.executor.execute(new DownloadRunnable(store, dir, file, key, cacheCallback));
            }
        } else {// no directory to store the archive in, report the tile as failed
            owner.evictExecutor.execute(new RemoveTask(owner, key));
        }
    }

    public DownloadTask(GeomManager owner, String key) {
        this.owner = owner;
        this.key = key;
    }
}
