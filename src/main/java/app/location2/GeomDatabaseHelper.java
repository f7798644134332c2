/*
 * Creates the quadtile, node and segment tables with their indexes when the database file is new,
 * at schema version 1. Both an upgrade and a downgrade drop all three tables and recreate them
 * empty, so stored tiles are discarded and must be loaded again. The unique indexes back the
 * writer's inserts: a repeated quadkey makes the quadtile insert fail, while repeated nodes or
 * segments within a tile are skipped by its insert-or-ignore statements.
 */
package app.location2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates or upgrades an underlying platform-specific database as appropriate.
 */
public final class GeomDatabaseHelper extends SQLiteOpenHelper {
  public GeomDatabaseHelper(Context context) {
    // Opens by the same file name that GeomDatabase resolves; raising the version argument
    // triggers onUpgrade and wipes the stored data.
    super(
        context.getApplicationContext(),
        "DraradexGeomDatabase.db",
        null,
        1);
  }

  @Override public final void onCreate(SQLiteDatabase database) {
    database.execSQL("create table quadtile ("
        + "_id integer primary key autoincrement,"
        + "quadkey text,"
        + "create_da integer"
        + ");");
    // Uniqueness turns a second load of the same quadkey into a constraint error, which the writer
    // reports as QuadtileExistsException.
    database.execSQL("create unique index quadtile_quadkey_idx on quadtile(quadkey);");

    database.execSQL("create table node ("
        + "_id integer primary key autoincrement,"
        + "node_id integer,"
        + "lat real,"
        + "lon real,"
        + "node_index integer,"
        + "quadkey text"
        + ");");
    database.execSQL("create unique index node_node_id_quadkey_idx on node(node_id, quadkey);");
    // Segment inserts join node rows on node_index, so this index serves that lookup.
    database.execSQL("create index node_node_index_idx on node(node_index);");

    database.execSQL("create table segment ("
        + "_id integer primary key autoincrement,"
        + "start_node_id integer,"
        + "end_node_id integer,"
        + "start_node_lat real,"
        + "start_node_lon real,"
        + "end_node_lat real,"
        + "end_node_lon real,"
        + "speed real,"
        + "quadkey text"
        + ");");
    // Applies per quadkey, so the same segment may be stored once in each tile that contains it.
    database.execSQL(
        "create unique index segment_start_node_id_end_node_id_quadkey_idx on segment("
            + "start_node_id, end_node_id, quadkey);");
    database.execSQL("create index segment_start_node_id_end_node_id_idx on segment("
        + "start_node_id, end_node_id);");
    database.execSQL("create index segment_start_node_id_idx on segment(start_node_id);");
    database.execSQL("create index segment_start_node_lat_idx on segment(start_node_lat);");
    database.execSQL("create index segment_start_node_lon_idx on segment(start_node_lon);");
    database.execSQL("create index segment_end_node_id_idx on segment(end_node_id);");
    database.execSQL("create index segment_end_node_lat_idx on segment(end_node_lat);");
    database.execSQL("create index segment_end_node_lon_idx on segment(end_node_lon);");
    database.execSQL("create index segment_quadkey_idx on segment(quadkey);");
  }

  /**
   * No foreign keys link the tables, so the drop order doesn't matter; onCreate then rebuilds the
   * version 1 schema.
   */
  @Override public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    database.execSQL("drop table if exists quadtile");
    database.execSQL("drop table if exists segment");
    database.execSQL("drop table if exists node");
    onCreate(database);
  }

  /**
   * Same as an upgrade, so opening with an older version number empties the store instead of
   * failing.
   */
  @Override public final void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    database.execSQL("drop table if exists quadtile");
    database.execSQL("drop table if exists segment");
    database.execSQL("drop table if exists node");
    onCreate(database);
  }
}
