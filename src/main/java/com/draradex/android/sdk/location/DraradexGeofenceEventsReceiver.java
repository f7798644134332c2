package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract class used to receive geofence event <a href="http://developer.android.com/reference/android/content/Intent.html" target="_blank">Intent</a> broadcasts, via <a href="http://developer.android.com/reference/android/content/BroadcastReceiver.html" target="_blank">BroadcastReceiver</a>.
 * <p>
 * Extend this class and implement {@link #onGeofenceEvents(android.content.Context, java.util.List)} to receive the events.
 *
 */
public abstract class DraradexGeofenceEventsReceiver extends BroadcastReceiver {

    static final String TAG = "DraradexGeofenceEventsReceiver";

    public static final int DEFAULT_INDEX = 0;

    /**
     * This is called when Draradex detects a geofence context fired.
     *
     * @param context the application context
     * @param events represents a geofence event
     */
    protected abstract void onGeofenceEvents(Context context, List<DraradexGeofenceEvent> events);

    /**
     * Final so subclasses cannot skip parsing. The string extra "numGeofences" gives the event
     * count, and each event is read from "g_0" to "g_<n-1>". A missing, blank or non-positive
     * count means the callback is not invoked. A non-numeric count throws, is logged, and also
     * skips it.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            Location location = null;

            if (intent != null) {
                location = intent.getParcelableExtra("location");
            }

            if (location != null) {
                final Bundle extras = location.getExtras();

                if (extras != null) {
                    final String numGeofences = extras.getString("numGeofences");

                    if (numGeofences != null && numGeofences.trim().length() > 0) {
                        final int n = Integer.valueOf(numGeofences);

                        if (n > 0) {
                            List<DraradexGeofenceEvent> list = new ArrayList<>(n);

                            for (int i = 0; i < n; i++) {
                                final DraradexGeofenceEvent draradexGeofenceEvent = DraradexGeofenceEvent.fromLocation(location, i);

                                // Unparsable entries are added as null, so the list keeps size n
                                // and stays index-aligned with the extras. Implementations of
                                // onGeofenceEvents must tolerate null elements.
                                list.add(draradexGeofenceEvent);
                            }

                            onGeofenceEvents(context, list);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, null, e);
        }
    }
}
