/*
 * Wraps a list of items and a class count. Equality and hashing use only the items, so two series
 * that differ only in classCount are equal.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public final class SampleSeries implements Serializable {
    public final ArrayList items = new ArrayList();

    public int classCount;

    @Override
    public boolean equals(final Object obj) {
        final boolean result;

        if(this == obj) {
            result = true;
        } else if(!(obj instanceof SampleSeries)) {
            result = false;
        } else {
            final SampleSeries u = (SampleSeries) obj;

            // ArrayList.equals requires the same length and pairwise-equal elements in the same
            // order.
            if(!this.items.equals(u.items)) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return this.items.hashCode();
    }
}
