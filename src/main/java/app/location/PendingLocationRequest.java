package app.location;

import app.base.LocationRunnable;

public final class PendingLocationRequest {

    public long timestamp;

    public LocationRunnable listener;

    /**
     * Holds the requested update interval in milliseconds, set from intervalMs.
     */
    public long interval;

    // 1 once the request has been served or released
    public int state;
}
