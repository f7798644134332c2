package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * List of samples together with a count.
 * <p>
 * Equality and hash code depend only on the contained items.
 */
public final class SampleList implements Serializable {
    public final ArrayList items = new ArrayList();

    /**
     * count takes no part in equals or hashCode, so lists with the same items and different counts
     * are equal.
     */
    public int count;

    /**
     * Structural equality based on the contained items.
     *
     * @param obj the object to compare
     * @return {@code true} when the other object is a {@code SampleList} with equal items
     */
    @Override
    public boolean equals(final Object obj) {
        final boolean result;

        if(this == obj) {
            result = true;
        } else if(!(obj instanceof SampleList)) {
            result = false;
        } else {
            final SampleList u = (SampleList) obj;

            if(!this.items.equals(u.items)) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Hash code of the items.
     *
     * @return hash code for this instance
     */
    @Override
    public int hashCode() {
        // The hash follows the current items. Changing items while the list sits in a hash-based
        // collection makes it unreachable there.
        return this.items.hashCode();
    }
}
