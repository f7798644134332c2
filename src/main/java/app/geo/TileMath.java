package app.geo;

/**
 * <p>
 * This class contains mathematical methods for map tiles. Numerical
 * values are rounded to be used as tile indices.
 * <p>
 */
public abstract class TileMath {
    /**
     * Computes a bounding box around a center location that extends
     * the given distance (radius) from the center in latitude and longitude.
     *
     * @param centreLatitude the latitude of the center point
     * @param centreLongitude the longitude of the center point
     * @param radius the maximal radius from the center point
     * @return the bounding box around the center point
     */
    public static BoundingBox boundingBox(double centreLatitude, double centreLongitude, double radius) {
        // Use a equirectangular approximation.
        double dLng = 0;
        
        // At the poles the cosine is about zero, so dLng stays 0 instead of dividing by it.
        if ((centreLatitude != 90.0) && (centreLatitude != -90.0)) {
            // radius must be in the unit of the 6.371008E06 divisor. Example: radius 1000 at
            // latitude 60 gives dLat about 0.00899 and dLng twice that, about 0.01799 degrees.
            dLng = radius * 57.29577951308232 / (Math.cos(0.017453292519943295 * centreLatitude) * 6.371008E06);
        }

        double dLat = radius / 6.371008E06 * 57.29577951308232;
       
        final BoundingBox box = new BoundingBox();
        // Edges are not clamped or wrapped, so near a pole or ±180 they can leave the valid
        // ranges.
        box.extend(centreLatitude - dLat, centreLongitude - dLng);
        box.extend(centreLatitude + dLat, centreLongitude + dLng);
        return box;
    }

    public static LatLng tileToLatLng(int x, int y, int zoom) {
        // The map is 256 * 2^zoom pixels wide, and pixels are clamped to its last index before the
        // inverse Mercator. Example: zoom 0 at (128, 128) gives latitude 0, longitude 0.
        final long size = 256L << zoom;
        final double dsize = size - 1.0;
        
        final double mx = Math.min(Math.max(x, 0.0), dsize);
        final double my = Math.min(Math.max(y, 0.0), dsize);
        
        final double lng = (mx / size) - 0.5;
        final double lat = 0.5 - (my / size);
        final LatLng latLng = new LatLng();
        latLng.latitude = 90.0 - 360.0 * Math.atan(Math.exp(-lat * 2.0 * Math.PI)) / Math.PI;
        latLng.longitude = lng * 360.0;
        return latLng;
    }

    public static BoundingBox tileBounds(int tileX, int tileY, int zoom) {
        final BoundingBox box = new BoundingBox();
        final int tileSize = 256;
        final int x = tileX * tileSize;
        final int y = tileY * tileSize;
        final LatLng topLeft = tileToLatLng(x, y, zoom);
        // Uses the tile's last pixel, 255 past its first, so the box covers exactly this tile's
        // pixels.
        final LatLng bottomRight = tileToLatLng(x + tileSize - 1, y + tileSize - 1, zoom);
        box.extend(topLeft.latitude, topLeft.longitude);
        box.extend(bottomRight.latitude, bottomRight.longitude);
        return box;
    }

    /**
     * Returns {minX, minY, maxX, maxY, zoom} clamped to [0, 2^zoom - 1]. The top-left corner gives
     * the minimums because pixel y grows southward. All four box edges must be set.
     */
    public static int[] tileRange(BoundingBox box, int zoom) {
        final int[] range = new int[5];
        final int maxTiles = (int) Math.pow(2.0, zoom);
        final Tile3D topLeft = latLngToTile(box.getTop(), box.getLeft(), zoom, null);
        final Tile3D bottomRight = latLngToTile(box.getBottom(), box.getRight(), zoom, null);

        final int minX = topLeft.tileX;
        final int maxX = bottomRight.tileX;

        final int minY = topLeft.tileY;
        final int maxY = bottomRight.tileY;

        range[0] = Math.max(minX, 0);
        range[1] = Math.max(minY, 0);
        range[2] = Math.min(maxX, maxTiles - 1);
        range[3] = Math.min(maxY, maxTiles - 1);
        range[4] = zoom;
        return range;
    }

