/*
 * Pairs a registered callback with the System.currentTimeMillis value recorded when
 * CallbackRegistry added it.
 */
package geofence2;

public final class CallbackEntry {

    public final GeofenceCallback callback;
    public final long timestamp;

    public CallbackEntry(GeofenceCallback callback, long timestamp) {
        super();
        this.callback = callback;
        this.timestamp = timestamp;
    }

}
