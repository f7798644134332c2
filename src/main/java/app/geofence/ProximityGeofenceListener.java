/*
 * Answers a GEOFENCE_PROXIMITY message with the geofences near a location, sorted by the data
 * service's comparator. The location is the message argument or, when that is null, the service's
 * filtered location. Geofences sit in buckets keyed by quadkey strings. The search scans the 3×3
 * tiles around the location, starting at zoom 15 and dropping two levels per pass until some pass
 * adds a breach or zoom 1 has been tried. Each matched geofence becomes a breach built with the
 * ingress and egress sigma values. The list is enqueued back to the sender, or null is sent when
 * the service lacks any of the needed structures.
 */
package app.geofence;

import app.channel.MessageChannel;
import app.geo.TileMath;
import app.geo.Tile3D;
import app.geofence.model.GeofenceBreach;
import app.geofence.model.GeofenceData;
import app.location3.LocationData;

import geofence.GeofenceContext;
import geofence2.GeofenceDataService;
import geofence2.ScoreComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ProximityGeofenceListener extends MessageChannel {

    public GeofenceDataService data;

    public ProximityGeofenceListener(GeofenceContext geofenceContext) {
        super(geofenceContext);
        this.data = geofenceContext.getGeofenceDataService();
    }

    @Override
    public final void onRelease() { this.data = null; }

    @Override
    public final void onRelay(MessageChannel source, String message, Object arg) { }

    @Override
    public final void onMessage(MessageChannel source, String message, Object arg) {
        if (message == "GEOFENCE_PROXIMITY") {

            GeofenceDataService data = this.data;
            if (data == null) {
                return;
            }

            LocationData given = (LocationData)arg;
            LocationData location = given == null ? data.locationFilter : given;

            AtomicLong nSigmaIngressBits = data.nSigmaIngress;
            AtomicLong nSigmaEgressBits = data.nSigmaEgress;
            ConcurrentHashMap<String, List<GeofenceData>> bucketMap = data.bucketMap;
            ScoreComparator comparator = data.comparator;

            ArrayList<GeofenceBreach> breaches = null;
            // If any of the four shared structures is missing, breaches stays null and is still
            // enqueued, so the sender gets a null reply rather than none.
            if (nSigmaIngressBits != null && nSigmaEgressBits != null && bucketMap != null && comparator != null) {
                breaches = new ArrayList<>();
                // The sigma counts are kept as raw double bits inside AtomicLongs and are decoded
                // back to doubles here.
                double nSigmaIngress = Double.longBitsToDouble(nSigmaIngressBits.get());
                double nSigmaEgress = Double.longBitsToDouble(nSigmaEgressBits.get());

                int zoom = 15;
                HashSet<String> seenKeys = new HashSet<>();
                Tile3D tile = new Tile3D();

                // widen the search by lowering the zoom until a geofence is found
                while (breaches.isEmpty() && zoom > 0) {

                    // Within one zoom the seen set keeps a bucket that matches several of the nine
                    // tiles from being added more than once. It is emptied before each lower zoom
                    // so every bucket can be checked again.
                    if (zoom < 15) {
                        seenKeys.clear();
                    }

                    TileMath.latLngToTile(location.latitude, location.longitude, zoom, tile);
                    int xTile = tile.tileX;
                    int yTile = tile.tileY;

                    // The nine tiles run from x-1 to x+1 and y-1 to y+1 around the location's
                    // tile; for tile (100, 200) that is x 99 to 101 and y 199 to 201.
                    for (int x = xTile - 1; x <= xTile + 1; x++) {
                        int startY = yTile - 1;
                        int endY = yTile + 1;

                        for (int y = startY; y <= endY; y++) {
                            String quadKey = TileMath.tileToQuadKey(x, y, zoom);
                            List<GeofenceData> list = null;
                            synchronized (bucketMap) {
                                for (String key : bucketMap.keySet()) {
                                    int keyLen = key.length();

                                    // A key shorter than zoom matches when the tile's quadkey
                                    // starts with it (a coarser bucket), and a longer or equal key
                                    // matches when it starts with the quadkey (a finer bucket).
                                    // For example, at zoom 3 the quadkey "021" matches keys "0",
                                    // "02", "021" and "0213", but not "03".
                                    boolean addMatch = keyLen < zoom && quadKey.startsWith(key);
                                    if (!addMatch) {
                                        addMatch = keyLen >= zoom && key.startsWith(quadKey);
                                    }

                                    // seenKeys.add is false for a key already used at this zoom,
                                    // so list is set to null and its geofences are skipped.
                                    if (addMatch && seenKeys.add(key)) {
                                        list = bucketMap.get(key);
                                    } else {
                                        list = null;
                                    }

                                    int geofenceCount = list != null ? list.size() : 0;
                                    if (geofenceCount > 0) {
                                        for (int i = 0; i < geofenceCount; i++) {
                                            GeofenceData datum = list.get(i);
                                            GeofenceBreach breach = new GeofenceBreach(datum, location, nSigmaIngress, nSigmaEgress);
                                            breaches.add(breach);
                                        }
                                    }

                                }
                            }
                        }
                    }

                    // In standard tile math, two levels lower makes each tile four times wider per
                    // side. Zoom runs 15, 13, …, 1, and the loop then ends at -1 even if nothing
                    // was found.
                    zoom -= 2;
                }

                // Sorting happens only when breaches were built; this comparator order is what the
                // sender receives.
                Collections.sort(breaches, comparator);
            }

            source.enqueue(this, message, breaches);
        }
    }
}
