package graph;

import java.io.Serializable;

/**
 * Equality and hash compare the id's string form, so separate SegmentId objects with the same text
 * match.
 */
public final class ModelSegmentKey implements Serializable {
  public final SegmentId key;
  @Override
  public final boolean equals(Object object) {
    return (object instanceof ModelSegmentKey) && this.key.toString().equals(((ModelSegmentKey) object).key.toString());
  }
  @Override
  public final int hashCode() {
    return this.key.toString().hashCode();
  }
  public ModelSegmentKey(SegmentId key) {
    this.key = key;
  }
  @Override
  public final String toString() {
    return this.key.toString();
  }
}
