/*
 * Keeps road nodes and segments in one SQLite file, grouped by quadtile, behind a single shared
 * instance. A tile is loaded by calling beginQuadtile, then insertNode for its nodes, then
 * insertSegment, then endQuadtile, all on one thread. The GeomDatabaseWriter holds one transaction
 * open across those calls and ignores inserts made outside it. Segments take their coordinates
 * from the tile's nodes by index, so nodes must be inserted first. deleteQuadtile removes a stored
 * tile in its own transaction, and loadSegments turns query rows into ModelSegment objects with
 * their outgoing node ids.
 */
package app.location2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.clientstore.engine.EngineContext;
import app.db.SqlBinder;
import app.matching.GeomContext;
import app.matching.GeomDatabaseService;
import graph.SegmentId;
import graph.ModelNode;
import graph.ModelSegment;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A database of geoms, stored per quadtile.
 */
public final class GeomDatabase implements GeomDatabaseService {
	/**
	 * Created once by getInstance and returned on every later call.
	 */
	public static GeomDatabase instance;

	/**
	 * Synchronized so that concurrent first calls open only one database; the context passed after
	 * the first call is ignored.
	 */
	public static synchronized GeomDatabase getInstance(Context context) {
		if (instance != null) {
			return instance;
		} else {
			instance = new GeomDatabase(context);
			return instance;
		}
	}

	public final int zoomLevel;
	public final File file;
	public final SQLiteDatabase database;
	public final GeomDatabaseWriter writer;

	public GeomDatabase(Context context) {
		// Resolved from the same file name that GeomDatabaseHelper opens; kept here as a path
		// only.
		file = context.getDatabasePath("DraradexGeomDatabase.db");
		// The zoom level of the stored quadtiles (GeomManager.zoomLevel); RouteMatcher builds its
		// segment query's quadkeys at this level.
		zoomLevel = 14;
		GeomDatabaseHelper databaseHelper = new GeomDatabaseHelper(context);
		// Opening for writing runs the helper's onCreate or onUpgrade first, so the tables exist
		// before the writer compiles statements.
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		// Write-ahead logging lets reads proceed while a tile's non-exclusive transaction stays
		// open.
		database.enableWriteAheadLogging();
		this.database = database;
		// The writer shares this connection, and with it the transaction it opens.
		writer = new GeomDatabaseWriter(database);
	}

	/**
	 * Opens the tile's transaction; if the quadkey is already stored, it ends that transaction
	 * itself and throws QuadtileExistsException.
	 */
	public void beginQuadtile(String quadKey) {
	  GeomDatabaseWriter databaseWriter = writer;
    if (databaseWriter != null) {
		 databaseWriter.beginQuadtile(quadKey);
	  }
	}

  /**
   * On success deletes the tile's node rows, since segments have already copied their coordinates,
   * then commits; on failure rolls back. Ignored when no tile is open.
   */
  public void endQuadtile(boolean success) {
	  GeomDatabaseWriter databaseWriter = writer;
    if (databaseWriter != null) {
      databaseWriter.endQuadtile(success);
    }
  }

  /**
   * i must be unique within the tile, since segments find their endpoints by it; a node id already
   * stored for this quadkey is skipped.
   */
  public void insertNode(ModelNode node, int i) {
    GeomDatabaseWriter databaseWriter = writer;
    if (databaseWriter != null) {
      databaseWriter.insertNode(node, i);
    }
  }

  /**
   * Only the segment's speed is used; endpoints come from node rows matched by index, and nothing
   * is inserted if either index has no node. That join ignores quadkey, relying on each finished
   * tile's nodes having been deleted.
   */
  public void insertSegment(ModelSegment segment, int startNodeIndex, int endNodeIndex) {
    GeomDatabaseWriter databaseWriter = writer;
    if (databaseWriter != null) {
      databaseWriter.insertSegment(segment, startNodeIndex, endNodeIndex);
    }
  }

