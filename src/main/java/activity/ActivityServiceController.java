/*
 * Keeps clients registered in three broadcast groups (activity changes, every activity update,
 * device holding) and pushes detected activities to them as explicit broadcasts. onMessage
 * registers clients for ids 0 to 2, replaying cached data to a new change or holding client once
 * the module's session exists, and unregisters them for ids 3 to 5. broadcastActivities turns each
 * non-empty update into Bundles, caches them with the stationary and holding flags, then sends to
 * each group. onListenerAdded and onListenerRemoved put this controller into or take it out of the
 * module's listener queue, and onReleased drops the cache and the last activity.
 */
package activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.activity2.ActivityRecognitionModule;
import app.activity2.ActivityServiceContext;
import app.activity2.ActivityType;
import app.clientstore.ClientRegistry;
import app.clientstore.engine.EngineListener;
import app.clientstore.engine.EngineRequest;
import app.clientstore.model.Client;
import app.listeners.QueueUtil;
import app.log.ErrorLogger;
import app.model.ActivityData;
import app.model.ActivityDataArray;

import com.draradex.locationengine.apklib.LocationEngineService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ActivityServiceController extends ClientRegistry {
    // ---------------------------------------------------
    // field members
    // ---------------------------------------------------
    public ArrayList detectedActivities;
    /**
     * Holding flag from the last non-empty update; replayed to newly registered DeviceHolding
     * clients and sent to that group on every update.
     */
    public boolean deviceHolding;
    /**
     * Stationary flag from the last non-empty update, sent alongside the activity list to change
     * and update clients.
     */
    public boolean stationary;
    /**
     * Leading activity of the last update that reached at least one ActivityChange client; null at
     * first and after onReleased, so the next non-empty update is always treated as a change.
     */
    public ActivityType lastActivity;

    // ---------------------------------------------------
    // ctor
    // ---------------------------------------------------
    public ActivityServiceController(ActivityServiceContext serviceContext, ActivityRecognitionModule subscription, LocationEngineService service,EngineListener engineListener) {
        // The three names are the client groups; cb.type is set to one of them before saveClient
        // or removeClient, and broadcastActivities looks each group up in clientsByType under the
        // same name.
        super("LocationEngineActivityServiceController", serviceContext, subscription, service,engineListener, new String[]{"ActivityChange", "ActivityUpdate", "DeviceHolding"});
    }

    @Override
    public final void onMessage(int id, Object arg) {
        // The cast runs for every id, including unknown ones, so a non-Client argument throws
        // ClassCastException before the switch is reached.
        Client cb = (Client) arg;
        switch (id) {
            // set ActivityChange callback from client
            case 0: {
                ActivityRecognitionModule module = (ActivityRecognitionModule) subscription;
                // The engine service is used as the Android Context that sends every broadcast;
                // without it nothing is saved or sent in cases 0 and 2.
                Context context = this.service;
                // If either the module or the service is missing, the client is not saved at all,
                // unlike case 1 which saves unconditionally.
                if (module != null && context != null) {
                    try {
                        // The type is set before saving so the client is stored as an
                        // ActivityChange client, the group broadcastActivities reads for change
                        // notifications.
                        cb.type = "ActivityChange";
                        //save to clientStore
                        this.saveClient(cb);
                        //check module status, if not started, do not broadcast
                        if (module.session != null) {
                            // send the cached activities to the newly registered client
                            ArrayList activities = this.detectedActivities;
                            if (activities != null) {
                                int count = activities.size();
                                // The replay happens only after at least one non-empty update has
                                // been cached. A client registered before that gets its first
                                // broadcast from broadcastActivities.
                                if (count > 0) {
                                    try {
                                        Intent intent = new Intent();
                                        // An explicit component limits the broadcast to the
                                        // client's own receiver class in its package.
                                        intent.setComponent(new ComponentName(cb.packageName, cb.receiverClass));
                                        intent.putParcelableArrayListExtra("detectedActivities", activities);
                                        // The stationary flag comes from the same update as the
                                        // cached list, so the replay matches what other clients
                                        // last received.
                                        intent.putExtra("stationary", stationary);
                                        context.sendBroadcast(intent);
                                    } catch (Exception e) {
                                        // A failed replay is only logged; the client stays saved
                                        // and still receives later broadcasts.
                                        e.printStackTrace();
                                        ErrorLogger.logError("LocationEngineActivityServiceController", e);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logError("LocationEngineActivityServiceController", e);
                    }
                }
                break;
            }
            // Update clients get no replay; they are saved even before the module starts and
            // receive their first list from broadcastActivities.
            case 1:
                try {
                    cb.type = "ActivityUpdate";
                    this.saveClient(cb);
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.logError("LocationEngineActivityServiceController", e);
                }
                break;
            case 2: {
                ActivityRecognitionModule module = (ActivityRecognitionModule) subscription;
                Context context = this.service;
                if (module != null && context != null) {
                    try {
                        cb.type = "DeviceHolding";
                        this.saveClient(cb);
                        //check module status, if not started, do not broadcast
                        if (module.session != null) {
                            // deviceHolding is a primitive boolean, so the autoboxed value is
                            // never null and the replay below depends only on a non-empty cache.
                            Boolean holding = this.deviceHolding;
                            ArrayList activities = this.detectedActivities;
                            // With no cached list the count is 0, so a holding client registered
                            // before the first update gets nothing until broadcastActivities runs.
                            int count = activities != null ? activities.size() : 0;
                            //also, if device holding cached,then broadcast one
                            if (holding != null && count > 0) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName(cb.packageName, cb.receiverClass));
                                    // Holding broadcasts carry the holding flag and the activity
                                    // list but not the stationary flag.
                                    intent.putExtra("deviceHolding", holding);
                                    intent.putParcelableArrayListExtra("detectedActivities", activities);
                                    context.sendBroadcast(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorLogger.logError("LocationEngineActivityServiceController", e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logError("LocationEngineActivityServiceController", e);
                    }
                }
                break;
            }
            //remove ActivityChange callback from client
            case 3:
                try {
                    cb.type = "ActivityChange";
                    // Cases 3 to 5 differ only in the type set before build(), which picks the
                    // client group removeClient takes the client from.
                    this.removeClient(cb.build());
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.logError("LocationEngineActivityServiceController", e);
                }
                break;
            case 4:
                try {
                    cb.type = "ActivityUpdate";
                    this.removeClient(cb.build());
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.logError("LocationEngineActivityServiceController", e);
                }
                break;
            case 5:
                try {
                    cb.type = "DeviceHolding";
                    this.removeClient(cb.build());
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.logError("LocationEngineActivityServiceController", e);
                }
                break;
            // Unknown ids are ignored after the cast; nothing is saved or removed.
            default:
                break;
        }
    }
    
    /**
     * A null or empty update leaves the previous cache in place and sends nothing. Otherwise it
     * replaces the cache, then notifies change clients only if the leading activity differs, then
     * every update client, then every holding client.
     */
    public final void broadcastActivities(ActivityDataArray array) {
    	Context context=this.service;
    	// Without a service context the update is dropped entirely, so not even the cache is
    	// refreshed.
    	if(context==null){
    		return;
    	}
    	try {
            int activityCount = 0;
            // A null array or null set gives a count of 0, which skips all work below.
            TreeSet activityDataSet = array != null ? array.activityDataSet : null;
            activityCount = activityDataSet != null ? activityDataSet.size() : 0;

            // cache the latest activities and broadcast them to the registered clients
            if (activityCount > 0) {
                ArrayList activities = new ArrayList(activityCount);

                Iterator entries = activityDataSet.iterator();
                ActivityData data = null;
                Bundle bundle = null;
                // Bundles are added in the TreeSet's iteration order, so the first bundle
                // describes the same element that first() returns below. Each carries the activity
                // code, its confidence and its timestamp.
                while (entries.hasNext()) {
                    data = ((ActivityData) entries.next());
                    bundle = new Bundle();
                    bundle.putInt("type", data.detectedActivity.code);
                    bundle.putDouble("confidence", data.confidence);
                    bundle.putLong("timestamp", data.timestamp);
                    activities.add(bundle);
                }

                // The cache and both flags are replaced together, and only for non-empty updates,
                // so replays in onMessage always see values from the same update.
                this.detectedActivities = activities;
                this.stationary = array.stationary;
                this.deviceHolding = array.deviceHolding;

                // The leading activity is the set's first element; the set is already known to be
                // non-empty at this point.
                ActivityType activityType = (activityDataSet!=null&&activityDataSet.size() > 0) ? ((ActivityData) activityDataSet.first()).detectedActivity : null;
                Map callbacks;
                // The comparison is by reference. If lastActivity is type A and this update leads
                // with A, change clients get nothing; if it leads with B, they get the list and
                // lastActivity becomes B.
                if (lastActivity == null || (lastActivity != activityType)) {
                    callbacks = this.clientsByType != null ? ((Map) this.clientsByType.get("ActivityChange")) : null;
                    if (callbacks != null) {
                        int count = callbacks != null ? callbacks.size() : 0;

                        if (count > 0) {
                            for (Iterator iterator = callbacks.values().iterator();
                                 iterator.hasNext(); ) {
                                try {
                                    Client caller = (Client) iterator.next();
                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName(caller.packageName, caller.receiverClass));
                                    intent.putParcelableArrayListExtra("detectedActivities", activities);
                                    intent.putExtra("stationary", stationary);
                                    context.sendBroadcast(intent);
                                } catch (Exception e) {
                                	e.printStackTrace();
                                    ErrorLogger.logError("LocationEngineActivityServiceController", e);
                                }
                            }

                            // lastActivity moves only when at least one change client exists, so
                            // with none registered a later change client still gets the next
                            // update as a change.
                            this.lastActivity = activityType;
                        }
                    }
                }
                
                //update detected activity      
                callbacks = this.clientsByType != null ? ((Map) this.clientsByType.get("ActivityUpdate")) : null;
                if (callbacks != null) {
                    int count = callbacks != null ? callbacks.size() : 0;

                    if (count > 0) {
                        for (Iterator iterator = callbacks.values().iterator();
                             iterator.hasNext(); ) {
                            try {
                                Client caller = (Client) iterator.next();
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName(caller.packageName, caller.receiverClass));
                                intent.putParcelableArrayListExtra("detectedActivities", activities);
                                intent.putExtra("stationary", stationary);
                                context.sendBroadcast(intent);
                            } catch (Exception e) {
                            	e.printStackTrace();
                                ErrorLogger.logError("LocationEngineActivityServiceController", e);
                            }
                        }
                    }
                }
                
                //update device holding
                callbacks = this.clientsByType != null ? (Map) this.clientsByType.get("DeviceHolding") : null;
                if (callbacks != null) {
                    int count = callbacks != null ? callbacks.size() : 0;

                    if (count > 0) {
                        for (Iterator iterator = callbacks.values().iterator();
                             iterator.hasNext(); ) {
                            try {
                                Client client = (Client) iterator.next();
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName(client.packageName, client.receiverClass));
                                intent.putExtra("deviceHolding",deviceHolding);
                                intent.putParcelableArrayListExtra("detectedActivities", activities);
                                context.sendBroadcast(intent);
                            } catch (Exception e) {
                            	e.printStackTrace();
                                ErrorLogger.logError("LocationEngineActivityServiceController", e);
                            }
                        }
                    }
                }                
            }
        
        } catch (Exception e) {
        	// A failure outside the per-client blocks, such as an element that is not
        	// ActivityData, stops the remaining broadcasts; if it happens while the bundles are
        	// being built, the previous cache stays.
        	e.printStackTrace();
            ErrorLogger.logError("LocationEngineActivityServiceController", e);
        }
    }

    @Override
    public final void onListenerAdded(EngineRequest subscription) {
        // The subscription must be an ActivityRecognitionModule, otherwise the cast throws.
        ActivityRecognitionModule module = (ActivityRecognitionModule) subscription;
        ConcurrentLinkedQueue listeners = module.listeners;
        if (listeners != null) {
            // The add runs under the queue's own lock, which onListenerRemoved also takes, so the
            // two never interleave on the same queue.
            synchronized (listeners) {
                QueueUtil.addIfAbsent(listeners, this);
            }
        }
    }

    @Override
    public final void onListenerRemoved(EngineRequest subscription) {
        ActivityRecognitionModule module = (ActivityRecognitionModule) subscription;
        ConcurrentLinkedQueue listeners = module.listeners;
        if (listeners != null) {
            synchronized (listeners) {
                // Same lock as onListenerAdded, so a removal cannot run while an add is in
                // progress on this queue.
                QueueUtil.removeIfPresent(listeners, this);
            }
        }
    }

    @Override
    public final void onReleased() {
        ArrayList detectedActivities = this.detectedActivities;
        if (detectedActivities != null) {
            // The list is emptied in place before the field is dropped; stationary and
            // deviceHolding keep their last values.
            detectedActivities.clear();
            this.detectedActivities = null;
        }
        // Resetting lastActivity makes the first update after a restart a change for
        // ActivityChange clients.
        this.lastActivity=null;
    }

}
