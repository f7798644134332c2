/*
 * Callback that receives each location fix a location data service delivers.
 */
package app.sensors2;

import app.location3.LocationData;

public interface LocationDataListener {

    /**
     * Implemented by objects held in LocationDataService.locationListeners.
     */
    void onLocation(LocationData location);
}
