/*
 * Creates and versions the SQLite file that holds the geofence table, at schema version 2; any
 * version change, up or down, rebuilds the table empty.
 */
package app.geofence2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class GeofenceDatabaseHelper extends SQLiteOpenHelper {
    public GeofenceDatabaseHelper(Context context) {
        // Keeps the application context rather than the caller's, so the helper never holds a
        // shorter-lived context such as an Activity.
        super(context.getApplicationContext(), "DraradexGeofenceDatabase.db", null, 2);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table geofence (_id integer primary key autoincrement,geofence_id text,latitude real,longitude real,radius integer,event integer,accuracy real,timestamp integer,duration integer,owner text,sandbox integer);");
        // At most one row per (geofence_id, owner) pair, so inserting a pair that is already
        // stored fails.
        db.execSQL("create unique index geofence_geofence_id_owner_idx on geofence(geofence_id, owner);");
        // Supports queries that filter by owner alone.
        db.execSQL("create index geofence_owner_idx on geofence(owner);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Migration drops every stored geofence and recreates the same schema as onCreate, so the
        // three copies of this SQL must stay identical.
        db.execSQL("drop table if exists geofence");
        db.execSQL("create table geofence (_id integer primary key autoincrement,geofence_id text,latitude real,longitude real,radius integer,event integer,accuracy real,timestamp integer,duration integer,owner text,sandbox integer);");
        db.execSQL("create unique index geofence_geofence_id_owner_idx on geofence(geofence_id, owner);");
        db.execSQL("create index geofence_owner_idx on geofence(owner);");
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overridden because SQLiteOpenHelper's default onDowngrade throws; here a newer file is
        // wiped and rebuilt just like on upgrade.
        db.execSQL("drop table if exists geofence");
        db.execSQL("create table geofence (_id integer primary key autoincrement,geofence_id text,latitude real,longitude real,radius integer,event integer,accuracy real,timestamp integer,duration integer,owner text,sandbox integer);");
        db.execSQL("create unique index geofence_geofence_id_owner_idx on geofence(geofence_id, owner);");
        db.execSQL("create index geofence_owner_idx on geofence(owner);");
    }
}
