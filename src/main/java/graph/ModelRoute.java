/*
 * Holds a route as the ordered keys of its segments, its last segment and an accumulated length.
 * Each extension copies the earlier keys, appends the new segment's key and adds the turn weight
 * from the previous last segment to the new one. EMPTY has no keys, no segment and length 0.
 */
package graph;

import geo.GeoBearing;

import java.io.Serializable;

public final class ModelRoute implements Serializable
{
  public static final ModelRoute EMPTY;
  public Edge index;
  public final double length;
  public final SegmentId[] segmentKeys;
  public final ModelSegment segment;
  public final double getLength() {
    return this.length;
  }
  public final SegmentId[] getSegmentKeys() {
    return this.segmentKeys;
  }
  public final ModelSegment getSegment() {
    return this.segment;
  }
  static {
    EMPTY = new ModelRoute();
  }
  public ModelRoute()
  {
    this.segmentKeys = null;
    this.segment = null;
    this.length = 0.0;
  }
  
  /**
   * Starts a route of one key at length 0.
   */
  public ModelRoute(ModelSegment segment)
  {
    this.segmentKeys = new SegmentId[] { segment.getKey() };
    this.segment = segment;
    this.length = 0.0;
  }
  
  public ModelRoute(ModelRoute route, ModelSegment toSegment)
  {
    SegmentId[] segmentKeys = route.getSegmentKeys();
    int n;
    if (segmentKeys != null) {
      n = segmentKeys.length;
    } else {
      n = 0;
    }
    this.segmentKeys = new SegmentId[1 + n];
    if (n > 0) {
      for (int i = 0; i < n; i++) {
        this.segmentKeys[i] = segmentKeys[i];
      }
    }
    this.segmentKeys[n] = toSegment.getKey();
    this.segment = toSegment;
    ModelSegment fromSegment = route.getSegment();
    double length = route.getLength() + GeoBearing.getTurnWeight(fromSegment, toSegment);
    // Travel time counts only once the route already has two keys: extending [A, B] by C adds
    // turn(B, C) plus travel(B), while extending [A] by B adds only turn(A, B).
    if (n > 1) {
      length += GeoBearing.getTravelTime(fromSegment);
    }
    this.length = length;
  }
}
