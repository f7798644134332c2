/*
 * Orders GeofenceBreach objects by ascending distance using Double.compare, which places NaN after
 * every number and -0.0 before 0.0.
 */
package geofence2;

import app.geofence.model.GeofenceBreach;
import java.util.Comparator;

public final class ScoreComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        GeofenceBreach breach1 = (GeofenceBreach)obj1;
        GeofenceBreach breach2 = (GeofenceBreach)obj2;
        return Double.compare(breach1.distance, breach2.distance);
    }
}
