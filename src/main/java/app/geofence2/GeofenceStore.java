/*
 * Stores geofences in the SQLite table built by GeofenceDatabaseHelper and tells registered
 * listeners about each add, update or remove. One shared store comes from getInstance and owns the
 * writable database opened in its constructor; close releases that database and clears the
 * instance. Each write uses its own transaction with a freshly compiled statement, and listeners
 * are called after setTransactionSuccessful but before endTransaction commits. Reads map the nine
 * selected columns of each row onto a GeofenceData, turning NULL columns into null or 0;
 * findGeofence reads its single row itself, while findGeofences and getAllGeofences share
 * readGeofences.
 */
package app.geofence2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.db.SqlBinder;
import geofence.GeofenceListener;
import geofence.GeofenceManager;
import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceId;
import app.log.ErrorLogger;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class GeofenceStore extends GeofenceManager {
    /**
     * Shared store returned by getInstance; null before the first call and after close, and
     * assigned only while holding the GeofenceStore class lock.
     */
    public static GeofenceStore instance;
    /**
     * The writable handle opened by the constructor and kept until close; each method skips its
     * work, or returns null, when it is null.
     */
    public final SQLiteDatabase db;

    /**
     * Inserts one row, then calls onAdded on each listener. The unique (geofence_id, owner) index
     * makes execute throw for a pair already stored; setTransactionSuccessful and the listeners
     * are then skipped, endTransaction rolls back, and the exception reaches the caller.
     */
    @Override
    public final void addGeofence(GeofenceData geofence) {
        if (this.db != null) {
            // Every path out of the try reaches endTransaction in the finally block, which commits
            // only if setTransactionSuccessful was reached first.
            this.db.beginTransaction();
            SQLiteStatement insert = null;
            try {
                insert = this.db.compileStatement("insert into geofence (geofence_id, latitude, longitude, radius, event, accuracy, timestamp, duration, owner, sandbox) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                // Positions 1 to 10 follow the column order in the insert text, so a new column
                // needs both a placeholder in the SQL and its own position here.
                SqlBinder.bindOptionalString(insert, 1, geofence.id);
                SqlBinder.bindOptionalDouble(insert, 2, Double.valueOf(geofence.latitude));
                SqlBinder.bindOptionalDouble(insert, 3, Double.valueOf(geofence.longitude));
                SqlBinder.bindOptionalInt(insert, 4, Integer.valueOf(geofence.radius));
                SqlBinder.bindOptionalInt(insert, 5, Integer.valueOf(geofence.event));
                SqlBinder.bindOptionalDouble(insert, 6, Double.valueOf(geofence.accuracy));
                SqlBinder.bindOptionalLong(insert, 7, Long.valueOf(geofence.timestamp));
                SqlBinder.bindOptionalLong(insert, 8, Long.valueOf(geofence.duration));
                SqlBinder.bindOptionalString(insert, 9, geofence.owner);
                // sandbox is always stored as 0 here, and no other method in this class writes or
                // reads it.
                SqlBinder.bindOptionalInt(insert, 10, Integer.valueOf(0));
                insert.execute();
                // Marked successful before listeners run, so a listener that throws cannot undo
                // the insert: its exception is printed and logged, and the loop moves on to the
                // next listener.
                this.db.setTransactionSuccessful();
                ConcurrentLinkedQueue listeners = this.listeners;
                if (listeners != null) {
                    // Iteration holds the queue's own monitor, so code that changes the listeners
                    // under that lock waits until all have been called; the database transaction
                    // stays open meanwhile.
                    synchronized (listeners) {
                        Iterator iterator = listeners.iterator();
                        while (iterator.hasNext()) {
                            try {
                                ((GeofenceListener) iterator.next()).onAdded(geofence);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorLogger.logError("GeofenceManager", e);
                            }
                        }
                    }
                }
            } finally {
                if (insert != null) {
                    insert.close();
                }
                // The commit happens here, after the listeners, so a listener reading the table on
                // this same connection already sees the new row.
                this.db.endTransaction();
            }
        }
    }

    /**
     * Rewrites the seven data columns of the row matching geofence.id and geofence.owner, leaving
     * id, owner and sandbox untouched. An unmatched pair changes no rows, yet the transaction
     * still commits and onUpdated still fires.
     */
    @Override
    public final void updateGeofence(GeofenceData geofence) {
        if (this.db != null) {
            this.db.beginTransaction();
            SQLiteStatement update = null;
            try {
                // The where parameters come last in the SQL, so id and owner are bound at
                // positions 8 and 9, after the seven set values.
                update = this.db.compileStatement("update geofence set latitude = ?, longitude = ?, radius = ?, event = ?, accuracy = ?, timestamp = ?, duration = ? where geofence_id = ? and owner = ?");
                SqlBinder.bindOptionalDouble(update, 1, Double.valueOf(geofence.latitude));
                SqlBinder.bindOptionalDouble(update, 2, Double.valueOf(geofence.longitude));
                SqlBinder.bindOptionalInt(update, 3, Integer.valueOf(geofence.radius));
                SqlBinder.bindOptionalInt(update, 4, Integer.valueOf(geofence.event));
                SqlBinder.bindOptionalDouble(update, 5, Double.valueOf(geofence.accuracy));
                SqlBinder.bindOptionalLong(update, 6, Long.valueOf(geofence.timestamp));
                SqlBinder.bindOptionalLong(update, 7, Long.valueOf(geofence.duration));
                SqlBinder.bindOptionalString(update, 8, geofence.id);
                SqlBinder.bindOptionalString(update, 9, geofence.owner);
                update.execute();
                this.db.setTransactionSuccessful();
                ConcurrentLinkedQueue listeners = this.listeners;
                if (listeners != null) {
                    synchronized (listeners) {
                        Iterator iterator = listeners.iterator();
                        while (iterator.hasNext()) {
                            try {
                                ((GeofenceListener) iterator.next()).onUpdated(geofence);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorLogger.logError("GeofenceManager", e);
                            }
                        }
                    }
                }
            } finally {
                if (update != null) {
                    update.close();
                }
                this.db.endTransaction();
            }
        }
    }

    /**
     * Deletes the row for the geofence's key, then calls onRemoved on each listener; the listeners
     * run even when no row matched.
     */
    @Override
    public final void removeGeofence(GeofenceData geofence) {
        if (this.db != null) {
            this.db.beginTransaction();
            SQLiteStatement delete = null;
            try {
                // The row is located by the key's id and owner, the same pair findGeofence takes,
                // not by _id.
                GeofenceId key = geofence.getKey();
                delete = this.db.compileStatement("delete from geofence where geofence_id = ? and owner = ?");
                SqlBinder.bindOptionalString(delete, 1, key.id);
                SqlBinder.bindOptionalString(delete, 2, key.owner);
                delete.execute();
                this.db.setTransactionSuccessful();
                ConcurrentLinkedQueue listeners = this.listeners;
                if (listeners != null) {
                    synchronized (listeners) {
                        Iterator iterator = listeners.iterator();
                        while (iterator.hasNext()) {
                            try {
                                ((GeofenceListener) iterator.next()).onRemoved(geofence);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorLogger.logError("GeofenceManager", e);
                            }
                        }
                    }
                }
            } finally {
                if (delete != null) {
                    delete.close();
                }
                this.db.endTransaction();
            }
        }
    }

    /**
     * Returns the single row for key, since the unique index allows at most one, or null when none
     * exists. A NULL column leaves the matching field null or 0. sandbox is not read.
     */
    @Override
    public final GeofenceData findGeofence(GeofenceId key) {
        if (this.db != null) {
            Cursor cursor = null;
            try {
                // Selection arguments are bound as strings and Android rejects a null argument, so
                // a key with a null id or owner fails here rather than matching NULL columns.
                cursor = this.db.query("geofence", new String[]{"geofence_id", "latitude", "longitude", "radius", "event", "accuracy", "timestamp", "duration", "owner"}, "geofence_id = ? and owner = ?", new String[]{key.id, key.owner}, null, null, null);
                // A new cursor sits before its first row, so one moveToNext reaches the first
                // match; an empty result falls through to return null.
                if (cursor.moveToNext()) {
                    GeofenceData geofence = new GeofenceData();
                    // Column indices are looked up by name for this single row, whereas
                    // readGeofences looks them up once per cursor.
                    int idIndex = cursor.getColumnIndex("geofence_id");
                    if (!cursor.isNull(idIndex)) {
                        geofence.id = cursor.getString(idIndex);
                    } else {
                        geofence.id = null;
                    }
                    int latitudeIndex = cursor.getColumnIndex("latitude");
                    if (!cursor.isNull(latitudeIndex)) {
                        geofence.latitude = cursor.getDouble(latitudeIndex);
                    } else {
                        geofence.latitude = 0.0;
                    }
                    int longitudeIndex = cursor.getColumnIndex("longitude");
                    if (!cursor.isNull(longitudeIndex)) {
                        geofence.longitude = cursor.getDouble(longitudeIndex);
                    } else {
                        geofence.longitude = 0.0;
                    }
                    int radiusIndex = cursor.getColumnIndex("radius");
                    if (!cursor.isNull(radiusIndex)) {
                        geofence.radius = cursor.getInt(radiusIndex);
                    } else {
                        geofence.radius = 0;
                    }
                    int eventIndex = cursor.getColumnIndex("event");
                    if (!cursor.isNull(eventIndex)) {
                        geofence.event = cursor.getInt(eventIndex);
                    } else {
                        geofence.event = 0;
                    }
                    int accuracyIndex = cursor.getColumnIndex("accuracy");
                    if (!cursor.isNull(accuracyIndex)) {
                        geofence.accuracy = cursor.getDouble(accuracyIndex);
                    } else {
                        geofence.accuracy = 0.0;
                    }
                    int timestampIndex = cursor.getColumnIndex("timestamp");
                    if (!cursor.isNull(timestampIndex)) {
                        geofence.timestamp = cursor.getLong(timestampIndex);
                    } else {
                        geofence.timestamp = 0L;
                    }
                    int durationIndex = cursor.getColumnIndex("duration");
                    if (!cursor.isNull(durationIndex)) {
                        geofence.duration = cursor.getLong(durationIndex);
                    } else {
                        geofence.duration = 0L;
                    }
                    int ownerIndex = cursor.getColumnIndex("owner");
                    if (!cursor.isNull(ownerIndex)) {
                        geofence.owner = cursor.getString(ownerIndex);
                    } else {
                        geofence.owner = null;
                    }
                    return geofence;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Returns an ArrayList of every row owned by owner, empty when none match, or null when db is
     * null; a null owner fails at binding as in findGeofence.
     */
    @Override
    public final List findGeofences(String owner) {
        if (this.db != null) {
            Cursor cursor = null;
            try {
                cursor = this.db.query("geofence", new String[]{"geofence_id", "latitude", "longitude", "radius", "event", "accuracy", "timestamp", "duration", "owner"}, "owner = ?", new String[]{owner}, null, null, null);
                // readGeofences consumes the whole cursor before the finally block closes it, so
                // the returned list is complete.
                return (List) readGeofences(cursor, new ArrayList());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns every stored geofence for all owners as a LinkedList, or null when db is null.
     */
    @Override
    public final Queue getAllGeofences() {
        Queue queue = null;
        if (this.db != null) {
            Cursor cursor = null;
            try {
                // Null selection and ordering read every row with no ORDER BY, so the queue order
                // is whatever SQLite returns.
                cursor = this.db.query("geofence", new String[]{"geofence_id", "latitude", "longitude", "radius", "event", "accuracy", "timestamp", "duration", "owner"}, null, null, null, null, null);
                // LinkedList extends AbstractList, as readGeofences needs, and implements Queue,
                // which makes the cast back to Queue valid.
                queue = (Queue) readGeofences(cursor, new LinkedList());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return queue;
    }

    /**
     * Appends one GeofenceData per row left in cursor to geofences and returns that same list, not
     * a copy. Reading starts with moveToNext from the cursor's current position, and the caller
     * still owns the cursor and must close it. NULL columns become null or 0 exactly as in
     * findGeofence. The list must support add; the callers here pass ArrayList and LinkedList.
     */
    public static Collection readGeofences(Cursor cursor, AbstractList geofences) {
        // Name-to-index map filled once, so every row reuses the same indices; getColumnIndex
        // gives -1 for a column the cursor lacks.
        HashMap fields = new HashMap(9);
        fields.put("geofence_id", Integer.valueOf(cursor.getColumnIndex("geofence_id")));
        fields.put("latitude", Integer.valueOf(cursor.getColumnIndex("latitude")));
        fields.put("longitude", Integer.valueOf(cursor.getColumnIndex("longitude")));
        fields.put("radius", Integer.valueOf(cursor.getColumnIndex("radius")));
        fields.put("accuracy", Integer.valueOf(cursor.getColumnIndex("accuracy")));
        fields.put("event", Integer.valueOf(cursor.getColumnIndex("event")));
        fields.put("timestamp", Integer.valueOf(cursor.getColumnIndex("timestamp")));
        fields.put("duration", Integer.valueOf(cursor.getColumnIndex("duration")));
        fields.put("owner", Integer.valueOf(cursor.getColumnIndex("owner")));
        // For a cursor already past its last row the body never runs and geofences is returned
        // unchanged.
        while (cursor.moveToNext()) {
            GeofenceData geofence = new GeofenceData();
            int idIndex = ((Integer) fields.get("geofence_id")).intValue();
            if (!cursor.isNull(idIndex)) {
                geofence.id = cursor.getString(idIndex);
            } else {
                geofence.id = null;
            }
            int latitudeIndex = ((Integer) fields.get("latitude")).intValue();
            if (!cursor.isNull(latitudeIndex)) {
                geofence.latitude = cursor.getDouble(latitudeIndex);
            } else {
                geofence.latitude = 0.0;
            }
            int longitudeIndex = ((Integer) fields.get("longitude")).intValue();
            if (!cursor.isNull(longitudeIndex)) {
                geofence.longitude = cursor.getDouble(longitudeIndex);
            } else {
                geofence.longitude = 0.0;
            }
            int radiusIndex = ((Integer) fields.get("radius")).intValue();
            if (!cursor.isNull(radiusIndex)) {
                geofence.radius = cursor.getInt(radiusIndex);
            } else {
                geofence.radius = 0;
            }
            int accuracyIndex = ((Integer) fields.get("accuracy")).intValue();
            if (!cursor.isNull(accuracyIndex)) {
                geofence.accuracy = cursor.getDouble(accuracyIndex);
            } else {
                geofence.accuracy = 0.0;
            }
            int eventIndex = ((Integer) fields.get("event")).intValue();
            if (!cursor.isNull(eventIndex)) {
                geofence.event = cursor.getInt(eventIndex);
            } else {
                geofence.event = 0;
            }
            int timestampIndex = ((Integer) fields.get("timestamp")).intValue();
            if (!cursor.isNull(timestampIndex)) {
                geofence.timestamp = cursor.getLong(timestampIndex);
            } else {
                geofence.timestamp = 0L;
            }
            int durationIndex = ((Integer) fields.get("duration")).intValue();
            if (!cursor.isNull(durationIndex)) {
                geofence.duration = cursor.getLong(durationIndex);
            } else {
                geofence.duration = 0L;
            }
            int ownerIndex = ((Integer) fields.get("owner")).intValue();
            if (!cursor.isNull(ownerIndex)) {
                geofence.owner = cursor.getString(ownerIndex);
            } else {
                geofence.owner = null;
            }
            geofences.add(geofence);
        }
        return geofences;
    }

    /**
     * Closes the database and drops the shared instance, so the next getInstance opens it again.
     */
    @Override
    public final void close() {
        // Cleared under the same class lock as getInstance, so a concurrent getInstance either
        // returns this store before the clear or builds a new one after it.
        synchronized (GeofenceStore.class) {
            instance = null;
        }
        if (this.db != null) {
            this.db.close();
        }
    }

    /**
     * Returns the shared store, creating it from context on the first call or on the first call
     * after close; while an instance exists, context is ignored. The static synchronized modifier
     * and the inner block both lock GeofenceStore.class, so only one store is built at a time.
     */
    public static synchronized GeofenceStore getInstance(Context context) {
        GeofenceStore geofenceManager;
        synchronized (GeofenceStore.class) {
            if (instance == null) {
                instance = new GeofenceStore(context);
            }
            geofenceManager = instance;
        }
        return geofenceManager;
    }

    /**
     * Opens the database at once; each call makes its own helper and handle, so a store built here
     * directly does not share the connection of the shared instance.
     */
    public GeofenceStore(Context context) {
        // getWritableDatabase runs onCreate, onUpgrade or onDowngrade as the stored version
        // requires, so opening a file from another schema version empties the table here.
        this.db = new GeofenceDatabaseHelper(context).getWritableDatabase();
    }
}
