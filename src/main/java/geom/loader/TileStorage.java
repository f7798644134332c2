package geom.loader;

/**
 * Storage type for downloaded geometry tiles.
 */
public interface TileStorage {}
