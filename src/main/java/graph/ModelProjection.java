/*
 * Groups a segment, a node and a point as final fields set once by the constructor; toString
 * prints all three through their own toString.
 */
package graph;

import java.io.Serializable;

public final class ModelProjection implements Serializable {
	public final ModelSegment segment;
	public final ModelNode node;
	public final ModelLatLng point;
	@Override
	public final String toString() {
	    return new StringBuilder().append("ModelProjection{segment=").append(this.segment).append(", node=").append(this.node).append(", point=").append(this.point).append('}').toString();
	}
	public ModelProjection(ModelSegment segment, ModelNode node, ModelLatLng point) {
		this.segment = segment;
		this.node = node;
		this.point = point;
    }
}
