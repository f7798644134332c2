/*
 * Mutable record of a quadtile's quadkey and creation time; toString labels the time createDa,
 * like the quadtile table's column.
 */
package graph;

import java.io.Serializable;

public final class ModelQuadtile implements Serializable {
  public long createTime;
  public String quadkey;
  @Override
  public final String toString() {
    return new StringBuilder().append("ModelQuadtile{quadkey='").append(this.quadkey).append("', createDa=").append(this.createTime).append('}').toString();
  }
}
