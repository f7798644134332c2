/*
 * Handles the broadcasts of DefaultNetworkLocationRunner's PendingIntent, which come from
 * LocationManager (provider state or a new location) or from its alarm. It holds a wake lock
 * tagged with the action while it walks the pending requests under their lock. It drops any
 * request marked released, and for each other request uses the time since it was queued to decide
 * whether to serve it now or wait. Serving a due request removes it, stops updates and the alarm,
 * then calls onLocation with a new fix or run() otherwise.
 */
package app.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import app.db.LocationConverter;
import app.listeners.FixComparison;
import app.location3.LocationData;
import app.sensors2.WakeLockDataService;

import java.util.Collection;
import java.util.Iterator;

public final class NetworkLocationReceiver extends BroadcastReceiver {

    public DefaultNetworkLocationRunner runner;

    public NetworkLocationReceiver(DefaultNetworkLocationRunner runnerService) {
        this.runner = runnerService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DefaultNetworkLocationRunner runner = this.runner;
        WakeLockDataService tracker = runner != null ? runner.tracker : null;
        String actionName = runner != null ? runner.actionName : null;
        Collection<PendingLocationRequest> pendingRequests = runner != null ? runner.pendingRequests : null;
        PendingIntent pendingIntent = runner != null ? runner.pendingIntent : null;

        // After close clears this reference or the runner's fields, a late broadcast returns here
        // without taking the wake lock.
        if (runner == null || tracker == null || actionName == null || pendingRequests == null ||  pendingIntent == null) {
            return;
        }

        tracker.acquire(actionName);

        try {
            synchronized (pendingRequests) {
                Iterator<PendingLocationRequest> iterator = pendingRequests.iterator();
                // All requests share one PendingIntent, so alarm or update calls for a later
                // request in this loop replace those made for an earlier one.
                while (iterator.hasNext()) {
                    PendingLocationRequest request = iterator.next();

                    if (request.state == 1) {
                        iterator.remove();
                        continue;
                    }

                    long elapsed = System.currentTimeMillis() - request.timestamp;
                    // A request is due at three quarters of its interval. For example, 60000 gives
                    // 45000, so a request queued 50 s ago is due and one queued 30 s ago is not.
                    long maxUpdateDelay = (long)(request.interval - request.interval * 0.25);

                    boolean hasEnabledState = intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED);
                    // A provider-state broadcast is never handled as a location update, even if it
                    // also carries a location.
                    boolean hasLocationUpdate = !hasEnabledState && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);

                    if (hasEnabledState) {
                        boolean enabled = intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false);

                        // A due request gets run() with no location. A request that is not due
                        // while the provider is disabled stays queued and waits on the alarm for
                        // the remaining time.
                        if (elapsed >= maxUpdateDelay) {
                            iterator.remove();
                            runner.removeUpdates(pendingIntent);
                            request.listener.run();
                        } else if (!enabled) {
                            runner.removeUpdates(pendingIntent);
                            // For example, with interval 60000 and 20000 elapsed, the alarm is
                            // asked for 40000 and capped to 15000. A request that is not due while
                            // the provider is enabled is left as it is.
                            runner.scheduleAlarm(request.interval - elapsed);
                        }

                    } else if (hasLocationUpdate) {
                        if (elapsed >= maxUpdateDelay) {
                            iterator.remove();
                            runner.removeUpdates(pendingIntent);

                            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                            LocationData locationData = LocationConverter.fromLocation(location);

                            boolean sendData = false;

                            if (locationData != null) {
                                LocationData lastLocation = runner.lastLocation;
                                // A fix is sent only when there is no earlier one or
                                // isDifferentPlanar returns true against the last delivered fix. A
                                // null conversion or a matching fix falls back to run().
                                sendData = lastLocation == null || FixComparison.isDifferentPlanar(locationData, lastLocation);
                            }

                            if (sendData) {
                                // lastLocation is shared by all requests, so a fix sent to one
                                // request becomes the reference for the next.
                                runner.lastLocation = locationData;
                                request.listener.onLocation(locationData);
                            } else {
                                request.listener.run();
                            }

                        } else {
                            // Example: interval 180000 with 60000 elapsed leaves 120000, over 60
                            // s, so network updates are requested again for 120 s. Interval 60000
                            // with 40000 elapsed leaves 20000, so only an alarm is set.
                            long remaining = request.interval - elapsed;

                            // retry network updates for the remaining interval, else fall back to the alarm
                            if (remaining > 60000L) {
                                if (!runner.requestNetworkUpdates(remaining)) {
                                    runner.removeUpdates(pendingIntent);
                                    runner.scheduleAlarm(remaining);
                                }
                            } else {
                                runner.removeUpdates(pendingIntent);
                                runner.scheduleAlarm(remaining);
                            }
                        }
                    } else {

                        // A broadcast with neither extra, such as the runner's own alarm, serves
                        // the request if due and otherwise re-arms the alarm for its remaining
                        // time.
                        if (elapsed >= maxUpdateDelay) {
                            iterator.remove();
                            runner.removeUpdates(pendingIntent);
                            request.listener.run();
                        } else {
                            runner.scheduleAlarm(request.interval - elapsed);
                        }

                    }

                }
            }
        } finally {
            // The wake lock is released even when a listener callback throws.
            tracker.release(actionName);
        }
    }

}