  /*
   * Deletes the quadtile with the given quadkey together with its nodes and segments.
   */
  public void deleteQuadtile(String quadKey) {
    SQLiteDatabase database = this.database;
    if (database == null) {
      return;
    }
    // The three deletes commit together; if one throws, endTransaction runs without
    // setTransactionSuccessful and rolls them all back.
    database.beginTransactionNonExclusive();
    SQLiteStatement statement = null;
    try {
      statement = database.compileStatement("delete from quadtile where quadkey = ?");
      SqlBinder.bindOptionalString(statement, 1, quadKey);
      statement.execute();
      statement.close();
      statement = database.compileStatement("delete from node where quadkey = ?");
      SqlBinder.bindOptionalString(statement, 1, quadKey);
      statement.execute();
      statement.close();
      statement = database.compileStatement("delete from segment where quadkey = ?");
      SqlBinder.bindOptionalString(statement, 1, quadKey);
      statement.execute();
      statement.close();
      database.setTransactionSuccessful();
    } finally {
      if (statement != null) {
        statement.close();
      }
      database.endTransaction();
    }
  }

  /*
   * Reads rows of start and end node ids, start and end coordinates in degrees, speed and an
   * outgoing node id into segments keyed by their node ids.
   */
   public static LinkedHashMap loadSegments(Cursor cursor) {
    // Keyed by SegmentId, keeping the order in which segments first appear.
    LinkedHashMap segmentsHashMap = new LinkedHashMap<>();
    // Collects the distinct outgoing ids per segment, so repeated join rows don't duplicate them.
    Map outgoingIdSets = new HashMap();
    while (cursor.moveToNext()) {
      Long startNodeId;
      if (!cursor.isNull(0)) {
        startNodeId = cursor.getLong(0);
      } else {
        startNodeId = null;
      }
      Long endNodeId;
      if (!cursor.isNull(1)) {
        endNodeId = cursor.getLong(1);
      } else {
        endNodeId = null;
      }
      SegmentId segmentId = new SegmentId(startNodeId, endNodeId);
      ModelSegment modelSegment = (ModelSegment) segmentsHashMap.get(segmentId);
      // Only the first row for a segment sets its nodes and speed, converting the coordinates from
      // degrees to radians; later rows add outgoing ids only.
      if (modelSegment == null) {
        modelSegment = new ModelSegment();
        segmentsHashMap.put(segmentId, modelSegment);
        ModelNode startModelNode = new ModelNode(
            startNodeId,
            Math.toRadians((!cursor.isNull(2) ? Double.valueOf(cursor.getDouble(2)) : null).doubleValue()),
            Math.toRadians((!cursor.isNull(3) ? Double.valueOf(cursor.getDouble(3)) : null).doubleValue()));
        modelSegment.startNode = startModelNode;
        ModelNode endModelNode = new ModelNode(
            endNodeId,
            Math.toRadians((!cursor.isNull(4) ? Double.valueOf(cursor.getDouble(4)) : null).doubleValue()),
            Math.toRadians((!cursor.isNull(5) ? Double.valueOf(cursor.getDouble(5)) : null).doubleValue()));
        modelSegment.endNode = endModelNode;
        modelSegment.speed = (!cursor.isNull(6) ? Double.valueOf(cursor.getDouble(6))
            : null).doubleValue();
      }
      Long outgoingEndNodeId;
      if (!cursor.isNull(7)) {
        outgoingEndNodeId = cursor.getLong(7);
      } else {
          outgoingEndNodeId = null;
      }
      if (outgoingEndNodeId != null) {
        Set outgoingIds = (Set) outgoingIdSets.get(segmentId);
        if (outgoingIds == null) {
          outgoingIds = new HashSet();
          outgoingIdSets.put(segmentId, outgoingIds);
        }
        // Rebuilds the array only when the id is new, in HashSet order: rows for segment (1, 2)
        // with outgoing ids 5, 7 and 5 leave outgoing holding 5 and 7, and the third row changes
        // nothing.
        if (outgoingIds.add(outgoingEndNodeId)) {
          int size = outgoingIds.size();
          long[] outgoingEndNodeIds = new long[size];
          int i = 0;
          Iterator iterator = outgoingIds.iterator();
          while (iterator.hasNext()) {
            Long outgoingEndNodeLongValue = (Long) iterator.next();
            outgoingEndNodeIds[i] = outgoingEndNodeLongValue.longValue();
            ++ i;
          }
          modelSegment.outgoing = outgoingEndNodeIds;
        }
      }
    }
    return segmentsHashMap;
  }

  @Override
  public void configure(EngineContext engineContext) {
	  // Throws ClassCastException unless given a GeomContext.
	  final GeomContext geomContext = (GeomContext) engineContext;
  }
}
