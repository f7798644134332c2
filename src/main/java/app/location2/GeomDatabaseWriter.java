package app.location2;

import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.db.SqlBinder;
import geom.loader.QuadtileExistsException;
import graph.ModelNode;
import graph.ModelSegment;

/**
 * Writes to an underlying platform-specific database on behalf of GeomDatabase.
 * <p>
 * This class is not thread-safe.
 */
public final class GeomDatabaseWriter {

  /**
   * Database being written to. This reference is the same as the reference held by the controlling
   * GeomDatabase.
   */
  public final SQLiteDatabase database;

  /**
   * Identifier of the quadtile currently being synced. This is used to enforce the constraint
   * that inserts of nodes and segments must be made within the context of a sync
   * (between calls to beginQuadtile and endQuadtile). This is also used to ensure that the
   * nodes and segments get the proper quadkey identifier.
   */
  public String quadkey;

  public SQLiteStatement nodeInsertStatement;
  public SQLiteStatement segmentInsertStatement;

  public GeomDatabaseWriter(SQLiteDatabase database) {
    this.database = database;
  }

  /**
   * Commits on success; otherwise the transaction ends unmarked, rolling back the quadtile row and
   * every geom inserted since beginQuadtile. State resets either way.
   */
  public final void endQuadtile(boolean success) {
    /* Return early if there is no database or no sync in progress. */
    SQLiteDatabase database = this.database;
    String quadKey = this.quadkey;
    if (database == null || quadKey == null) {
      return;
    }
    try {
      if (success) {
        SQLiteStatement statement = null;
        try {
          /* Nodes are only needed to resolve the segments' node indexes. */
          statement = database.compileStatement("delete from node where quadkey = ?");
          SqlBinder.bindOptionalString(statement, 1, quadKey);
          statement.execute();
          database.setTransactionSuccessful();
        } finally {
          if (statement != null) {
            statement.close();
          }
        }
      }
    } finally {
      quadkey = null;
      if (nodeInsertStatement != null) {
        nodeInsertStatement.close();
        nodeInsertStatement = null;
      }
      if (segmentInsertStatement != null) {
        segmentInsertStatement.close();
        segmentInsertStatement = null;
      }
      // Ends the transaction from beginQuadtile even if the node delete throws, which then rolls
      // back.
      database.endTransaction();
    }
  }

  /* Inserts a node, if it doesn't already exist. */
  public final void insertNode(ModelNode node, int index) {
    /* Return early if there is no database or no sync in progress. */
    SQLiteDatabase database = this.database;
    String quadKey = this.quadkey;
    if (database == null || quadKey == null) {
      return;
    }
    // Compiled once per tile and reused; bindings are cleared before each reuse.
    if (nodeInsertStatement == null) {
      nodeInsertStatement = database
          .compileStatement("insert or ignore into node(node_id, lat, lon, node_index, quadkey) "
              + "values (?, ?, ?, ?, ?)");
    } else {
      nodeInsertStatement.clearBindings();
    }
    SQLiteStatement statement = nodeInsertStatement;
    // With the unique (node_id, quadkey) index, a repeated node in one tile keeps its first row
    // and index.
    SqlBinder.bindOptionalLong(statement, 1, Long.valueOf(node.nodeId));
    SqlBinder.bindOptionalDouble(statement, 2, Double.valueOf(Math.toDegrees(node.latRad)));
    SqlBinder.bindOptionalDouble(statement, 3, Double.valueOf(Math.toDegrees(node.lngRad)));
    SqlBinder.bindOptionalInt(statement, 4, Integer.valueOf(index));
    SqlBinder.bindOptionalString(statement, 5, quadKey);
    statement.execute();
  }

  public final void insertSegment(ModelSegment segment, int startNodeIndex, int endNodeIndex) {
    /* Return early if there is no database or no sync in progress. */
    SQLiteDatabase database = this.database;
    String quadKey = this.quadkey;
    if (database == null || quadKey == null) {
      return;
    }
    if (segmentInsertStatement == null) {
      /* The segment's end points are looked up from the nodes by their index. */
      segmentInsertStatement = database
          .compileStatement("insert or ignore into segment("
              + "start_node_id, end_node_id, start_node_lat, start_node_lon, end_node_lat, "
              + "end_node_lon, speed, quadkey) "
              + "select start.node_id, end.node_id, start.lat, start.lon, end.lat, end.lon, ?, ? "
              + "from (select ? as start_node_index, ? as end_node_index) n "
              + "inner join node start on n.start_node_index = start.node_index "
              + "inner join node end on n.end_node_index = end.node_index");
    } else {
      segmentInsertStatement.clearBindings();
    }
    SQLiteStatement statement = segmentInsertStatement;
    // Bind order follows the placeholders: speed and quadkey in the select list come first, then
    // the two indexes.
    SqlBinder.bindOptionalDouble(statement, 1, Double.valueOf(segment.speed));
    SqlBinder.bindOptionalString(statement, 2, quadKey);
    SqlBinder.bindOptionalInt(statement, 3, Integer.valueOf(startNodeIndex));
    SqlBinder.bindOptionalInt(statement, 4, Integer.valueOf(endNodeIndex));
    // If either index has no node row, nothing is inserted. The join ignores quadkey, relying on
    // each committed tile's nodes being deleted so only the current tile's remain.
    statement.execute();
  }

  public final void beginQuadtile(String quadKey) {
    /* Return early if there is no database. */
    SQLiteDatabase database = this.database;
    if (database == null) {
      return;
    }
    // The quadtile row commits or rolls back together with the tile's geoms.
    database.beginTransactionNonExclusive();
    SQLiteStatement statement = null;
    try {
      /* The insert fails if a quadtile for the specified quadkey already exists. */
      statement = database.compileStatement("insert into quadtile(quadkey, create_da) "
          + "values (?, ?)");
      SqlBinder.bindOptionalString(statement, 1, quadKey);
      SqlBinder.bindOptionalLong(statement, 2, Long.valueOf(System.currentTimeMillis()));
      statement.execute();
      // Set only after the insert succeeds; the insert methods and endQuadtile act only while it
      // is set.
      this.quadkey = quadKey;
    } catch (SQLiteConstraintException exception) {
      /* No quadkey is set, so endQuadtile would not end this transaction. */
      database.endTransaction();
      throw new QuadtileExistsException();
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }
}
