/*
 * Registers geofences with the GeofencingClient and relays the resulting events through a local
 * receiver. Loads, additions and updates from GeofenceServiceBase all go through addGeofences.
 * Removals go through either prefixed-id removal or PendingIntent-wide removal, and each task gets
 * a matching success and failure listener. start and stop only attach and detach the local
 * receiver, and the client is created lazily and cached. onReset unregisters the receiver, clears
 * its back-reference and drops the context, after which every method returns without effect.
 */
package geofence4;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.db.LocationPermissions;
import app.geofence.model.GeofenceData;
import keys.PrefixKeys;
import geofence2.GeofenceServiceBase;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.draradex.locationengine.apklib.geofence.data.LocationEngineGeofenceEventReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public final class GoogleGeofenceProvider extends GeofenceServiceBase {

    /**
     * Fetched the first time any method that uses the client needs it, then cached; onReset clears
     * it.
     */
    public GeofencingClient geofencingClient;
    public Context context;
    /**
     * Created in the constructor with a reference back to this provider.
     */
    public GeofenceEventReceiver receiver;

    @Override
    public final void onGeofencesLoaded(ArrayList geofences) {
        // All loaded geofences go into one request. Nothing happens when addGeofences returns
        // null because context is null.
        Task task = this.addGeofences((GeofenceData[]) geofences.toArray(new GeofenceData[geofences.size()]));
        if (task != null) {
            // Both listeners receive the same list, so each reports the ids of every geofence in
            // that one request.
            task.addOnSuccessListener(new AddGeofencesSuccessListener(geofences)).addOnFailureListener(new AddGeofencesFailureListener(geofences));
        }

    }

    @Override
    public final void onReset() {
        // After reset, context is null, so every later add, remove, start or removeAllGeofences
        // call does nothing.
        this.geofencingClient = null;
        GeofenceEventReceiver receiver = this.receiver;
        if (receiver != null) {
            if (this.context != null) {
                LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
            }

            // Clearing the back-reference turns any broadcast still queued for this receiver into
            // a no-op.
            receiver.geofenceProvider = null;
        }

        this.receiver = null;
        this.context = null;
    }

    @Override
    public final void onRemoved(GeofenceData geofence) {
        // Uses the cached client or creates one. After onReset the context is null, the client
        // stays null and nothing is removed.
        GeofencingClient client = this.context != null
                ? (this.geofencingClient != null
                ? this.geofencingClient
                : (this.geofencingClient = LocationServices.getGeofencingClient(this.context)))
                : null;
        if (client != null) {
            // Removes by the prefixed request id, matching what addGeofences registered.
            Task task = client.removeGeofences(Arrays.asList(new String[]{PrefixKeys.withPrefix(geofence.id)}));
            // The task comes straight from the client, so unlike the result of addGeofences it is
            // never null here.
            task.addOnSuccessListener(new RemoveGeofenceSuccessListener(geofence)).addOnFailureListener(new RemoveGeofenceFailureListener(geofence));
        }

    }

    @Override
    public final void stop(Map options) {
        // Only detaches the local receiver; geofences already registered with the client stay
        // until onRemoved or removeAllGeofences removes them.
        if (this.context != null) {
            if (this.receiver != null) {
                LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
            }
        }
    }

    @Override
    public final void removeAllGeofences() {
        GeofencingClient client = this.context != null
                ? (this.geofencingClient != null
                ? this.geofencingClient
                : (this.geofencingClient = LocationServices.getGeofencingClient(this.context)))
                : null;
        // Request code, target class and flags must match addGeofences so that this resolves to
        // the same PendingIntent.
        PendingIntent pendingIntent = this.context != null
                ? PendingIntent.getBroadcast(
                this.context,
                795663,
                new Intent(this.context, LocationEngineGeofenceEventReceiver.class),
                LocationPermissions.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true)
        ) : null;
        if (client != null && pendingIntent != null) {
            // Removing by PendingIntent clears every geofence added through addGeofences, whatever
            // its id.
            Task task = client.removeGeofences(pendingIntent);
            task.addOnSuccessListener(new RemoveAllGeofencesSuccessListener()).addOnFailureListener(new RemoveAllGeofencesFailureListener());
        }

    }


    @Override
    public final void onUpdated(GeofenceData geofence) {
        // Adding again under the same request id replaces the geofence the client already holds,
        // so changed coordinates or a changed radius take effect.
        Task task = this.addGeofences(geofence);
        if (task != null) {
            task.addOnSuccessListener(new EnableGeofenceSuccessListener(geofence))
                    .addOnFailureListener(new EnableGeofenceFailureListener(geofence));
        }
    }

    @Override
    public final void onAdded(GeofenceData geofence) {
        // Each addition is its own request holding one geofence; a null task means the provider
        // was reset, and no listener is attached.
        Task task = this.addGeofences(geofence);
        if (task != null) {
            task.addOnSuccessListener(new AddGeofenceSuccessListener(geofence))
                    .addOnFailureListener(new AddGeofenceFailureListener(geofence));
        }
    }

    @Override
    public final void start(Map options) {
        // Registers only when a client can be obtained. Geofences are added through onAdded,
        // onUpdated and onGeofencesLoaded, not here.
        if (this.context != null) {
            if (this.receiver != null) {
                GeofencingClient client = this.context != null ? (this.geofencingClient != null ? this.geofencingClient : (this.geofencingClient = LocationServices.getGeofencingClient(this.context))) : null;
                if (client != null) {
                    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.receiver, new IntentFilter("geofenceEvent03022017"));
                }
            }
        }
    }

    /**
     * Builds one GeofencingRequest for all the given geofences and returns the client's task, or
     * null once the context is gone; callers must check for null before attaching listeners.
     */
    public final Task addGeofences(GeofenceData... geofences) {
        GeofencingClient client = context != null
                ? (geofencingClient != null
                ? geofencingClient
                : (geofencingClient = LocationServices.getGeofencingClient(context)))
                : null;

        // For this request code and intent the system returns the same PendingIntent on every
        // call, so every add and removeAllGeofences share one target.
        PendingIntent pendingIntent = context != null
                ? PendingIntent.getBroadcast(
                context,
                795663,
                new Intent(context, LocationEngineGeofenceEventReceiver.class),
                LocationPermissions.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true)
        ) : null;
        if (client != null && pendingIntent != null) {
            ArrayList geofenceList = new ArrayList();

            for (GeofenceData geofence : geofences) {
                // The radius is raised to at least 100 metres, so 40 becomes 100 while 250 stays
                // 250. Transition types 3 mean enter plus exit.
                geofenceList.add((new Geofence.Builder()).setRequestId(PrefixKeys.withPrefix(geofence.id)).setCircularRegion(geofence.latitude, geofence.longitude, Math.max(geofence.radius, 100)).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(3).build());
            }
            // The enter trigger reports enter immediately for geofences the device is already
            // inside.
            return client.addGeofences((new GeofencingRequest.Builder()).setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(geofenceList).build(), pendingIntent);
        }

        return null;
    }

    public GoogleGeofenceProvider(Context context) {
        this.context = context;
        this.receiver = new GeofenceEventReceiver(this);
    }
}
