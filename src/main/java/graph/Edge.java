/*
 * Value type pairing two SegmentIds. Equality compares both ends in order, so (a,b) and (b,a) are
 * different keys. The hash comes from the "from,to" string, which equal edges always share, so
 * equals and hashCode stay consistent.
 */
package graph;

import java.io.Serializable;

/**
 * A pair of segments, from and to: the key of a cached route.
 */
public final class Edge implements Serializable {
  public final SegmentId from;
  public final SegmentId to;
  public Edge(SegmentId from, SegmentId to) {
    this.from = from;
    this.to = to;
  }
  @Override
  public final boolean equals(Object object) {
    return (object instanceof Edge) && this.from.equals(((Edge) object).from) && this.to.equals(((Edge) object).to);
  }
  @Override
  public final int hashCode() {
    return toString().hashCode();
  }
  @Override
  public final String toString() {
    return this.from + "," + this.to;
  }
}
