/*
 * Fixed-size buffer of up to 20 SensorData samples, filled in order by add, with equals and
 * hashCode computed over the filled slots only.
 */
package app.location3;

import java.io.Serializable;

public final class SensorDataBuffer implements Serializable {

    // fixed capacity; samples beyond it are dropped
    public final SensorData[] samples = new SensorData[20];

    /**
     * Number of filled slots. add keeps it between 0 and 20, and the slots at or beyond it are
     * null.
     */
    public int count;

    public final void add(SensorData item) {
        if (count < samples.length) {
            samples[count++] = item;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SensorDataBuffer)) {
            return false;
        }

        if (count != ((SensorDataBuffer) o).count) {
            return false;
        }

        for (int i = 0, n = count; i < n; i++) {
            // Compares slot by slot, so the same samples in a different order are unequal. A null
            // sample passed to add makes this call throw.
            if (!this.get(i).equals(((SensorDataBuffer) o).get(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        for (int i = 0, n = count; i < n; i++) {
            // Summing makes the hash independent of order. It still agrees with equals, because
            // equal buffers hold equal samples, and equal samples have equal hashes.
            result += get(i).hashCode();
        }

        return result;
    }

    /**
     * Returns null, rather than throwing, for any index outside 0 to count - 1.
     */
    public final SensorData get(int index) {
        if (index > -1 && index < count) {
            return samples[index];
        }

        return null;
    }
}
