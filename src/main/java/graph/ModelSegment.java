/*
 * Directed edge between two nodes with a speed and the ids of nodes reachable next. Its identity
 * is the SegmentId built from the start and end node ids; getKey builds a new one on each call and
 * needs both nodes set. The hash uses the key's string form.
 */
package graph;

import java.io.Serializable;
import java.util.Arrays;

public final class ModelSegment implements Serializable {
  public ModelNode startNode;
  public ModelNode endNode;
  public double speed;
  public long[] outgoing;
  public final SegmentId getKey() {
    return new SegmentId(this.startNode.nodeId, this.endNode.nodeId);
  }
  @Override
  public final int hashCode() {
    return getKey().toString().hashCode();
  }
  @Override
  public final boolean equals(Object object) {
    return (object instanceof ModelSegment) && getKey().equals(((ModelSegment) object).getKey());
  }
  @Override
  public final String toString() {
    return new StringBuilder().append("ModelSegment{startNode=").append(this.startNode).append(", endNode=").append(this.endNode).append(", speed=").append(this.speed).append(", outgoing=").append(Arrays.toString(this.outgoing)).append('}').toString();
  }
}
