/*
 * Keeps a local tile cache of road geometry consistent, tracking each stored quadkey's load time
 * in timestamps and loading segments from the SQLite store through an expiring cache. When a
 * downloaded zip arrives, onTileReady reads every pending quadkey under its 10-character prefix
 * into the database and informs the PendingSet listeners. Once nothing is pending, it trims the
 * database and cleans up old zip files, at most about once a day. Eviction removes a tile's
 * database rows, its timestamp entries and its zip, then notifies listeners. The time of the last
 * cleanup is persisted in a geom.pid file in the storage directory.
 */
package app.matching;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.geo.BoundingBox;
import app.geo.Tile3D;
import app.geo.TileMath;
import app.location2.DefaultGeomCacheService;
import app.location2.ExpiringCache;
import app.location2.ExternalStorageService;
import app.location2.GeomDatabase;
import app.log.ErrorLogger;
import geom.loader.CleanupTask;
import geom.loader.PendingSet;
import geom.loader.PrefetchTask;
import geom.loader.TileStorage;
import geom.loader.TileStore;
import geom.loader.ZipFileReader;
import graph.SegmentId;
import graph.ModelQuadtile;
import graph.ModelSegment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class GeomManager {

    private static final String TAG = "MulticastStorageService";

    /**
     * The cleanup period in milliseconds: 86,400,000 ms is 24 hours.
     */
    private static final long CLEANUP_INTERVAL = 86400000L;

    /**
     * In notifyListeners only codes 0, 1 and 2 change a PendingSet; the other codes are sent but
     * ignored there.
     */
    private static final int EVENT_TILE_FAILED = 0;
    // Event codes dispatched to registered listeners.
    private static final int EVENT_CACHE_POPULATED = 1;
    private static final int EVENT_TILE_PREFETCH = 2;
    private static final int EVENT_TILE_EVICTED = 4;
    private static final int EVENT_CACHE_EVICTED = 9;

    public final TileStorage fileService;
    public final GeomDatabaseService databaseService;
    public final GeomCacheService cacheService;

    /**
     * Two positions whose surrounding tiles are kept in the cache; a latitude or longitude of 0
     * makes that position count as unset.
     */
    public double lat1, lon1, lat2, lon2;
    /**
     * Counts quadkeys whose tile download returned no response; onTileReady increments it while
     * holding the pendingKeys lock.
     */
    public int failures = 0;

    /**
     * Byte limits: the first caps the length of the SQLite file, the second caps the summed size
     * of every file in the storage directory.
     */
    public final int STORAGE_SIZE_LIMIT = 64000000;
    public final int CACHE_SIZE_LIMIT = 64000000;

    /**
     * Tiles are computed at zoom 14, and zip files group quadkeys by their first 10 characters.
     */
    public final int zoomLevel = 14;
    public final int quadkeyPrefixLength = 10;

    /**
     * A single thread runs the prefetch tasks one at a time, in the order prefetchTiles submits
     * them.
     */
    public final ExecutorService prefetchExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService evictExecutor = Executors.newSingleThreadExecutor();

    /**
     * Null until getLastCleanupTime first runs; after that the value is held here and later reads
     * skip the file.
     */
    public AtomicLong lastCleanupTime;

    /**
     * Maps each quadkey to the time in milliseconds it was stored; iterating it requires holding
     * its lock, as trimCache and evictPrefix do.
     */
    public final Map timestamps = Collections.synchronizedMap(new HashMap());
    public final ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();
    public final CleanupTask cleanupTask = new CleanupTask(this);

    /**
     * Quadkeys waiting for their zip to arrive; onTileReady removes each one once its prefix has
     * been resolved.
     */
    public final Set pendingKeys = Collections.synchronizedSet(new HashSet());
    public final Set inFlightKeys = Collections.synchronizedSet(new HashSet());

    /**
     * Seeds timestamps from the quadtile table so that eviction knows about tiles stored in
     * earlier runs; with no open database it starts empty, and a null create_da is stored as a
     * null time.
     */
    public GeomManager(GeomStorageService fileService, GeomDatabaseService databaseService, GeomCacheService cacheService) {
        List quadtiles = null;
        this.fileService = fileService;
        this.databaseService = databaseService;
        this.cacheService = cacheService;

        GeomDatabase sqlite = (GeomDatabase) databaseService;
        SQLiteDatabase db = sqlite.database;
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("select quadkey, create_da from quadtile", null);
                quadtiles = new ArrayList();
                while (cursor.moveToNext()) {
                    ModelQuadtile quadtile = new ModelQuadtile();
                    quadtile.quadkey = cursor.isNull(0) ? null : cursor.getString(0);
                    quadtile.createTime = cursor.isNull(1) ? null : cursor.getLong(1);
                    quadtiles.add(quadtile);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        int count = quadtiles != null ? quadtiles.size() : 0;
        for (int i = 0; i < count; ++i) {
            ModelQuadtile quadtile = (ModelQuadtile) quadtiles.get(i);
            timestamps.put(quadtile.quadkey, quadtile.createTime);
        }
    }

    /**
     * Returns the range of zoom-14 tiles that covers a 3x3 block around each set position, as four
     * ints that callers read as x1, y1, x2, y2. For a position in tile (100, 200), tiles 99 to 101
     * by 199 to 201 are added; with both positions set, the bounds span both blocks and everything
     * between them. Returns null only when neither position has both coordinates non-zero.
     */
    public final int[] getTileBounds() {
        if ((lat1 == 0 || lon1 == 0) && (lat2 == 0 || lon2 == 0)) {
            return null;
        }

        BoundingBox bounds = new BoundingBox();
        Tile3D center;
        if (lat1 != 0 && lon1 != 0) {
            center = TileMath.latLngToTile(lat1, lon1, zoomLevel, null);
            int cx1 = center.tileX;
            int cy1 = center.tileY;
            int tileZoom1 = center.zoom;

            for (int x = cx1 - 1; x <= cx1 + 1; ++x) {
                for (int y = cy1 - 1; y <= cy1 + 1; ++y) {
                    BoundingBox box = TileMath.tileBounds(x, y, tileZoom1);
                    // Extending by the top-left and bottom-right corners of each tile grows the
                    // box until it covers the whole tile.
                    bounds.extend(box.top, box.left);
                    bounds.extend(box.bottom, box.right);
                }
            }
        }

        if (lat2 != 0 && lon2 != 0) {
            center = TileMath.latLngToTile(lat2, lon2, zoomLevel, null);
            int cx2 = center.tileX;
            int cy2 = center.tileY;
            int tileZoom2 = center.zoom;

            for (int x = cx2 - 1; x <= cx2 + 1; ++x) {
                for (int y = cy2 - 1; y <= cy2 + 1; ++y) {
                    BoundingBox box = TileMath.tileBounds(x, y, tileZoom2);
                    bounds.extend(box.top, box.left);
                    bounds.extend(box.bottom, box.right);
                }
            }
        }

        return TileMath.tileRange(bounds, zoomLevel);
    }

    /**
     * Reads the stored cleanup time once: the decimal millisecond value in geom.pid if it parses,
     * otherwise the storage directory's modification time, or -1 when there is no directory. A
     * value of -1 makes the next check in cleanupOldFiles pass at once.
     */
    public final long getLastCleanupTime() {
        if (lastCleanupTime == null) {
            File cacheDir = ((TileStore) fileService).getDirectory();
            long lastModified = -1;

            if (cacheDir != null) {
                File pidFile = new File(cacheDir, "geom.pid");
                if (pidFile.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(pidFile);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        try {
                            byte[] buffer = new byte[4096];

                            int nBytes;
                            while ((nBytes = fis.read(buffer)) != -1) {
                                baos.write(buffer, 0, nBytes);
                            }

                            baos.flush();
                            byte[] bytes = baos.toByteArray();
                            String dataString = new String(bytes);
                            // Long.valueOf throws on empty or non-numeric content; the catch below
                            // logs that and falls back to the directory's time.
                            lastModified = Long.valueOf(dataString).longValue();
                        } finally {
                            baos.close();
                            fis.close();
                        }

                        lastCleanupTime = new AtomicLong(lastModified);
                        return lastModified;
                    } catch (Exception ex) {
                        ErrorLogger.logError(TAG, ex);
                    }
                }

                lastModified = cacheDir.lastModified();
            }

            lastCleanupTime = new AtomicLong(lastModified);
        }

        return lastCleanupTime.get();
    }

    /**
     * Runs only when the SQLite file exceeds STORAGE_SIZE_LIMIT; it then deletes every stored
     * quadkey outside the tile range around the tracked positions, together with its timestamp,
     * and sends EVENT_TILE_EVICTED for each one.
     */
    public final void trimCache() {
        GeomDatabase sqliteService = (GeomDatabase) databaseService;
        File dbFile = sqliteService.file;
        long fileSize = dbFile != null ? dbFile.length() : 0;
        if (fileSize <= STORAGE_SIZE_LIMIT) {
            return;
        }

        int[] range = getTileBounds();
        Set activeKeys = new HashSet();
        int x1 = range[0];
        int y1 = range[1];
        int x2 = range[2];
        int y2 = range[3];

        for (int x = x1; x <= x2; ++x) {
            for (int y = y1; y <= y2; ++y) {
                // Each tile in the range becomes a quadkey; only stored keys exactly equal to one
                // of these survive.
                String key = TileMath.tileToQuadKey(x, y, zoomLevel);
                activeKeys.add(key);
            }
        }

        Set keySet = timestamps.keySet();
        synchronized (timestamps) {
            Iterator iterator = keySet.iterator();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if (!activeKeys.contains(key)) {
                    sqliteService.deleteQuadtile(key);
                    notifyListeners(EVENT_TILE_EVICTED, key);
                    // Removing through the iterator lets the loop keep going while it deletes
                    // entries from the map it walks.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Runs at most once per CLEANUP_INTERVAL after the last recorded cleanup. Zips older than a
     * day are evicted when the server reports a newer copy. If the directory still exceeds
     * CACHE_SIZE_LIMIT after that, the remaining zips whose prefix no active tile uses are evicted
     * too, and the new cleanup time is written to geom.pid.
     */
    public final void cleanupOldFiles() {
        long now = System.currentTimeMillis();
        long lastCleanup = getLastCleanupTime();
        if (now - lastCleanup < CLEANUP_INTERVAL) {
            return;
        }

        ArrayList zipFiles = null;
        File cacheDir = ((TileStore) fileService).getDirectory();
        if (cacheDir != null) {
            String[] names = cacheDir.list();
            int nameCount = names != null ? names.length : 0;
            if (nameCount > 0) {
                zipFiles = new ArrayList(nameCount);
                for (int i = 0; i < nameCount; ++i) {
                    String name = names[i];
                    // The prefix is everything before the first ".zip", so "0123012301.zip" gives
                    // "0123012301"; names without ".zip" are ignored.
                    int index = name.indexOf(".zip");
                    if (index != -1) {
                        name = name.substring(0, index);
                        zipFiles.add(name);
                    }
                }
            }
        }

        int fileCount = zipFiles != null ? zipFiles.size() : 0;
        if (fileCount > 0) {
            // Walks the list backwards so that removing index i never shifts an entry that has not
            // been visited yet.
            for (int i = fileCount - 1; i > -1; --i) {
                String filenamePrefix = (String) zipFiles.get(i);
                long lastFileModifiedTime = -1;

                File file = ((TileStore) fileService).getDirectory();
                if (file != null) {
                    File zipFile = new File(file, filenamePrefix + ".zip");
                    if (zipFile.exists()) {
                        lastFileModifiedTime = zipFile.lastModified();
                    }
                }

                // A missing zip keeps the time at -1 and so counts as old, but the exists check
                // below then skips it.
                boolean shouldDelete = now - lastFileModifiedTime >= CLEANUP_INTERVAL;
                if (shouldDelete) {
                    TileStore tileStore = (TileStore) fileService;
                    File storageDir = tileStore.getDirectory();
                    if (storageDir != null) {
                        File zipFile = new File(storageDir, filenamePrefix + ".zip");
                        if (zipFile.exists()) {
                            ConnectivityManager connectivityManager = ((ExternalStorageService) tileStore).connectivityManager;
                            if (connectivityManager != null) {
                                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                if (networkInfo != null) {
                                    boolean connected = networkInfo.isConnectedOrConnecting();
                                    if (connected) {
                                        HttpURLConnection conn = null;
                                        boolean serverFileNewer = false;
                                        try {
                                            boolean newer = false;
                                            try {
                                                // A HEAD request fetches only the headers; the
                                                // server's Last-Modified is compared with the local
                                                // file's time, and any reply other than 200 leaves
                                                // the local zip in place.
                                                String remoteFileUrl = tileStore.serverUrl() + "/" + zipFile.getName();
                                                URL urlObj = new URL(remoteFileUrl);

                                                conn = (HttpURLConnection) urlObj.openConnection();
                                                conn.setRequestMethod("HEAD");
                                                // Both timeouts are 600,000 ms, ten minutes each.
                                                conn.setConnectTimeout(600000);
                                                conn.setReadTimeout(600000);
                                                conn.connect();

                                                int serverFileResponseCode = conn.getResponseCode();
                                                if (serverFileResponseCode == HttpURLConnection.HTTP_OK) {
                                                    long serverFileModifiedTime = conn.getLastModified();
                                                    newer = serverFileModifiedTime > zipFile.lastModified();
                                                }
                                            } finally {
                                                if (conn != null) {
                                                    conn.disconnect();
                                                }
                                            }
                                            // Reached only when the request finished without
                                            // throwing; a failure is logged and leaves
                                            // serverFileNewer false.
                                            serverFileNewer = newer;
                                        } catch (Exception ex) {
                                            ErrorLogger.logError(TAG, ex);
                                        }

                                        // A newer copy exists on the server, so drop the local one.
                                        if (serverFileNewer) {
                                            evictPrefix(filenamePrefix);
                                            zipFiles.remove(i);
                                            // Keeps fileCount equal to the list size, so the size
                                            // check below is skipped when every zip was replaced.
                                            fileCount--;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (fileCount > 0) {
                long cacheFileSize = 0;
                File storageDir = ((TileStore) fileService).getDirectory();
                if (storageDir != null) {
                    // The size counts every entry in the directory, geom.pid included, not just
                    // the zips.
                    String[] cacheFiles = storageDir.list();
                    int length = cacheFiles != null ? cacheFiles.length : 0;
                    if (length > 0) {
                        for (int i = 0; i < length; ++i) {
                            String cacheFile = cacheFiles[i];
                            File cacheFileInfo = new File(storageDir, cacheFile);
                            cacheFileSize = cacheFileSize + cacheFileInfo.length();
                        }
                    }
                }

                if (cacheFileSize > CACHE_SIZE_LIMIT) {
                    int[] range = getTileBounds();
                    HashSet visibleTiles = new HashSet();
                    int x1 = range[0];
                    int y1 = range[1];
                    int x2 = range[2];
                    int y2 = range[3];

                    for (int x = x1; x <= x2; ++x) {
                        for (int y = y1; y <= y2; ++y) {
                            String key = TileMath.tileToQuadKey(x, y, zoomLevel);
                            // Zips are named by a 10-character quadkey prefix, so a zip is kept as
                            // long as any active tile shares its prefix.
                            String prefix = key.substring(0, quadkeyPrefixLength);
                            visibleTiles.add(prefix);
                        }
                    }

                    Iterator iter = zipFiles.iterator();

                    while (iter.hasNext()) {
                        String filenamePrefix = (String) iter.next();
                        if (!visibleTiles.contains(filenamePrefix)) {
                            evictPrefix(filenamePrefix);
                        }
                    }
                }
            }

            // The pid file and the cleanup time are written only when at least one zip name was
            // found, so a directory with no zips is checked again on the next call.
            cacheDir = ((TileStore) fileService).getDirectory();
            if (cacheDir != null) {
                try {
                    File pidFile = new File(cacheDir, "geom.pid");
                    if (pidFile.exists() || pidFile.createNewFile()) {
                        // Passing false opens the file for overwriting, so it holds only the
                        // latest time as decimal text, the format that getLastCleanupTime parses.
                        FileOutputStream fos = new FileOutputStream(pidFile, false);
                        PrintWriter pw = new PrintWriter(fos);

                        try {
                            pw.write(now + "");
                            pw.flush();
                        } finally {
                            fos.close();
                            pw.close();
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.logError(TAG, ex);
                }
            }

            // Updates the held time as well, so the next check compares against this run without
            // rereading geom.pid.
            AtomicLong lastCleanupRef = lastCleanupTime;
            if (lastCleanupRef == null) {
                lastCleanupTime = new AtomicLong(now);
            } else {
                lastCleanupRef.set(now);
            }
        }
    }

    /**
     * Removes key from inFlightKeys if it is present; key must be non-null because equals is
     * called on it.
     */
    public final void releaseRequest(String key) {
        synchronized (inFlightKeys) {
            Iterator iter = inFlightKeys.iterator();

            while (iter.hasNext()) {
                String inFlightKey = (String) iter.next();
                boolean keysMatch = key.equals(inFlightKey);

                if (keysMatch) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * Looks in the expiring cache first, keyed by the segment id's toString. The query joins segments
     * whose start is this segment's end, so one row is returned per outgoing neighbour.
     * loadSegments then groups these rows under the segment key. Misses are not cached, so an
     * absent segment is queried again on every call.
     */
    public final ModelSegment getSegment(SegmentId segmentId) {
        // The lookup key is segmentId.toString() and the stored key is
        // segment.getKey().toString(), so cache hits depend on these two strings matching.
        ExpiringCache geomCache = (DefaultGeomCacheService) cacheService;
        ModelSegment cachedSegment = (ModelSegment) geomCache.get(segmentId.toString());
        if (cachedSegment != null) {
            return cachedSegment;
        }

        // With no open database, the result is null.
        SQLiteDatabase db = ((GeomDatabase) databaseService).database;
        Cursor cursor = null;
        ModelSegment segment = null;
        if (db != null) {
            try {
                cursor = db.rawQuery("select distinct s.start_node_id, s.end_node_id, s.start_node_lat, s.start_node_lon, s.end_node_lat, s.end_node_lon, s.speed, outgoing.end_node_id as outgoing from segment s left outer join segment outgoing on s.end_node_id = outgoing.start_node_id where s.start_node_id = ? and s.end_node_id = ?",
                        new String[]{String.valueOf(segmentId.startNodeId), String.valueOf(segmentId.endNodeId)});
                // The result of loadSegments is looked up with segmentId itself, so only the
                // requested segment's grouped rows are returned.
                segment = (ModelSegment) GeomDatabase.loadSegments(cursor).get(segmentId);
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        if (segment != null) {
            geomCache.put(segment.getKey().toString(), segment);
        }
        return segment;
    }

    /**
     * Submits one PrefetchTask per quadkey and returns without waiting; a null list throws
     * NullPointerException.
     */
    public final void prefetchTiles(List quadkeys) {
        int count = quadkeys.size();
        for (int i = 0; i < count; ++i) {
            String quadkey = (String) quadkeys.get(i);
            prefetchExecutor.execute(new PrefetchTask(this, quadkey));
        }
    }

    /**
     * Delivers one event to every listener, treating each one as a PendingSet. An exception from
     * one listener, such as a ClassCastException for another type, is logged and the remaining
     * listeners still run.
     */
    public final void notifyListeners(int event, String arg) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                try {
                    PendingSet pendingSet = (PendingSet) iterator.next();
                    switch (event) {
                        case EVENT_TILE_FAILED:
                            // One failed tile adds one to the set's count of missing tiles.
                            pendingSet.missingCount += 1;
                            pendingSet.markLoaded(arg);
                            break;
                        case EVENT_TILE_PREFETCH:
                            pendingSet.markLoaded(arg);
                            break;
                        case EVENT_CACHE_POPULATED:
                            pendingSet.markLoaded(arg);
                            break;
                        // Codes 3 to 9, including tile and zip eviction, leave the sets untouched.
                        case 3:
                        case EVENT_TILE_EVICTED:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case EVENT_CACHE_EVICTED:
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ErrorLogger.logError("GeomManager", ex);
                }
            }
        }
    }

    /**
     * tileKey is a 10-character prefix. A non-null response loads every pending quadkey under that
     * prefix. A null response counts each one as a failure and reports it. Matched keys are removed
     * either way.
     */
    public final void onTileReady(String tileKey, ZipFileReader response) {
        // All of the handling runs under the pendingKeys lock, including database reads, trimming
        // and a possible cleanup with network calls, so other threads that take this lock wait for
        // it.
        synchronized (pendingKeys) {
            if (response != null) {
                long now = System.currentTimeMillis();

                Iterator iterator = pendingKeys.iterator();
                while (iterator.hasNext()) {
                    String pendingQuadkey = (String) iterator.next();
                    // Each pending key must have at least 10 characters, or substring throws.
                    String quadkeyPrefix = pendingQuadkey.substring(0, quadkeyPrefixLength);
                    if (tileKey.equals(quadkeyPrefix)) {
                        response.readProto(pendingQuadkey, databaseService);
                        // Recording the load time brings the quadkey under the control of
                        // trimCache and evictPrefix.
                        timestamps.put(pendingQuadkey, now);
                        notifyListeners(EVENT_TILE_PREFETCH, pendingQuadkey);
                        iterator.remove();
                    }
                }

                // Maintenance runs only once the last pending key is resolved; trimCache and
                // cleanupOldFiles each repeat their own threshold checks.
                boolean pendingKeysEmpty = pendingKeys.isEmpty();
                if (pendingKeysEmpty) {
                    GeomDatabase database = (GeomDatabase) databaseService;
                    File dbFile = database.file;
                    long dbSize = dbFile != null ? dbFile.length() : 0;

                    if (dbSize > STORAGE_SIZE_LIMIT) {
                        trimCache();
                    }

                    long lastCleanup = getLastCleanupTime();
                    if (now - lastCleanup >= CLEANUP_INTERVAL) {
                        cleanupOldFiles();
                    }
                }
            } else {
                Iterator pendingIterator = pendingKeys.iterator();
                while (pendingIterator.hasNext()) {
                    String pendingQuadkey = (String) pendingIterator.next();
                    String quadkeyPrefix = pendingQuadkey.substring(0, quadkeyPrefixLength);
                    boolean prefixMatch = tileKey.equals(quadkeyPrefix);
                    if (prefixMatch) {
                        // Failed keys get no timestamp, so eviction never sees them.
                        failures=failures + 1;
                        notifyListeners(EVENT_TILE_FAILED, pendingQuadkey);
                        pendingIterator.remove();
                    }
                }

            }
        }
    }

    /**
     * Every stored quadkey that starts with filenamePrefix loses its row and its timestamp; for
     * example, the prefix "0123012301" matches "01230123012301". The zip is deleted afterwards
     * whether or not any key matched.
     */
    public final void evictPrefix(String filenamePrefix) {
        Set keys = timestamps.keySet();
        synchronized (timestamps) {
            Iterator iter = keys.iterator();

            while (iter.hasNext()) {
                String quadkeyEntry = (String) iter.next();
                boolean startsWith = quadkeyEntry.startsWith(filenamePrefix);
                if (startsWith) {
                    ((GeomDatabase) databaseService).deleteQuadtile(quadkeyEntry);
                    notifyListeners(EVENT_TILE_EVICTED, quadkeyEntry);
                    iter.remove();
                }
            }
        }

        File file = ((TileStore) fileService).getDirectory();
        if (file != null) {
            File zipFile = new File(file, filenamePrefix + ".zip");
            zipFile.delete();
        }

        // EVENT_CACHE_EVICTED is sent once per prefix, after all of that prefix's
        // EVENT_TILE_EVICTED events.
        notifyListeners(EVENT_CACHE_EVICTED, filenamePrefix);
    }
}
