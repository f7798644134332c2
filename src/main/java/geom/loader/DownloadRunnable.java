/*
 * Runs on the store's single-thread executor to fetch one tile archive. It downloads only when an
 * active network is connected or connecting, then queues a LoadTask on the owner's evict executor.
 * With no network or on any exception it queues a RemoveTask instead, so the tile is reported
 * either way when a callback is set. The finally block always takes the key out of the store's
 * in-flight set, so a later request can start a new download.
 */
package geom.loader;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.location2.ExternalStorageService;
import app.log.ErrorLogger;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings({"SameReturnValue"})
public final class DownloadRunnable implements Runnable {
    public final String key;
    public final CacheHolder callback;
    public final TileStore store;
    public final File zip, directory;


    public void run() {
        try {
            try {
                // The store must be an ExternalStorageService; if it is not, the
                // ClassCastException reaches the catch below and the tile is removed.
                ExternalStorageService fs = (ExternalStorageService) store;
                ConnectivityManager cm = fs.connectivityManager;
                NetworkInfo activeNetwork = null;
                if (cm != null && (activeNetwork = cm.getActiveNetworkInfo()) != null && activeNetwork.isConnectedOrConnecting()) {
                    // Passing retry 0 lets download make up to six attempts before it rethrows.
                    this.store.download(directory, zip, key, 0);
                    if (callback != null) {
                        callback.owner.evictExecutor.execute(new LoadTask(callback.owner, key));
                    }
                } else {// no network, report the tile as failed
                    if (callback != null) {
                        callback.owner.evictExecutor.execute(new RemoveTask(callback.owner, key));
                    }
                }
            } catch (Exception exc) {
                ErrorLogger.logError("MulticastStorageService", exc);
                if (callback != null) {
                    callback.owner.evictExecutor.execute(new RemoveTask(callback.owner, key));
                }
            }
        } finally {
            Set<String> inFlight = store.inFlight;
            // The set is locked while it is iterated, because iterating a synchronized set is not
            // itself synchronized; stopping at the first match is enough since a set holds each
            // key once.
            synchronized (inFlight) {
                final Iterator<String> iter = inFlight.iterator();
                String inFlightKey;
                while (iter.hasNext()) {
                    inFlightKey = iter.next();
                    if (key.equals(inFlightKey)) {
                        iter.remove();
                        break;
                    }
                }
            }
        }
    }

    public DownloadRunnable(TileStore store, File directory, File zip, String key, CacheHolder callback) {
        this.store = store;
        this.directory = directory;
        this.zip = zip;
        this.key = key;
        this.callback = callback;
    }
}
