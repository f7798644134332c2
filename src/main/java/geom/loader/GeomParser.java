/*
 * Streams one tile's geometry from length-delimited Geom protobuf messages into GeomDatabase,
 * reading until parseDelimitedFrom returns null at the end of the stream. Nodes are stored as they
 * arrive, with indexes counting from 0. Segments name their endpoints by those indexes, so a
 * segment's nodes must come before it in the stream.
 */
package geom.loader;

import app.location2.GeomDatabase;
import app.matching.GeomDatabaseService;
import com.draradex.protobuf.DraradexProtobuf;
import graph.ModelNode;
import graph.ModelSegment;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

public final class GeomParser {

  public final InputStream input;

  public GeomParser(ZipInputStream input) {
    this.input = input;
  }

  public final void parseGeoms(String quadKey, GeomDatabaseService database) {
    /* Return early if the geom data isn't available. */
    InputStream input = this.input;
    if (input == null) {
      return;
    }
    try {
      GeomDatabase geomDatabase = (GeomDatabase) database;
      geomDatabase.beginQuadtile(quadKey);
      // Counts node messages only, matching the indexes that segment messages refer to.
      int nodeIndex = 0;
      DraradexProtobuf.Geom geom = DraradexProtobuf.Geom.parseDelimitedFrom(input);
      for (; geom != null; geom = DraradexProtobuf.Geom.parseDelimitedFrom(input)) {
        switch (geom.getType()) {
          case NODE:
            ModelNode node = new ModelNode(
                geom.getNodeId(),
                Math.toRadians(geom.getNodeLat() / 1e8),
                Math.toRadians(geom.getNodeLon() / 1e8));
            geomDatabase.insertNode(node, nodeIndex++);
            break;
          case SEGMENT:
            ModelSegment segment = new ModelSegment();
            // Speed arrives scaled by ten, so 455 becomes 45.5. Only speed is set; the segment's
            // nodes come from the database by index.
            segment.speed = geom.getSegmentSpeed() / 10.0;
            geomDatabase.insertSegment(segment, geom.getSegmentStartNodeIndex(),
                geom.getSegmentEndNodeIndex());
            break;
          default:
            break;
        }
      }
      geomDatabase.endQuadtile(true);
      return;
    } catch (Exception exception) {
      ((GeomDatabase) database).endQuadtile(false);
      if (exception instanceof QuadtileExistsException) {
        return;
      }
      throw new BoundsException(exception);
    }
  }
}
