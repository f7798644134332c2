/*
 * Callback reporting, once per 15-sample window, whether significant motion was seen.
 */
package app.sensors2;

public interface SignificantMotionListener {
    void onSignificantMotion(boolean detected);
}
