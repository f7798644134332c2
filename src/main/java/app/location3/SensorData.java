/*
 * Immutable, serializable three-axis sample with a timestamp, compared by exact timestamp and by
 * x, y and z within 0.0001 of each other.
 */
package app.location3;

import java.io.Serializable;

public final class SensorData implements Serializable {

    public final long timestamp;
    public final double x;
    public final double y;
    public final double z;

    public SensorData(long t, double x, double y, double z) {
        timestamp = t;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // instanceof also rejects null, and the class is final, so no subclass can be passed.
        if (!(o instanceof SensorData)) {
            return false;
        }

        SensorData that = (SensorData) o;
        if (timestamp != that.timestamp) {
            return false;
        }

        // For example, x values 1.00001 and 1.00009 differ by 0.00008 and count as equal, while
        // 1.0 and 1.001 do not.
        if (Math.abs(that.x - this.x) > 0.0001) {
            return false;
        }

        if (Math.abs(that.y - this.y) > 0.0001) {
            return false;
        }

        if (Math.abs(that.z - this.z) > 0.0001) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Only the timestamp, which equals checks exactly, feeds the hash. The axes are compared
        // within a tolerance, so they are left out.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public final String toString() {
        return "ModelSensorData{" +
                "timestamp=" + timestamp +
                ", x=" + x +
                ", y=" + y +
                ", z=" + z +
                '}';
    }
}
