/*
 * Requests one tile key and skips it if it is already pending. A key with a timestamp is already
 * held, so it only notifies code 1 and may schedule cleanup. Any other key joins the pending keys,
 * and its quadkey prefix is queued once as a DownloadTask.
 */
package geom.loader;

import app.matching.GeomManager;

import java.util.Collection;

@SuppressWarnings("SameReturnValue")
public final class PrefetchTask implements Runnable {

    public final String key;
    public final GeomManager owner;

    public void run() {
        final GeomManager owner = this.owner;
        String key = this.key;
        Collection<String> tiles = owner.pendingKeys;
        if (!tiles.contains(key)) {
            if (owner.timestamps.containsKey(key)) {
                owner.notifyListeners(1, key);
                // clean up at most once a day
                if (System.currentTimeMillis() - owner.getLastCleanupTime() >= 86400000L) {
                    owner.evictExecutor.execute(owner.cleanupTask);
                }
            } else {
                tiles.add(key);
                owner.notifyListeners(3, key);
                // Tiles with the same first quadkeyPrefixLength characters share one archive; with
                // length 3, keys 0123 and 0120 both map to 012, so that archive is fetched once.
                key = key.substring(0, owner.quadkeyPrefixLength);
                tiles = owner.inFlightKeys;
                if (!tiles.contains(key)) {
                    tiles.add(key);
                    owner.evictExecutor.execute(new DownloadTask(owner, key));
                }
            }
        }
    }

    public PrefetchTask(GeomManager owner, String key) {
        this.owner = owner;
        this.key = key;
    }
}
