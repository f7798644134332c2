/*
 * A Runnable that can also receive a location fix, so pool tasks can pass a LocationData on to the
 * work they wrap.
 */
package app.base;

import app.location3.LocationData;

public interface LocationRunnable extends Runnable {
    void onLocation(LocationData location);
}
