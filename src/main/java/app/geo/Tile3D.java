/*
 * Holds a tile column, a tile row and a zoom level; TileMath.latLngToTile fills a new instance or
 * reuses a passed one.
 */
package app.geo;

import java.io.Serializable;

public final class Tile3D implements Serializable {
    public int tileX;

    public int tileY;

    public int zoom;

    @Override
    public String toString() {
        return "Tile3D [x=" + this.tileX + ", y=" + this.tileY + ", z=" + this.zoom + "]";
    }
}
