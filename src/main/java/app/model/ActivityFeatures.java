package app.model;

import java.io.Serializable;

public final class ActivityFeatures implements Serializable {
    public double[] samples;

    public int index;

    public int count;

    public int depth;

    public int steps;

    public boolean flag;

    public int mode;

    public double threshold;

    /**
     * Doubles compare with tolerances: threshold within 1e-4 and each sample within 1e-3. Example:
     * thresholds 0.50000 and 0.50008 are equal, but 0.5 and 0.5002 are not.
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

            if(this.index != u.index) {
                result = false;
            } else if(this.count != u.count) {
                result = false;
            } else if(this.depth != u.depth) {
                result = false;
            } else if(this.steps != u.steps) {
                result = false;
            } else if(this.flag != u.flag) {
                result = false;
            } else if(this.mode != u.mode) {
                result = false;
            } else if((Math.abs(u.threshold - this.threshold) > 1e-4)) {
                result = false;
            } else if((this.samples != null || u.samples != null) && (this.samples == null && u.samples != null || this.samples != null && u.samples == null)) {
                result = false;
            } else if(this.samples == null && u.samples == null) {
                result = true;
            } else if(this.samples.length != u.samples.length) {
                result = false;
            } else {
                boolean temp = true;

                for(int ii = 0; ii < this.samples.length; ii++) {
                    if(Math.abs(this.samples[ii] - u.samples[ii]) > 1e-3) {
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
        int result = this.index;
        result = 31 * result + this.count;
        result = 31 * result + this.depth;
        result = 31 * result + this.steps;
        result = 31 * result + (this.flag ? 1 : 0);
        result = 31 * result + this.mode;
        // threshold and the sample values compare with tolerances in equals, so only the number
        // of samples is hashed: objects that equals calls equal must hash alike.
        result = 31 * result + ((this.samples == null) ? 0 : this.samples.length);
        return result;
    }
}
