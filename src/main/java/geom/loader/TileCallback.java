/*
 * Runs when a PendingSet empties. It first unregisters that set from the owner's listeners by
 * identity, then prefetches the neighbouring tiles it was given.
 */
package geom.loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("SameReturnValue")
public final class TileCallback {

    public final void onComplete(int missing) {
        Collection listeners = task.owner.listeners;
        PendingSet ps = this.pending;
        synchronized (listeners) {
            Iterator itr = listeners.iterator();
            Object l;
            while (itr.hasNext()) {
                l = itr.next();
                if (l == ps) {
                    itr.remove();
                    break;
                }
            }
        }
        // Neighbours are requested here only when missingCount is zero; TileFetchTask leaves it at
        // its default of 0.
        if (missing == 0) {
            task.owner.prefetchTiles(this.tiles);
        }
    }

    public final PendingSet pending;
    public final List tiles;
    public final TileFetchTask task;

    public TileCallback(TileFetchTask task, PendingSet pendingTiles, ArrayList visibleTiles) {
        this.tiles = visibleTiles;
        this.pending = pendingTiles;
        this.task = task;
    }
}
