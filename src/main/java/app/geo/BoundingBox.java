/*
 * Tracks a latitude/longitude rectangle as four nullable Double edges: top and bottom hold
 * latitudes, and left and right hold longitudes. A box with all four edges null is empty. The
 * first extend call seeds it, and later calls widen it; TileMath builds its boxes this way. center
 * converts the corners to pixels at a zoom level, takes their integer midpoint and converts that
 * back through TileMath.tileToLatLng.
 */
package app.geo;

public final class BoundingBox {
    public Double top;

    public Double left;

    public Double bottom;

    public Double right;

    public BoundingBox(BoundingBox box) {
        this.left = box.getLeft();
        this.bottom = box.getBottom();
        this.right = box.getRight();
        this.top = box.getTop();
    }

    public BoundingBox() {
        // Default constructor.
    }

    /**
     * An empty box collapses onto the first point. Each later point moves at most one latitude
     * edge and one longitude edge outward. Example: extend(10, 20) and then extend(5, 30) give top
     * 10, bottom 5, left 20 and right 30.
     */
    public final void extend(Double lat, Double lng) {
        if((left == null) && (bottom == null) && (this.right == null) && (this.top == null)) {
            this.top = lat;
            this.left = lng;
            this.bottom = lat;
            this.right = lng;
        } else {
            if(lat < this.bottom) {
                this.bottom = lat;
            } else if(lat > this.top) {
                this.top = lat;
            }

            if(lng < this.left) {
                this.left = lng;
            } else if(lng > this.right) {
                this.right = lng;
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        boolean same = false;

        if (obj instanceof BoundingBox) {
            BoundingBox other = (BoundingBox) obj;
            same = this.top.equals(other.top) 
                && this.left.equals(other.left)
                && this.bottom.equals(other.bottom)
                && this.right.equals(other.right);
        }

        return same;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BoundingBox [top=").append(top).append(", left=").append(left).append(", bottom=").append(bottom).append(", right=").append(right).append("]");
        return sb.toString();
    }

    public final Double getTop() {
        return top;
    }

    public final Double getLeft() {
        return left;
    }

    public final Double getBottom() {
        return bottom;
    }

    public final Double getRight() {
        return right;
    }

    /**
     * The midpoint is taken in projected pixel space, not as an average of degrees, so its
     * latitude generally differs from (top + bottom) / 2. Integer division truncates half a pixel.
     */
    public final LatLng center(int zoom) {
        Pixel topLeft = TileMath.latLngToPixel(this.top, this.left, zoom);
        Pixel bottomRight = TileMath.latLngToPixel(this.bottom, this.right, zoom);
        
        int centerX = (bottomRight.x - topLeft.x) / 2 + topLeft.x;
        int centerY = (bottomRight.y - topLeft.y) / 2 + topLeft.y;
        return TileMath.tileToLatLng(centerX, centerY, zoom);      
    }
}
