/*
 * Carries one activity-recognition result: an ordered set of entries, three sensor buffers, a
 * window count and two flags. ActivityStateMachine passes it to each registered listener's
 * dispatchActivity on an ACTIVITY_DATA_UPDATE message.
 */
package app.model;

import app.location3.SensorDataBuffer;
import java.io.Serializable;
import java.util.TreeSet;

public final class ActivityDataArray implements Serializable {
    public int numActivityWindows;

    /**
     * The set is a raw type, so iteration follows the elements' own compareTo. For ActivityData
     * elements, that means the highest confidence comes first.
     */
    public TreeSet activityDataSet;

    public SensorDataBuffer accel;

    public SensorDataBuffer gyro;

    public SensorDataBuffer gravity;

    public boolean stationary;

    public boolean deviceHolding;

    @Override
    public String toString() {
        return "ModelActivityDataArray{" +
                "activityDataSet=" + activityDataSet +
                ", accel=" + accel +
                ", gyro=" + gyro +
                ", gravity=" + gravity +
                ", stationary=" + stationary +
                ", deviceHolding=" + deviceHolding +
                ", numActivityWindows=" + numActivityWindows +
                '}';
    }
}
