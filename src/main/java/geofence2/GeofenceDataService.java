/*
 * Keeps an in-memory index of geofences grouped into buckets, each keyed by the quad key of the
 * deepest map tile that holds a fence's bounding box, plus a queue of fences watched for egress.
 * start loads every fence from the GeofenceManager, queues those named in the start attributes,
 * and only then registers an EventRelay. Manager add, update and remove events come back through
 * onMessage to onAdded, onUpdated and onRemoved. Callers queue fences with offerIngress or
 * enqueueIngress and ask checkBreach whether one has been left; an egress result takes the fence
 * off the queue. stop clears the index and queues and unregisters the relay, while release also
 * drops every field so that later calls do nothing.
 */
package geofence2;

import app.base.ListenerComponent;
import app.clientstore.engine.EngineContext;
import app.geo.BoundingBox;
import app.geo.Tile3D;
import app.geo.TileMath;
import app.geofence.model.GeofenceBreach;
import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceId;
import app.location3.LocationData;
import geofence.GeofenceContext;
import geofence.GeofenceListener;
import geofence.GeofenceManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class GeofenceDataService extends ListenerComponent implements GeofenceListener {

    /**
     * Both sigma values are kept as the raw bits of a double inside an AtomicLong so each can be
     * replaced atomically; writers must store Double.doubleToLongBits of the new value, as done
     * here.
     */
    public AtomicLong nSigmaEgress = new AtomicLong(Double.doubleToLongBits(2.32));

    public AtomicLong nSigmaIngress = new AtomicLong(Double.doubleToLongBits(0.25));

    /**
     * Orders GeofenceBreach objects by ascending distance.
     */
    public ScoreComparator comparator = new ScoreComparator();

    public GeofenceManager source;

    /**
     * This relay, not the service itself, is registered with the manager in start, so manager
     * events reach onAdded and the others only through post and onMessage.
     */
    public EventRelay listener = new EventRelay(this);

    /**
     * Maps a bucket quad key from computeBucketKey to an ArrayList of GeofenceData; onAdded,
     * onRemoved and onUpdated lock the map itself, and onRemoved drops a bucket once its list is
     * empty.
     */
    public ConcurrentHashMap bucketMap = new ConcurrentHashMap();

    /**
     * Passed as is into every GeofenceBreach built by checkBreach; stop and release reset it to
     * null.
     */
    public LocationData locationFilter;

    /**
     * Codes posted by EventRelay and dispatched in onMessage. Any other code is ignored.
     */
    public final static int MESSAGE_ADDED = 0;
    public final static int MESSAGE_UPDATED = 1;
    public final static int MESSAGE_REMOVED = 2;

    /**
     * Fences tested by checkBreach; offerIngress and enqueueIngress add a fence only when no entry
     * with its key is present, checkBreach removes it on egress, and onRemoved drops a deleted
     * fence.
     */
    public ConcurrentLinkedQueue ingressQueue = new ConcurrentLinkedQueue();

    /**
     * Cleared in stop and release and pruned of a deleted fence's key in onRemoved, always under
     * its own lock.
     */
    public ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();

    /**
     * Set to a fresh Tile3D by start and to null by stop and release.
     */
    public Tile3D lastResult;

    public GeofenceDataService() {
        super("GeofenceDataService");
    }

    @Override
    public final void onMessage(int what, Object obj) {
        // obj is cast to GeofenceData for each of the three codes, so posting one of them with
        // another payload type throws ClassCastException.
        switch (what) {
            case MESSAGE_ADDED: {
                this.onAdded((GeofenceData)obj);
                break;
            }
            case MESSAGE_UPDATED: {
                this.onUpdated((GeofenceData)obj);
                break;
            }
            case MESSAGE_REMOVED: {
                this.onRemoved((GeofenceData)obj);
                break;
            }
        }
    }

    @Override
    public final void onAdded(GeofenceData data) {
        // A null map means release has run, so the event is dropped.
        ConcurrentHashMap map = bucketMap;
        if (map != null) {
            GeofenceId key = data.getKey();
            // The bucket comes from data's current latitude, longitude and radius.
            String bucket = computeBucketKey(data);
            Set bucketKeys = map.keySet();
            // Holding the map lock keeps the search and the add together against onRemoved and
            // onUpdated, which lock the same map.
            synchronized (map) {
                boolean exists = false;
                Iterator bucketIterator = bucketKeys.iterator();
                while (bucketIterator.hasNext()) {
                    String otherBucketKey = (String)bucketIterator.next();
                    if (bucket.equals(otherBucketKey)) {
                        List list = (List)map.get(otherBucketKey);
                        int size = list.size();
                        for (int i = 0; i < size; i++) {
                            GeofenceData otherData = (GeofenceData)list.get(i);
                            // Only this bucket is searched for the key; an entry with the same key
                            // in another bucket is left in place, which is why onUpdated removes
                            // the old entry first when the bucket changes.
                            if (key.equals(otherData.getKey())) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            list.add(data);
                        }
                        // stop at the matching bucket
                        return;
                    }
                }
                // No bucket with this key exists yet, so a new one is started holding only data.
                List list = new ArrayList();
                list.add(data);
                map.put(bucket, list);
            }
        }
    }

    @Override
    public final void onRemoved(GeofenceData data) {
        ConcurrentHashMap map = bucketMap;
        ConcurrentLinkedQueue pendingQueue = this.pendingQueue;
        ConcurrentLinkedQueue ingressQueue = this.ingressQueue;
        // All three must be present; after release the call does nothing.
        if (map != null && pendingQueue != null && ingressQueue != null) {
            GeofenceId key = data.getKey();
            // The bucket is recomputed from the given data, so it must carry the coordinates and
            // radius the entry was stored with; onUpdated passes the stored entry for this reason.
            String bucket = computeBucketKey(data);
            Set bucketKeys = map.keySet();
            int removed = 0;
            synchronized (map) {
                Iterator bucketIterator = bucketKeys.iterator();
                // The removed check ends the scan after the first match, so at most one entry is
                // taken out per call.
                while (bucketIterator.hasNext() && removed == 0) {
                    String otherBucketKey = (String)bucketIterator.next();
                    if (bucket.equals(otherBucketKey)) {
                        List list = (List)map.get(otherBucketKey);
                        int size = list.size();
                        for (int i = 0; i < size; i++) {
                            GeofenceData otherData = (GeofenceData)list.get(i);
                            if (key.equals(otherData.getKey())) {
                                list.remove(i);
                                removed++;
                                break;
                            }
                        }
                    }
                    // only perform in case of removal when list size is zero.
                    if (removed > 0) {
                        // Removing through the key set iterator deletes the map entry, so an
                        // emptied bucket leaves the map at once.
                        List list = (List)map.get(otherBucketKey);
                        if (list.size() == 0) {
                            bucketIterator.remove();
                        }
                    }
                }
            }

            // The queues are pruned only when a bucket held the fence; a queued fence that was
            // found in no bucket keeps its queue entries.
            if (removed > 0) {
                // Each queue is locked on its own after the map lock is released, so the map and
                // queue updates are three separate steps.
                synchronized (pendingQueue) {
                    Iterator queueIterator = pendingQueue.iterator();
                    while (queueIterator.hasNext()) {
                        GeofenceData pending = (GeofenceData)queueIterator.next();
                        if (key.equals(pending.getKey())) {
                            queueIterator.remove();
                            break;
                        }
                    }
                }
                synchronized (ingressQueue) {
                    Iterator queueIterator = ingressQueue.iterator();
                    while (queueIterator.hasNext()) {
                        GeofenceData entered = (GeofenceData)queueIterator.next();
                        if (key.equals(entered.getKey())) {
                            queueIterator.remove();
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Finds the stored entry with this key in any bucket. If the computed bucket is unchanged,
     * the stored entry takes the values of data. Otherwise the stored entry is removed and data is
     * added under its new bucket.
     */
    @Override
    public final void onUpdated(GeofenceData data) {
        // When the key is in no bucket nothing happens; an update never adds a new fence.
        ConcurrentHashMap map = bucketMap;
        if (map != null) {
            GeofenceId key = data.getKey();
            String bucket = computeBucketKey(data);
            Set bucketKeys = map.keySet();
            synchronized (map) {
                Iterator bucketIterator = bucketKeys.iterator();
                searchbuckets:
                while (bucketIterator.hasNext()) {
                    String otherBucketKey = (String)bucketIterator.next();
                    // Unlike onAdded, every bucket is searched, because the stored entry may sit
                    // in a bucket other than the one the new data maps to.
                    List list = (List)map.get(otherBucketKey);
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        GeofenceData otherData = (GeofenceData)list.get(i);
                        if (key.equals(otherData.getKey())) {
                            // transition if the bucket changed
                            if (bucket.equals(otherBucketKey)) {
                                // remained in the same bucket, copy into the existing entry
                                data.copyTo(otherData);
                            } else {
                                // moved to new bucket, remove from existing and add to new
                                this.onRemoved(otherData);
                                // onRemoved gets the stored entry so its old coordinates find the
                                // old bucket; it also drops the key from the ingress and pending
                                // queues, so a moved fence leaves both queues. Both nested calls
                                // take the map lock again, which Java allows for the thread that
                                // already holds it.
                                this.onAdded(data);
                            }
                            // Leaving at once matters, since the nested calls may have changed the
                            // map and the outer iterator must not be advanced again.
                            break searchbuckets;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when data was added; it returns false when an entry with the same key is
     * already queued or after release.
     */
    public final boolean offerIngress(GeofenceData data) {
        boolean exists = false;
        ConcurrentLinkedQueue ingressQueue = this.ingressQueue;
        if (ingressQueue != null) {
            GeofenceId key = data.getKey();
            synchronized (ingressQueue) {
                Iterator iterator = ingressQueue.iterator();
                while (iterator.hasNext()) {
                    GeofenceData otherData = (GeofenceData)iterator.next();
                    if (key.equals(otherData.getKey())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    ingressQueue.add(data);
                }
            }
            return !exists;
        }
        return false;
    }

    /**
     * Makes the same duplicate check as offerIngress but returns nothing, and clears data.dirty
     * only when data is actually added; checkBreach sets dirty again when the fence leaves the
     * queue.
     */
    public final void enqueueIngress(GeofenceData data) {
        ConcurrentLinkedQueue ingressQueue = this.ingressQueue;
        if (ingressQueue != null) {
            boolean exists = false;
            GeofenceId key = data.getKey();
            synchronized (ingressQueue) {
                Iterator iterator = ingressQueue.iterator();
                while (iterator.hasNext()) {
                    GeofenceData queued = (GeofenceData)iterator.next();
                    if (key.equals(queued.getKey())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    ingressQueue.add(data);
                    data.dirty = false;
                }
            }
        }
    }

    /**
     * Finds the deepest zoom, from 15 down to 1, at which the fence's bounding box falls in
     * exactly one tile, and returns that tile's quad key. Example: a box spanning two tiles at
     * zooms 15 and 14 but one tile at 13 yields the zoom 13 key. If no level has exactly one tile,
     * the key of the center's tile at zoom 15 is returned.
     */
    public static String computeBucketKey(GeofenceData data) {
        Tile3D tile = null;
        final int MAX_ZOOM = 15;
        double latitude = data.latitude;
        double longitude = data.longitude;
        final int MATCH_LIMIT = 2;
        int tiles = 0;
        int minTiles = 1;
        BoundingBox bb = TileMath.boundingBox(latitude, longitude, data.radius);
        Set tileSet = new HashSet();
        for (int zoom = MAX_ZOOM; zoom > 0; zoom--) {
            // loose match the tile regions
            if (zoom < MAX_ZOOM) {
                // Each level counts its tiles afresh; the set is already empty on the first level.
                tileSet.clear();
                tiles = 0;
            }
            int[] tileRegion = TileMath.tileRange(bb, zoom);
            // Counting stops at MATCH_LIMIT, since two tiles already rule out a single-tile match,
            // so at most two quad keys are built per level.
            for (int tx = tileRegion[0], txEnd = tileRegion[2]; tx <= txEnd && tiles < MATCH_LIMIT; tx++) {
                for (int ty = tileRegion[1], tyEnd = tileRegion[3]; ty <= tyEnd && tiles < MATCH_LIMIT; ty++) {
                    // tileRegion holds the x range in slots 0 and 2, the y range in slots 1 and 3,
                    // and the level used for the key in slot 4.
                    String quadKey = TileMath.tileToQuadKey(tx, ty, tileRegion[4]);
                    if (tileSet.add(quadKey)) {
                        tiles++;
                    }
                }
            }
            // minTiles is 1, so a level returns only when exactly one distinct tile covers the
            // box; a level with no tiles is passed over.
            if (tiles == minTiles) {
                return (String)tileSet.iterator().next();
            }
        }
        // Fallback for boxes that span two or more tiles, or none, at every level.
        tile = TileMath.latLngToTile(latitude, longitude, MAX_ZOOM, null);
        return TileMath.tileToQuadKey(tile.tileX, tile.tileY, MAX_ZOOM);
    }

    @Override
    public final void onAttach(EngineContext context) {
        // The context must be a GeofenceContext, or this cast throws ClassCastException.
        source = ((GeofenceContext)context).geofenceManager;
    }

    @Override
    public final void start(Map attr) {
        GeofenceManager source = this.source;
        ConcurrentHashMap bucketMap = this.bucketMap;
        ConcurrentLinkedQueue ingressQueue = this.ingressQueue;
        EventRelay listener = this.listener;
        if (source != null && bucketMap != null && ingressQueue != null && listener != null) {
            this.lastResult = new Tile3D();
            Collection collection = source.getAllGeofences();
            if (collection != null) {
                // ingressGeofenceKeys, if present, must be a List of GeofenceId; fences with a
                // listed key start active and queued for checkBreach.
                List ingressActive = attr != null ? (List)attr.get ("ingressGeofenceKeys") : null;

                for (Object geofenceObj : collection) {
                    GeofenceData data = (GeofenceData)geofenceObj;
                    GeofenceId key = data.getKey();
                    String bucketKey = computeBucketKey (data);
                    // Fences go straight into their buckets here, without the per-key duplicate
                    // check that onAdded makes.
                    List bucket = (List)bucketMap.get (bucketKey);
                    if (bucket == null) {
                        bucket = new ArrayList ();
                        bucketMap.put (bucketKey, bucket);
                    }
                    bucket.add (data);
                    if (ingressActive != null) {
                        for (Object ingressKeyObj : ingressActive) {
                            GeofenceId ingressKey = (GeofenceId)ingressKeyObj;
                            if (key.equals (ingressKey)) {
                                data.active = true;
                                // Queued without the duplicate check of offerIngress, and dirty
                                // keeps its current value.
                                ingressQueue.add (data);
                                break;
                            }
                        }
                    }
                }
            }
            // The relay is registered last, so manager events are relayed only after the initial
            // fill.
            source.addListener(listener);
        }
    }

    @Override
    public final void stop(Map attr) {
        ConcurrentHashMap bucketMap = this.bucketMap;
        ConcurrentLinkedQueue pendingQueue = this.pendingQueue;
        ConcurrentLinkedQueue ingressQueue = this.ingressQueue;
        GeofenceManager source = this.source;
        EventRelay listener = this.listener;
        // Every part must still be present; after release, stop does nothing.
        if (bucketMap != null && pendingQueue != null && ingressQueue != null && source != null && listener != null) {
            bucketMap.clear();
            pendingQueue.clear();
            ingressQueue.clear();
            this.locationFilter = null;
            this.lastResult = null;

            source.removeListener(listener);
        }
    }

    @Override
    public final void release() {
        this.nSigmaEgress = null;
        this.nSigmaIngress = null;
        this.comparator = null;
        this.source = null;
        if (this.listener != null) {
            // Detaching the relay means any event it still receives is dropped by its owner check
            // instead of reaching this released service.
            this.listener.owner = null;
            this.listener = null;
        }
        if (this.bucketMap != null) {
            this.bucketMap.clear();
            this.bucketMap = null;
        }
        this.locationFilter = null;

        if (this.ingressQueue != null) {
            this.ingressQueue.clear();
            this.ingressQueue = null;
        }
        if (this.pendingQueue != null) {
            this.pendingQueue.clear();
            this.pendingQueue = null;
        }
        this.lastResult = null;
    }

    public final GeofenceBreach checkBreach(GeofenceId key) {
        GeofenceBreach breach = null;
        // Only the ingress queue is searched, so a fence that was never queued cannot produce a
        // breach.
        ConcurrentLinkedQueue eventQueue = this.ingressQueue;
        LocationData locationFilter = this.locationFilter;
        AtomicLong nSigmaIngress = this.nSigmaIngress;
        AtomicLong nSigmaEgress = this.nSigmaEgress;
        if (eventQueue != null && nSigmaIngress != null && nSigmaEgress != null) {
            synchronized (eventQueue) {
                Iterator iterator = eventQueue.iterator();
                while (iterator.hasNext()) {
                    GeofenceData data = (GeofenceData)iterator.next();
                    // The scan continues after a match that is not egress, so every queued entry
                    // with this key is tested.
                    if (key.equals(data.getKey())) {
                        // Sigma counts are decoded from their bits on every call, so a changed
                        // value applies from the next check.
                        breach = new GeofenceBreach(data, locationFilter, Double.longBitsToDouble(nSigmaIngress.get()),
                                                                          Double.longBitsToDouble(nSigmaEgress.get()));
                        // A breach that is not egress is discarded, and the method returns null
                        // for it just as for a missing key.
                        if (breach.egress) {
                            iterator.remove();
                            // On egress the fence leaves the queue and is marked inactive and
                            // dirty, so it has to be queued again to be checked.
                            data.active = false;
                            data.dirty = true;
                            return breach;
                        }
                    }
                }
            }
        }
        return null;
    }
}
