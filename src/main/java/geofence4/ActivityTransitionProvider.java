/*
 * Subscribes to activity transition updates through the ActivityRecognitionClient and passes them
 * out through the receiver it owns. start builds a broadcast PendingIntent aimed at a separate
 * receiver class, checks the activity recognition permission, registers the local receiver for its
 * action, and requests enter and exit transitions for three activities. stop rebuilds an identical
 * PendingIntent so the client can match and cancel the same subscription. onReset cuts the link
 * between the provider, its receiver and its context. The client is created lazily and cached in a
 * field that start and stop share.
 */
package geofence4;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.db.LocationPermissions;
import geofence2.CallbackRegistry;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.draradex.locationengine.apklib.geofence.data.LocationEngineGeofenceTransitionEventReceiver;

import java.util.ArrayList;
import java.util.Map;

public final class ActivityTransitionProvider extends CallbackRegistry {

    /**
     * Set by the constructor and set to null by onReset; start and stop do nothing while it is
     * null.
     */
    public Context context;
    public ActivityTransitionEventReceiver transitionReceiver;
    /**
     * Created the first time start or stop needs it, then reused until onReset drops it.
     */
    public ActivityRecognitionClient activityRecognitionClient;

    /**
     * The receiver keeps a reference back to this provider so it can reach the callback queue.
     */
    public ActivityTransitionProvider(Context context) {
        this.context = context;
        transitionReceiver = new ActivityTransitionEventReceiver(this);
    }


    @Override
    public final void start(Map options) {
        Context context = this.context;
        ActivityTransitionEventReceiver activityTransitionEventReceiver = transitionReceiver;
        PendingIntent pendingIntent = null;

        // PendingIntent that receives the transition updates
        if (context != null) {
            // stop uses the same request code and target class. The system matches PendingIntents
            // by request code and intent, so changing either one here alone would make stop cancel
            // a different PendingIntent.
            pendingIntent = PendingIntent.getBroadcast(
                    context,
                    1934339,
                    new Intent(
                            context,
                            LocationEngineGeofenceTransitionEventReceiver.class
                    ),
                    LocationPermissions.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true)
            );

        }

        if (context != null && activityTransitionEventReceiver != null && pendingIntent != null) {
            ActivityRecognitionClient activityRecognitionClient = null;
            if (context != null) {
                // Reuses the cached client, or fetches one and stores it so stop can use it.
                activityRecognitionClient = this.activityRecognitionClient != null
                        ? this.activityRecognitionClient
                        : (this.activityRecognitionClient = ActivityRecognition.getClient(context));
            }

            if (activityRecognitionClient != null) {
                // Make sure permission is granted
                String permission = LocationPermissions.getActivityRecognitionPermission();
                int granted = context.checkPermission(permission, Process.myPid(), Process.myUid());

                // When permission is denied, the local receiver is not registered and no updates
                // are requested.
                if (granted == PackageManager.PERMISSION_DENIED) {
                    return;
                }

                // Listens on the local action only; the platform's updates go to the
                // PendingIntent's target class.
                LocalBroadcastManager.getInstance(context).registerReceiver(activityTransitionEventReceiver, new IntentFilter("geofenceTransitionEvent07302003"));
                // Six entries, enter and exit for STILL, IN_VEHICLE and WALKING; activities not
                // listed here produce no updates.
                ArrayList transitions = new ArrayList();

                // STILL
                transitions.add(new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());
                transitions.add(new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

                // IN_VEHICLE
                transitions.add(new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());
                transitions.add(new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

                // WALKING
                transitions.add(new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());
                transitions.add(new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

                ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

                // The task is asynchronous. Success and failure are seen only by the two
                // listeners, so start returns before the subscription is confirmed.
                activityRecognitionClient.requestActivityTransitionUpdates(request, pendingIntent)
                        .addOnSuccessListener(new RequestActivityTransitionsSuccessListener())
                        .addOnFailureListener(new RequestActivityTransitionsFailureListener());
            }
        }
    }


    /**
     * Undoes start: unregisters the local receiver and, only while the permission is still
     * granted, cancels updates for the matching PendingIntent. After onReset the context is null
     * and this does nothing, so call stop before onReset if the updates should end.
     */
    @Override
    public final void stop(Map options) {
        Context context = this.context;
        ActivityTransitionEventReceiver activityTransitionEventReceiver = transitionReceiver;

        ActivityRecognitionClient activityRecognitionClient = null;
        if (context != null) {
            activityRecognitionClient = this.activityRecognitionClient != null
                    ? this.activityRecognitionClient
                    : (this.activityRecognitionClient = ActivityRecognition.getClient(context));
        }

        PendingIntent pendingIntent = null;
        if (context != null) {
            pendingIntent = PendingIntent.getBroadcast(
                    context,
                    1934339,
                    new Intent(
                            context,
                            LocationEngineGeofenceTransitionEventReceiver.class
                    ),
                    LocationPermissions.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true)
            );
        }

        if (context != null && activityTransitionEventReceiver != null && activityRecognitionClient != null && pendingIntent != null) {
            // Runs even when start returned early because the permission was denied;
            // LocalBroadcastManager ignores a receiver that was never registered.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(activityTransitionEventReceiver);

            int granted = context.checkPermission(
                    LocationPermissions.getActivityRecognitionPermission(),
                    Process.myPid(), Process.myUid());

            // If the permission was revoked after start, the removal request is skipped, but the
            // local receiver was still unregistered above.
            if (granted == PackageManager.PERMISSION_GRANTED) {
                activityRecognitionClient.removeActivityTransitionUpdates(pendingIntent)
                        .addOnSuccessListener(new RemoveActivityTransitionsSuccessListener())
                        .addOnFailureListener(new RemoveActivityTransitionsFailureListener());
            }
        }
    }


    /**
     * Drops only local references; any active transition subscription stays with the client.
     */
    @Override
    public final void onReset() {
        activityRecognitionClient = null;
        ActivityTransitionEventReceiver activityTransitionEventReceiver = this.transitionReceiver;
        if (activityTransitionEventReceiver != null) {
            if (context != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(activityTransitionEventReceiver);
            }

            // Clearing the back-reference turns a broadcast already on its way to this receiver
            // into a no-op instead of reaching a reset provider.
            activityTransitionEventReceiver.activityTransitionProvider = null;
        }

        transitionReceiver = null;
        context = null;
    }
}
