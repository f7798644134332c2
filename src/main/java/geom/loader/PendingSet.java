/*
 * Tracks the tile keys a TileFetchTask is still waiting on; markLoaded removes one key and, when
 * that empties the set, calls the callback's onComplete with missingCount.
 */
package geom.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings("SameReturnValue")
public final class PendingSet {

    public final Set tiles;
    public TileCallback callback;

    public int missingCount;

    /**
     * A key that is not in the set is ignored, so a duplicate or unrelated notice never fires the
     * callback; the callback runs while the set's lock is held.
     */
    public final void markLoaded(String key) {
        final Set tiles = this.tiles;
        String k;
        Iterator<String> itr;
        synchronized (tiles) {
            itr = tiles.iterator();
            while (itr.hasNext()) {
                k = itr.next();
                if (key.equals(k)) {
                    itr.remove();
                    if (tiles.size() == 0) {
                        TileCallback c = callback;
                        if (c != null) {
                            c.onComplete(this.missingCount);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Copies the list into a synchronized HashSet, so duplicate keys collapse into one entry.
     */
    public PendingSet(ArrayList tiles) {
        this.tiles = Collections.synchronizedSet(new HashSet<>());
        this.tiles.addAll(tiles);
    }
}
