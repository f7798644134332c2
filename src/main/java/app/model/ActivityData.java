package app.model;

import app.activity2.ActivityType;
import java.io.Serializable;

/**
 * Per-activity prediction with confidence and timestamp for comparison and selection.
 * <p>
 * Encapsulates a detected {@link ActivityType}, a confidence score and a timestamp
 * and implements {@link Comparable} so instances can be stored in ordered sets (for example
 * {@link java.util.TreeSet}). The {@code compareTo} ordering prefers larger confidence values,
 * then activity type codes and finally timestamp.
 */
public final class ActivityData implements Comparable, Serializable {
    /**
     * detectedActivity must be non-null on both sides whenever confidences tie, or compareTo
     * throws NullPointerException.
     */
    public ActivityType detectedActivity;

    public double confidence;

    public long timestamp;

    /**
     * Compare two activity data entries with deterministic ordering.
     * <p>
     * Ordering rules:
     * <ol>
     *   <li>Higher confidence values sort earlier.</li>
     *   <li>If confidence is equal, a lower activity code sorts earlier.</li>
     *   <li>If activity code is equal, later timestamps sort earlier.</li>
     * </ol>
     *
     * @param o the other {@code ActivityData} to compare against
     * @return negative if this should sort before {@code o}, positive if after, zero if equal
     */
    @Override
    public int compareTo(Object o) {
        // Any argument that is not an ActivityData throws ClassCastException.
        ActivityData data = (ActivityData) o;
        // Arguments are swapped so higher confidence sorts first. Double.compare puts NaN ahead of
        // every number and -0.0 after 0.0.
        int result = Double.compare(data.confidence, this.confidence);
        if(result == 0) {
            result = Integer.compare(this.detectedActivity.code, data.detectedActivity.code);

            if(result == 0) {
                // Swapped again so the newer entry comes first. A result of zero makes a TreeSet
                // keep only one of the two entries.
                result = Long.compare(data.timestamp, this.timestamp);
            }
        }

        return result;
    }

    /**
     * Returns a compact string representation useful for logging and debugging.
     * Format: {@code ModelActivityData{detectedActivity=..., confidence=..., timestamp=...}}.
     *
     * @return compact string representation of this instance
     */
    @Override
    public String toString() {
        return "ModelActivityData{" +
                "detectedActivity=" + detectedActivity +
                ", confidence=" + confidence +
                ", timestamp=" + timestamp +
                '}';
    }
}
