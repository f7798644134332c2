package app.geo;

import java.io.Serializable;

/**
 * Represents a 2D position in pixel coordinates.
 * <p>
 * It is used in the tile mathematics utilities to store pixel coordinates
 * of a 2D position.
 */
public final class Pixel implements Serializable {
    /**
     * latLngToPixel fills these truncated and clamped to [0, 256 * 2^zoom - 1].
     */
    public int x;

    public int y;

    @Override
    public String toString() {
        return "Pixel2D [x=" + this.x + ", y=" + this.y + "]";
    }
}
