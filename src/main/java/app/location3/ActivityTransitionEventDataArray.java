/*
 * Serializable pairing of an untyped list of transition events with one timestamp; toString prints
 * the list through the list's own toString.
 */
package app.location3;

import java.io.Serializable;
import java.util.List;

public final class ActivityTransitionEventDataArray implements Serializable {

    public List activityTransitionEventDataList;
    public long timestamp;

    @Override
    public String toString() {
        return "ModelActivityTransitionEventDataArray{" +
                "activityTransitionEventDataList=" + activityTransitionEventDataList +
                ", timestamp=" + timestamp +
                '}';
    }
}