    /**
     * When buffer is given, it is filled and returned so callers can avoid allocating. Pixels are
     * non-negative, so dividing by 256 floors.
     */
    public static Tile3D latLngToTile(double lat, double lng, int zoom, Tile3D buffer) {
        final Pixel p = latLngToPixel(lat, lng, zoom);
        final int px = p.x;
        final int py = p.y;
        Tile3D result;
        
        if(buffer == null) {
            result = new Tile3D();
        } else {
            result = buffer;
        }
        
        result.tileX = px / 256;
        result.tileY = py / 256;
        result.zoom = zoom;
        return result;
    }

    public static Pixel latLngToPixel(double latitude, double longitude, int zoom) {
        final double lat = Math.min(Math.max(latitude, -90.0), 90.0);
        final double lng = Math.min(Math.max(longitude, -180.0), 180.0);    
        final double factor = (lng + 180.0) / 360.0;
        final double y = Math.sin(lat * Math.PI / 180.0);
        // Latitude ±90 gives an infinite yFactor, which the clamp below turns into row 0 or the
        // last row.
        final double yFactor = 0.5 - Math.log((1.0 + y) / (1.0 - y)) / (4.0 * Math.PI);
        final long size = 256L << zoom;
        final double dSize = size - 1L;
        final Pixel result = new Pixel();
        // Adding 0.5 before the int cast rounds to the nearest pixel. Example: zoom 0, latitude 0,
        // longitude 0 gives (128, 128).
        result.x = (int) Math.min(Math.max(factor * size + 0.5, 0.0), dSize);
        result.y = (int) Math.min(Math.max(yFactor * size + 0.5, 0.0), dSize);
        return result;
    }

    /**
     * Haversine distance in the unit of the 6.372797560856E06 radius. Out-of-range input returns
     * -1.0, so callers must check for a negative result. Example: one degree of latitude gives
     * about 111226.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        final double result;
        
        if((Math.abs(lat1) > 90.0) || (Math.abs(lng1) > 180.0)) {
            result = -1.0;
        } else if((Math.abs(lat2) > 90.0) || (Math.abs(lng2) > 180.0)) {
            result = -1.0;
        } else {
            final double halfDLat = (lat1 - lat2) * 0.017453292519943295 * 0.5;
            final double halfDLng = (lng1 - lng2) * 0.017453292519943295 * 0.5;
            final double sin1 = Math.sin(halfDLat);
            final double sin2 = Math.sin(halfDLng);
            final double cos1 = Math.cos(lat1 * 0.017453292519943295);
            result = Math.asin(Math.sqrt(Math.cos(lat2 * 0.017453292519943295) * cos1 * (sin2 * sin2) + sin1 * sin1)) * 2.0 * 6.372797560856E06;
        }
        
        return result;
    }

    /**
     * Converts tile coordinates to a quadkey string.
     * 
     * <p>     
     * The key has one digit per zoom level; each digit lies between
     * {@code '1'} and {@code '4'}.
     * 
     * @param tileX The tile number along the x axis.
     * @param tileY The tile number along the y axis.
     * @param zoom The detail level.
     * @return A string containing the quadkey.
     */
    public static String tileToQuadKey(int tileX, int tileY, int zoom) {
        final StringBuilder quadKey = new StringBuilder();
       
        // One digit per level, starting from the most significant bit: '1', plus 1 for an x bit,
        // plus 2 for a y bit. Example: x=3, y=5, zoom 3 gives "324", and zoom 0 gives an empty
        // string.
        for(int i = zoom; i > 0; i--) {
            char digit = '1';
            int mask = 1 << (i - 1);
            
            if((tileX & mask) != 0) {
                digit++;
            }
            
            if((tileY & mask) != 0) {
                digit++;
                digit++;
            }

            quadKey.append(digit);
        }
        
        return quadKey.toString();
    }
}
