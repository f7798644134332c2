/*
 * Pairs an index with an array of doubles and compares them exactly. This differs from
 * ActivityFeatures, which uses tolerances. size is fixed from the array length at construction.
 */
package app.model;

import java.io.Serializable;
import java.util.Arrays;

public final class FeatureVector implements Serializable {
    public final int index;

    public final int size;

    public final double[] values;

    /**
     * The constructor reads values.length, so a null array throws here. The array is kept by
     * reference, so later writes by the caller change what equals and hashCode see.
     */
    public FeatureVector(int index, double[] values) {
        this.index = index;
        this.values = values;
        this.size = values.length;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;

        if(this == obj) {
            result = true;
        } else if(!(obj instanceof FeatureVector)) {
            result = false;
        } else {
            final FeatureVector u = (FeatureVector) obj;

            if(this.index != u.index) {
                result = false;
            } else if(this.size != u.size) {
                result = false;
            } else if(!Arrays.equals(this.values, u.values)) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = index;
        result = 31 * result + size;
        result = 31 * result + ((this.values == null) ? 0 : Arrays.hashCode(this.values));
        return result;
    }
}
