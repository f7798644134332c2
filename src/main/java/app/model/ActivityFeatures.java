/*
 * Holds integer indices, a leaf flag, a mode, a threshold and an array of class values. Equality
 * is exact on the integers and the flag but tolerant on the doubles, and hashCode is built to stay
 * consistent with that tolerance.
 */
package app.model;

import java.io.Serializable;

public final class ActivityFeatures implements Serializable {
    public double[] classValues;

    public int index;

    public int featureIndex;

    public int rightChild;

    public int leftChild;

    public boolean leaf;

    public int mode;

    public double threshold;

    /**
     * Doubles compare with tolerances: threshold within 1e-4 and each class value within 1e-3.
     * Example: thresholds 0.50000 and 0.50008 are equal, but 0.5 and 0.5002 are not.
     */
    @Override
    public boolean equals(final Object obj) {
        final boolean result;

        if(this == obj) {
            result = true;
        } else if(!(obj instanceof ActivityFeatures)) {
            result = false;
        } else {
            final ActivityFeatures u = (ActivityFeatures) obj;

            // The exact integer and boolean fields are checked first, and the first mismatch
            // decides the result.
            if(this.index != u.index) {
                result = false;
            } else if(this.featureIndex != u.featureIndex) {
                result = false;
            } else if(this.rightChild != u.rightChild) {
                result = false;
            } else if(this.leftChild != u.leftChild) {
                result = false;
            } else if(this.leaf != u.leaf) {
                result = false;
            } else if(this.mode != u.mode) {
                result = false;
            } else if((Math.abs(u.threshold - this.threshold) > 1e-4)) {
                result = false;
            } else if((this.classValues != null || u.classValues != null) && (this.classValues == null && u.classValues != null || this.classValues != null && u.classValues == null)) {
                result = false;
            } else if(this.classValues == null && u.classValues == null) {
                result = true;
            } else if(this.classValues.length != u.classValues.length) {
                result = false;
            } else {
                boolean temp = true;

                // Arrays of equal length are compared element by element, and the loop stops at
                // the first pair that differs by more than 1e-3.
                for(int ii = 0; ii < this.classValues.length; ii++) {
                    if(Math.abs(this.classValues[ii] - u.classValues[ii]) > 1e-3) {
                        temp = false;
                        break;
                    }
                }

                result = temp;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field, and overflow simply wraps. Example:
        // index 1, featureIndex 2, all other fields 0, leaf false and null classValues give 1, 33,
        // 1023, 31713, 983103, 30476193 and finally 944761983.
        int result = this.index;
        result = 31 * result + this.featureIndex;
        result = 31 * result + this.rightChild;
        result = 31 * result + this.leftChild;
        result = 31 * result + (this.leaf ? 1 : 0);
        result = 31 * result + this.mode;
        // threshold and the sample values compare with tolerances in equals, so only the number
        // of class values is hashed: objects that equals calls equal must hash alike.
        result = 31 * result + ((this.classValues == null) ? 0 : this.classValues.length);
        return result;
    }
}
