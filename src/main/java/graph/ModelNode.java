/*
 * Graph vertex identified by nodeId. equals and hashCode consider only the id, so two nodes with
 * the same id but different coordinates are equal and collide as map keys.
 */
package graph;

public final class ModelNode extends ModelLatLng {
  public final long nodeId;
  @Override
  public final boolean equals(Object object) {
    return (object instanceof ModelNode) && this.nodeId == ((ModelNode) object).nodeId;
  }
  @Override
  public final String toString() {
    return new StringBuilder().append("ModelNode{nodeId=").append(this.nodeId).append(", latituderad=").append(latRad).append(", longituderad=").append(lngRad).append('}').toString();
  }
  public ModelNode(long nodeId, double latRad, double lngRad) {
    super(latRad, lngRad);
    this.nodeId = nodeId;
  }
  @Override
  public final int hashCode() {
    return Long.valueOf(this.nodeId).hashCode();
  }
}
