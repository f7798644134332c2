/*
 * Immutable pair of node ids with value equality. Two instances are equal only when both ids match
 * in the same order, so 3>7 and 7>3 differ. hashCode hashes the string form (start 3 and end 7
 * give "3>7"), so equal ids always hash alike.
 */
package graph;

import java.io.Serializable;

/**
 * A directed segment, named by its start and end node ids. The string form is unique for each
 * pair, so it can key a cache.
 */
public final class SegmentId implements Serializable {
  public final long startNodeId;
  public final long endNodeId;
  public SegmentId(long startNodeId, long endNodeId) {
    this.startNodeId = startNodeId;
    this.endNodeId = endNodeId;
  }
  @Override
  public final boolean equals(Object object) {
    return (object instanceof SegmentId) && this.startNodeId == ((SegmentId) object).startNodeId && this.endNodeId == ((SegmentId) object).endNodeId;
  }
  @Override
  public final int hashCode() {
    return toString().hashCode();
  }
  @Override
  public final String toString() {
    return this.startNodeId + ">" + this.endNodeId;
  }
}
