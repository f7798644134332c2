/*
 * Turns a bounding box into tile requests at the owner's zoom level. It stores the box center on
 * the owner and builds the 3x3 block of keys around the center tile. It then walks every tile in
 * the box range, takes each one out of that block, and collects the ones without a timestamp as
 * pending. Pending tiles are prefetched first, with a PendingSet registered so TileCallback
 * prefetches the leftover neighbours once they all load; if nothing is pending, the leftovers are
 * prefetched at once.
 */
package geom.loader;

import app.geo.BoundingBox;
import app.geo.LatLng;
import app.geo.Tile3D;
import app.geo.TileMath;
import app.matching.GeomManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@SuppressWarnings({"SameReturnValue"})
public final class TileFetchTask implements Runnable {

    public final BoundingBox bounds;
    public final GeomManager owner;

    public void run() {
        BoundingBox largeTileBounds = bounds;
        GeomManager owner = this.owner;
        LatLng center = largeTileBounds.center(owner.zoomLevel);
        owner.lat2 = center.latitude;
        owner.lon2 = center.longitude;
        Tile3D tile = TileMath.latLngToTile(owner.lat2, owner.lon2, owner.zoomLevel, null);
        int centerX = tile.tileX;
        int centerY = tile.tileY;
        int zoom = tile.zoom;
        String centerKey, key;
        ArrayList<String> visibleTiles = new ArrayList<>(9);
        // The center key goes first and the loop skips it, giving 9 distinct keys; center (10,20)
        // yields x 9..11 by y 19..21.
        centerKey = TileMath.tileToQuadKey(centerX, centerY, zoom);
        visibleTiles.add(centerKey);
        for (int i = centerX - 1; i <= centerX + 1; i++) {
            for (int j = centerY - 1; j <= centerY + 1; j++) {
                key = TileMath.tileToQuadKey(i, j, zoom);
                if (!centerKey.equals(key)) {
                    visibleTiles.add(key);
                }
            }
        }
        //get (zoom level) tile range from bounds
        int[] range = TileMath.tileRange(largeTileBounds, owner.zoomLevel);
        ArrayList<String> pendingTiles = new ArrayList<>();
        for (int x = range[0]; x <= range[2]; x++) {
            for (int y = range[1]; y <= range[3]; y++) {
                key = TileMath.tileToQuadKey(x, y, owner.zoomLevel);
                // Every box tile must be in the 3x3 block, so a box spanning more than 3x3 tiles
                // throws. Afterwards visibleTiles holds only block tiles outside the box.
                if (!visibleTiles.remove(key)) {
                    throw new BoundsException(); //visibletiles is subset of bbox tiles, if contract violated, then fatal error
                }
                // A timestamp means the tile is already held, so it is not waited on.
                if (!owner.timestamps.containsKey(key)) {
                    pendingTiles.add(key);
                }
            }
        }

        if (pendingTiles.size() > 0) {
            PendingSet pending = new PendingSet(pendingTiles);
            // the remaining tiles are prefetched once all pending tiles are loaded
            Collection listeners = owner.listeners;
            Iterator itr;
            // The callback is set before registering and prefetching, so markLoaded cannot empty
            // the set while no callback exists.
            pending.callback = new TileCallback(this, pending, visibleTiles);
            // The identity scan under the listeners lock prevents double registration; a newly
            // created set is never found, so it is always added.
            synchronized (listeners) {
                boolean registered = false;
                itr = listeners.iterator();
                Object listener;
                while (itr.hasNext()) {
                    listener = itr.next();
                    if (listener == pending) {
                        registered = true;
                        break;
                    }
                }
                if (!registered) {
                    listeners.add(pending);
                }
            }

            owner.prefetchTiles(pendingTiles);
        } else {
            owner.prefetchTiles(visibleTiles);
        }
    }

    public TileFetchTask(GeomManager owner, BoundingBox bbox) {
        this.owner = owner;
        this.bounds = bbox;
    }
}
