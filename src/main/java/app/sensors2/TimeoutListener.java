/*
 * Callback run by TimeoutTask when a significant-motion session's 20-second timeout fires.
 */
package app.sensors2;

public interface TimeoutListener {
    void onTimeout();
}
