/*
 * Drives a label-based state machine that moves between geofence, orbit and stationary
 * sub-handlers, and keeps a stored list of geofences the device has entered. dispatch routes each
 * message by label: start messages go to the matching sub-handler, and end messages set a new
 * label and enqueue the next state's start message back to this controller. Location messages are
 * filtered by transition type and sent to listeners; ingress locations then add their geofence
 * keys to the "ingressGeofenceKeys" preference, and egress locations remove them. onStart begins
 * with GEOFENCE_START, and onStop closes the sub-handlers and drops storage, after which the
 * preference methods do nothing.
 */
package geofence3;

import android.content.SharedPreferences;

import app.channel.ListenerChannel;
import app.channel.MessageChannel;
import app.clientstore.PreferenceStore;
import app.geofence.codec.EntryListFormatter;
import app.geofence.codec.EntryListParser;
import app.geofence.model.GeofenceBreach;
import app.geofence.model.GeofenceEvent;
import app.geofence.model.GeofenceId;
import app.geofence.model.QueuedLocation;
import geofence.GeofenceContext;
import location.geofence.GeofenceOrbitController;
import location.geofence.GeofenceStartHandler;
import motion.stationary.StationaryDetector;

import ads.ArrayUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public final class GeofenceController extends ListenerChannel {
    /**
     * Preference-backed store from the context; null after onStop, which turns addIngressGeofences
     * and removeEgressGeofences into no-ops.
     */
    public PreferenceStore storage;

    /**
     * The three sub-handlers are closed and nulled in onStop; dispatch checks each for null before
     * forwarding to it.
     */
    public GeofenceStartHandler geofenceState;
    public GeofenceOrbitController orbitState;
    public StationaryDetector stationaryState;

    public GeofenceController(GeofenceContext engineContext) {
        // The controller starts in GEOFENCE_STATE.
        super(engineContext, "GEOFENCE_STATE");
        this.storage = engineContext.getLocationEngineSimpleDataStore();
        this.geofenceState = new GeofenceStartHandler(engineContext);
        this.orbitState = new GeofenceOrbitController(engineContext);
        this.stationaryState = new StationaryDetector(engineContext);
    }

    @Override
    public final void dispatch(MessageChannel sender, String label, Object msg) {
        // Messages are ignored while this.label is null.
        if (this.label != null) {
            try {
                // Labels are compared with ==, so a branch matches only when the sender passes the
                // same String instance, such as the same literal; an equal string built at runtime
                // falls through every branch and is ignored.
                if (label == "GEOFENCE_START") {
                    GeofenceStartHandler state = this.geofenceState;
                    if (state != null) {
                        state.enqueue(this, "GEOFENCE_START", null);
                    }
                } else {
                    if (label == "GEOFENCE_EGRESS_LOCATION") {
                        // Egress: the filtered breaches go to listeners first, then their keys are
                        // taken out of the stored ingress list.
                        QueuedLocation sent = (QueuedLocation) msg;
                        this.filterEvents(sent, true);
                        this.removeEgressGeofences(sent);
                    } else if (label == "GEOFENCE_INGRESS_LOCATION") {
                        QueuedLocation sent = (QueuedLocation) msg;
                        this.filterEvents(sent, false);
                        // Ingress: listeners are notified first, then the keys of all breaches in
                        // the location are added to the stored list, whether or not they passed
                        // the filter.
                        this.addIngressGeofences(sent);
                    } else if (label == "GEOFENCE_PASSIVE_LOCATION") {
                        QueuedLocation sent = (QueuedLocation) msg;
                        // Passive locations reach listeners unfiltered and leave the stored keys
                        // untouched.
                        this.notifyListeners(sent);
                    } else if (label == "GEOFENCE_END") {
                        // The enqueued STATIONARY_START comes back through dispatch and is then
                        // forwarded to the stationary detector.
                        this.setLabel("STATIONARY_STATE");
                        this.enqueue(this, "STATIONARY_START", null);
                    } else if (label == "GEOFENCE_END_ORBIT") {
                        this.setLabel("GEOFENCE_ORBIT_STATE");
                        this.enqueue(this, "GEOFENCE_ORBIT_START", null);
                    } else if (label == "STATIONARY_START") {
                        StationaryDetector detector = this.stationaryState;
                        if (detector != null) {
                            detector.enqueue(this, "STATIONARY_START", null);
                        }
                    } else if (label == "STATIONARY_END") {
                        this.setLabel("GEOFENCE_STATE");
                        this.enqueue(this, "GEOFENCE_START", null);
                    } else if (label == "GEOFENCE_ORBIT_START") {
                        GeofenceOrbitController orbitController = this.orbitState;
                        if (orbitController != null) {
                            orbitController.enqueue(this, "GEOFENCE_ORBIT_START", null);
                        }
                    } else if (label == "GEOFENCE_ORBIT_END_GEOFENCE_EVENT") {
                        // The geofence event that ended the orbit is carried into the geofence
                        // handler's start message.
                        GeofenceEvent geofenceEvent = (GeofenceEvent) msg;
                        this.setLabel("GEOFENCE_STATE");
                        this.enqueue(this, "GEOFENCE_START_GEOFENCE_EVENT", geofenceEvent);
                    } else if (label == "GEOFENCE_ORBIT_END_STATIONARY") {
                        this.setLabel("STATIONARY_STATE");
                        this.enqueue(this, "STATIONARY_START", null);
                    } else if (label == "GEOFENCE_ORBIT_END") {
                        this.setLabel("GEOFENCE_STATE");
                        this.enqueue(this, "GEOFENCE_START", null);
                    } else if (label == "GEOFENCE_START_GEOFENCE_EVENT") {
                        GeofenceStartHandler state = this.geofenceState;
                        if (state != null) {
                            state.enqueue(this, "GEOFENCE_START_GEOFENCE_EVENT", (GeofenceEvent) msg);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including an unknown transition thrown by filterEvents or a message
                // of the wrong type, resets the label to GEOFENCE_STATE and restarts through
                // onStart.
                e.printStackTrace();
                this.setLabel("GEOFENCE_STATE");
                this.onStart();
            }
        }
    }

    @Override
    public final void onStart() {
        this.enqueue(this, "GEOFENCE_START", null);
    }

    
    //filter out geofence events intended for other components
    public final void filterEvents(QueuedLocation location, boolean egress) {
        Queue breaches = location.pendingQueue;
        // A null or empty breach queue sends nothing to listeners.
        if (breaches != null && breaches.peek() != null) {
            LinkedList filteredBreaches = new LinkedList();

            Iterator entries = breaches.iterator();
            while (entries.hasNext()) {
                GeofenceBreach breach = (GeofenceBreach) entries.next();

                int transition = breach.geofence.event;

                boolean known = false;
                // Each breach's event code is matched against the candidates from
                // ArrayUtils.copyOfPrefix(3), each mapped through ArrayUtils.decrement; the first
                // match decides whether the breach is kept.
                for (int num : ArrayUtils.copyOfPrefix(3)) {
                    if (ArrayUtils.decrement(num) == transition) {
                        // type 1 always passes, type 3 only on egress, type 2 only on ingress
                        if (num == 1 || (egress && num == 3) || (!egress && num == 2)) {
                            filteredBreaches.add(breach);
                        }
                        known = true;
                        break;
                    }
                }
                // A code that matches no candidate throws, so none of this location's breaches
                // reach listeners, even those already kept.
                if (!known) {
                    throw new IllegalArgumentException("event does not exist: " + transition);
                }
            }

            //filter out the events targeted for other geofence objects

            if (filteredBreaches.size() > 0) {
                // Listeners get a copy of the location holding only the kept breaches; the
                // incoming location's queue is left unchanged.
                QueuedLocation filteredEvents = new QueuedLocation(location);
                filteredEvents.direction = location.direction;
                filteredEvents.pendingQueue = filteredBreaches;

                this.notifyListeners(filteredEvents);
            }
        }
    }

    @Override
    public final void onStop() {
        // Each sub-handler is closed and then nulled, so later dispatches skip it instead of
        // forwarding to a closed handler.
        MessageChannel state = this.geofenceState;
        if (state != null) {
            state.close();
            this.geofenceState = null;
        }

        GeofenceOrbitController orbitController = this.orbitState;
        if (orbitController != null) {
            orbitController.close();
            this.orbitState = null;
        }

        StationaryDetector detector = this.stationaryState;
        if (detector != null) {
            detector.close();
            this.stationaryState = null;
        }

        // Dropping storage stops any later change to the stored ingress keys.
        this.storage = null;
    }

    /**
     * Appends each breach's geofence key to the stored ingress list unless already present, and
     * writes back only when something was added. Example: stored [A], breaches A, B, B gives [A,
     * B] with one add and one write.
     */
    public final void addIngressGeofences(QueuedLocation location) {
        PreferenceStore store = this.storage;
        if (store != null) {
            Queue breaches = location.pendingQueue;
            if (breaches != null && breaches.peek() != null) {
                SharedPreferences preferences = store.prefs;
                String geofenceKeys = preferences != null ? preferences.getString("ingressGeofenceKeys", null) : null;
                ArrayList ids = (geofenceKeys != null) ? EntryListParser.parseEntries(geofenceKeys) : null;
                // A missing preference starts from an empty list.
                ids = ids != null ? ids : new ArrayList();
                int size = 0;
                int addCount = 0;

                Iterator breachIter = breaches.iterator();
                GeofenceId geofenceId = null;
                int i = 0;
                boolean exists = false;
                while (breachIter.hasNext()) {

                    geofenceId = (((GeofenceBreach) breachIter.next())).geofence.getKey();

                    // The size is read again for each breach, so a key added earlier in this call
                    // counts as existing and is not added twice.
                    size = ids.size();
                    for (i = 0, exists = false; i < size; ++i) {
                        if (geofenceId.equals(ids.get(i))) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        ++addCount;
                        ids.add(geofenceId);
                    }
                }

                if (addCount > 0) {
                    geofenceKeys = EntryListFormatter.formatEntries(ids);
                    preferences = store.prefs;
                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("ingressGeofenceKeys", geofenceKeys);
                        // commit writes the preference synchronously before returning.
                        editor.commit();
                    }
                }
            }
        }
    }

    /**
     * Removes one stored entry for each breach key that matches, and writes back only if something
     * was removed. Example: stored [A, B], breaches B, C gives [A] with one removal.
     */
    public final void removeEgressGeofences(QueuedLocation location) {
        PreferenceStore store = this.storage;
        if (store != null) {
            Queue breaches = location.pendingQueue;
            if (breaches != null && breaches.peek() != null) {
                SharedPreferences preferences = store.prefs;
                String geofenceKeys = preferences != null ? preferences.getString("ingressGeofenceKeys", null) : null;
                ArrayList keys = (geofenceKeys != null) ? EntryListParser.parseEntries(geofenceKeys) : null;
                //only work through existing entries
                if (keys != null && keys.size() > 0) {
                    int removeCount = 0;
                    Iterator breachIter = breaches.iterator();
                    GeofenceId geofenceId = null;
                    Iterator iter = null;

                    while (breachIter.hasNext()) {
                        geofenceId = ((GeofenceBreach) breachIter.next()).geofence.getKey();

                        iter = keys.iterator();

                        GeofenceId existing = null;

                        while (iter.hasNext()) {
                            existing = (GeofenceId) iter.next();
                            if (geofenceId.equals(existing)) {
                                iter.remove();
                                ++removeCount;
                                // The break removes only the first matching entry for each breach.
                                break;
                            }
                        }
                    }

                    if (removeCount > 0) {
                        // The list is written back even when every entry has been removed.
                        geofenceKeys = EntryListFormatter.formatEntries(keys);
                        preferences = store.prefs;
                        if (preferences != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("ingressGeofenceKeys", geofenceKeys);
                            editor.commit();
                        }

                    }
                }
            }
        }
    }
}
