package app.sensors2;

import app.location3.LocationData;

public interface LocationListener2 {

    /**
     * Implemented by objects held in LocationDataService.locationListeners.
     */
    void onLocation(LocationData location);
}
