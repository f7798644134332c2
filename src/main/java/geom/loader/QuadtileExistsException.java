/*
 * Unchecked signal that a tile's quadkey is already stored; GeomParser ignores it.
 */
package geom.loader;

public final class QuadtileExistsException extends RuntimeException {

}
