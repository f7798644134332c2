/*
 * Serves each queued LocationRunnable after about its requested interval, with a network-provider
 * fix through onLocation or a plain run() call. createIntent queues a PendingLocationRequest and
 * points one broadcast PendingIntent either at LocationManager network updates or at an exact
 * alarm capped at 15 s. Network updates are used for intervals over 60 s when permission and the
 * provider allow. NetworkLocationReceiver gets that broadcast and decides per request whether to
 * serve, wait or re-arm, calling back into scheduleAlarm, requestNetworkUpdates and removeUpdates.
 * Failures and missing permission are reported through the engine's ErrorDataService. lastLocation
 * holds the last fix delivered, for the receiver to compare against.
 */
package app.location;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Process;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import app.base.LocationRunnable;
import app.base.PendingIntentProvider;
import app.clientstore.engine.EngineContext;
import app.db.LocationPermissions;
import app.location3.ErrorData;
import app.location3.LocationData;
import app.log.ErrorLogger;
import app.sensors2.ErrorDataService;
import app.sensors2.WakeLockDataService;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class DefaultNetworkLocationRunner extends PendingIntentProvider {

    /**
     * One action string serves as the receiver's filter, the PendingIntent's action and the
     * receiver's wake-lock tag.
     */
    public String actionName;

    public Context context;

    public ErrorDataService callbacks;
    public WakeLockDataService tracker;

    /**
     * Requests in arrival order; releaseHandle and the receiver iterate it under its own lock.
     */
    public ConcurrentLinkedQueue<PendingLocationRequest> pendingRequests = new ConcurrentLinkedQueue<>();

    public LocationManager locationManager;
    public AlarmManager alarmManager;

    public PendingIntent pendingIntent;

    public NetworkLocationReceiver receiver;

    public LocationData lastLocation;

    @Override
    public final PendingIntent createIntent(LocationRunnable listener, long intervalMs) {

        ConcurrentLinkedQueue<PendingLocationRequest> pendingRequests = this.pendingRequests;
        PendingIntent pendingIntent = this.pendingIntent;

        // Both fields are null after close, so a request made then returns null and queues
        // nothing.
        if (pendingRequests == null || pendingIntent == null) {
            return null;
        }

        PendingLocationRequest pending = new PendingLocationRequest();
        pending.timestamp = System.currentTimeMillis();
        pending.listener = listener;
        pending.interval = intervalMs;
        pendingRequests.add(pending);

        // Clearing earlier network updates and alarms on the shared PendingIntent means only the
        // schedule chosen below is active.
        removeUpdates(pendingIntent);

        // Example: 120000 ms with permission and an enabled network provider asks for network
        // updates every 120 s. 30000 ms, or a failed request, sets an alarm instead, capped at
        // 15000 ms.
        if (intervalMs > 60000L && requestNetworkUpdates(intervalMs)) {
            return pendingIntent;
        }

        scheduleAlarm(intervalMs);

        return pendingIntent;
    }

    public final void scheduleAlarm(long delayMs) {

        AlarmManager alarmManager = this.alarmManager;
        PendingIntent pendingIntent = this.pendingIntent;

        if (alarmManager != null && pendingIntent != null) {
            // Long waits are reached in steps because the receiver re-arms on each alarm. For
            // example, a 40000 ms request fires at 15 s and re-arms for 15 s; at 30 s it has
            // reached three quarters of its interval and is served.
            if (delayMs > 15000L) {
                delayMs = 15000L;
            }

            // Elapsed time since boot with wakeup, so the alarm wakes the device and is not moved
            // by wall-clock changes.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pendingIntent);
        }
    }

    @Override
    public final void releaseHandle(Object handle) {
        ConcurrentLinkedQueue<PendingLocationRequest> pendingRequests = this.pendingRequests;
        if (pendingRequests == null) {
            return;
        }

        // Removes leading requests already marked 1 and marks the first unmarked one as released,
        // and the receiver later drops it. For example, states [1, 1, 0, 0] become [1, 0] after
        // one call.
        synchronized (pendingRequests) {
            Iterator<PendingLocationRequest> iterator = pendingRequests.iterator();

            while (iterator.hasNext()) {
                PendingLocationRequest request = iterator.next();
                if (request.state != 1) {
                    request.state = 1;
                    break;
                }
                iterator.remove();
            }
        }

        // Then stops network updates and the alarm for the given PendingIntent, even when other
        // requests remain queued.
        removeUpdates((PendingIntent) handle);
    }

    @Override
    public final void close() {
        // Clearing actionName and unlinking the receiver first makes a broadcast that arrives
        // during teardown return early.
        actionName = null;

        if (receiver != null) {
            Context context = this.context;

            if (context != null) {
                context.unregisterReceiver(receiver);
            }

            receiver.runner = null;
            receiver = null;
        }

        lastLocation = null;

        if (pendingIntent != null) {
            // removeUpdates runs before the service references are nulled below, because it does
            // nothing once any of them is null.
            removeUpdates(pendingIntent);
            pendingIntent = null;
        }

        if (pendingRequests != null) {
            pendingRequests.clear();
            pendingRequests = null;
        }

        tracker = null;
        context = null;
        alarmManager = null;
        callbacks = null;
        locationManager = null;
    }

    public DefaultNetworkLocationRunner(EngineContext engineContext, Context context, String actionName) {
        this.context = context;
        this.actionName = actionName;

        receiver = new NetworkLocationReceiver(this);
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(actionName), ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent intent = new Intent(actionName);
        // Limiting the broadcast to this package keeps it inside the app. LocationManager adds
        // fixes and provider state to it as extras that the receiver reads.
        intent.setPackage(context.getPackageName());
        int pendingIntentFlag = LocationPermissions.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true);
        pendingIntent = PendingIntent.getBroadcast(context, actionName.hashCode(), intent, pendingIntentFlag);

        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        callbacks = engineContext.getErrorDataService();

        tracker = engineContext.getWakeLockDataService();
    }


    /**
     * Returns true only when coarse location is granted, the network provider is enabled and the
     * request did not throw; on false, callers fall back to an alarm. A minimum distance of 0
     * makes updates depend on time alone.
     */
    public final boolean requestNetworkUpdates(long intervalMs) {

        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        PendingIntent pendingIntent = this.pendingIntent;
        ErrorDataService callbacks = this.callbacks;

        if (context == null || locationManager == null || pendingIntent == null || callbacks == null) {
            return false;
        }

        boolean enabled = false;

        // The permission is checked for this process, and a refusal is dispatched as ErrorData
        // rather than thrown.
        int permissionState = context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid());
        if (permissionState == PackageManager.PERMISSION_GRANTED) {

            try {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMs, 0, pendingIntent);
                    enabled = true;
                }
            }  catch (Exception e) {
                ErrorLogger.logError("DefaultNetworkLocationRunnerService", e);
                ErrorData message = new ErrorData(e);
                callbacks.dispatch(message);
            }

        } else {
            ErrorData message = new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_COARSE_LOCATION);
            callbacks.dispatch(message);
        }

        return enabled;
    }

    /**
     * Does nothing once close has nulled any of the four references. Without the permission, the
     * location-update removal is skipped and reported, but the alarm on the same PendingIntent is
     * still cancelled.
     */
    public final void removeUpdates(PendingIntent pendingIntent) {

        // not checking pendingIntent, allow cancels if we have an AlarmManager
        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        ErrorDataService callbacks = this.callbacks;
        AlarmManager alarmManager = this.alarmManager;

        if (context != null && locationManager != null && callbacks != null && alarmManager != null) {
            int permissionState = context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid());

            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                try {
                    locationManager.removeUpdates(pendingIntent);
                } catch (Exception e) {
                    ErrorLogger.logError("DefaultNetworkLocationRunnerService", e);
                    ErrorData message = new ErrorData(e);
                    callbacks.dispatch(message);
                }

            } else {
                ErrorData message = new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_COARSE_LOCATION);
                callbacks.dispatch(message);
            }

            alarmManager.cancel(pendingIntent);
        }

    }

}
