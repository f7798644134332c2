/*
 * Callback for location results, registered through ProviderLocationService.addLocationListener.
 */
package app.sensors2;

import app.location3.LocationData;

public interface ProviderLocationListener {

    void onLocation(LocationData location);
}
