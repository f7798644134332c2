/*
 * Callback for network location results, registered through
 * NetworkLocationDataService.addLocationListener.
 */
package app.sensors2;

import app.location3.LocationData;

public interface NetworkLocationListener {

    void onLocation(LocationData location);
}
