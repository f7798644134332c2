/*
 * Callback taking an ArrayList of results, registered through
 * WifiScanDataService.addWakeUpListener.
 */
package app.sensors2;

import java.util.ArrayList;

public interface WifiScanCallback {

    void onScanResults(ArrayList results);
}
