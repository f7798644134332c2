/*
 * Tracks which client packages own geofences and delivers geofence breaches to them as broadcasts.
 * Clients arrive through onMessage: code 0 parses geofence fields from the client's tags and adds
 * or updates a GeofenceData in the geofence store. Code 1 removes one geofence and drops the
 * client once its package has no rows left in the geofence table, and code 2 removes all of a
 * package's geofences and the client. onUpdate takes a QueuedLocation, groups its pending breaches
 * by owner package and broadcasts them to each registered client's receiver class. addListener
 * starts the data and event services, onListenerRemoved stops them, and onReleased detaches from
 * the store and the data service's listener queue.
 */
package app.geofence2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;

import app.clientstore.ClientRegistry;
import app.clientstore.PreferenceStore;
import app.clientstore.engine.EngineListener;
import app.clientstore.engine.EngineProperties;
import app.clientstore.engine.EngineRequest;
import app.clientstore.model.Client;
import app.clientstore.model.ClientKey;
import app.db.LocationConverter;
import geofence.GeofenceContext;
import geofence.GeofenceListener;
import geofence.GeofenceManager;
import geofence.GeofencePresenterFactory;
import geofence2.GeofenceDataService;
import geofence2.GeofenceServiceBase;
import app.geofence.codec.EntryListFormatter;
import app.geofence.codec.EntryListParser;
import app.geofence.model.GeofenceBreach;
import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceId;
import app.geofence.model.QueuedLocation;
import app.listeners.AndroidVersion;
import app.listeners.QueueUtil;
import app.location3.LocationData;
import app.log.ErrorLogger;

import com.draradex.android.sdk.location.DraradexGeofenceEventsReceiver;
import com.draradex.locationengine.apklib.LocationEngineService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Geofence dispatcher for geofence breaches. It broadcasts breaches to the owning client
 * packages and keeps the geofences registered by clients in the geofence store.
 */
public final class GeofenceController extends ClientRegistry implements GeofenceListener {

    /** Geofence data store instance */
    public GeofenceManager geofenceStore;
    /**
     * Not final because onReleased sets it to null; every method copies it to a local and
     * null-checks it before use.
     */
    public GeofenceDataService geofenceDataService;
    public final GeofenceServiceBase geofenceEventService;

    /**
     * Takes the store and both services from the context and registers with the store as a
     * listener, so store callbacks reach this controller until onReleased removes it.
     */
    public GeofenceController(final GeofenceContext context, final GeofencePresenterFactory presenterFactory, final LocationEngineService hostService, final EngineListener hostListener) {
        // The single client type "Geofence" matches the type onMessage sets on clients and the
        // ClientKey type onUpdate looks up.
        super("LocationEngineGeofenceServiceController", context, presenterFactory, hostService, hostListener , new String[] { "Geofence" });
        this.geofenceStore = context.getGeofenceManager();
        this.geofenceDataService = context.getGeofenceDataService();
        this.geofenceEventService = context.getGeofenceEventDataService();
        this.geofenceStore.addListener(this);
    }

    @Override
    public final void addListener(final EngineListener listener, final EngineRequest capability) {
        final GeofencePresenterFactory geofenceFactory = (GeofencePresenterFactory) capability;
        final GeofenceContext context = (GeofenceContext) this.component;
        // A null context leaves both engine stores null, and the guard below then turns the whole
        // call into a no-op.
        final PreferenceStore simpleStore = context != null ? context.engine.locationEngineSimpleDataStore : null;
        final GeofenceDataService geofenceService = this.geofenceDataService;
        final EngineProperties locationEng = context != null ? context.engine.locationEngineProperties : null;
        final GeofenceServiceBase geofenceEventService = this.geofenceEventService;
        // Does nothing unless the context and all four stores and services are present.
        if (context != null && simpleStore != null && geofenceService != null && locationEng != null && geofenceEventService != null) {

            String geofenceKeys = null;
            final SharedPreferences preferences = simpleStore.prefs;
            if (preferences != null) {
                // The saved ingress key list lives in shared preferences under
                // "ingressGeofenceKeys"; onUpdated prunes the same entry.
                geofenceKeys = preferences.getString("ingressGeofenceKeys", null);
            }
            Map<String,Object> geofenceParams = null;
            if (geofenceKeys != null) {
                boolean processRecovered = false;
                if (preferences != null) {
                    final String processState = preferences.getString("processKilled", null);
                    // The saved keys are used only when "processKilled" holds exactly "1"; any
                    // other value or a missing entry leaves geofenceParams null.
                    if ("1".equals(processState)) {
                        processRecovered = true;
                    }
                }

                if (processRecovered) { //get the parameters from the store
                    // If parsing returns null, geofenceParams stays null and onStart below
                    // receives null, the same as a normal start.
                    final ArrayList<GeofenceId> geofenceKeyList = EntryListParser.parseEntries(geofenceKeys);
                    if (geofenceKeyList != null) {
                        geofenceParams = new HashMap<String,Object>();
                        geofenceParams.put("ingressGeofenceKeys", geofenceKeyList);
                    }
                }
            }

            final ConcurrentLinkedQueue<EngineListener> listeners = geofenceService.listeners;
            if (listeners != null) {
                // The queue is locked here and in setActive and onReleased, so these adds and
                // removes never interleave; addIfAbsent keeps a single entry even when addListener
                // runs more than once.
                synchronized (listeners) {
                    QueueUtil.addIfAbsent(listeners, this);
                }
            }

            // The data service always starts once the guard passes, but the event service starts
            // only when the Oreo check on the engine properties succeeds.
            geofenceService.onStart(geofenceParams);
            if (AndroidVersion.isAtLeastOreo(locationEng)) {
                geofenceEventService.onStart(null);
            }
        }
    }

    @Override
    public final void onListenerRemoved(final EngineRequest capability) {
        final GeofencePresenterFactory geofenceFactory = (GeofencePresenterFactory) capability;
        final GeofenceDataService geofenceService = this.geofenceDataService;
        final GeofenceServiceBase geofenceEventService = this.geofenceEventService;
        // Both services must be non-null; if either is missing, neither is stopped.
        if (geofenceService != null && geofenceEventService != null) {
            geofenceService.onStop(null);
            geofenceEventService.onStop(null);
        }
    }

    /**
     * Only a true argument has an effect, and only when the data service, engine listener and
     * subscription are all set. It takes this controller off the data service's listener queue and
     * registers the engine listener through the base ClientRegistry.addListener. That super call
     * skips the override above, so onStart is not called from here.
     */
    public final void setActive(final boolean activate) {
        final GeofenceDataService geofenceService = this.geofenceDataService;
        final EngineListener listener = this.engineListener;
        final GeofencePresenterFactory geofenceFactory = (GeofencePresenterFactory) this.subscription;
        if (geofenceService != null && listener != null && geofenceFactory != null) {
            if (activate) {
                final ConcurrentLinkedQueue<EngineListener> listeners = geofenceService.listeners;
                if (listeners != null) {
                    synchronized (listeners) {
                        QueueUtil.removeIfPresent(listeners, this);
                    }
                }
                super.addListener(listener, geofenceFactory);
            }
        }
    }

    @Override
    public final void onReleased() {
        if (this.geofenceStore != null) {
            // The controller leaves the store first, so no store callback arrives after the fields
            // below are cleared.
            this.geofenceStore.removeListener(this);
            this.geofenceStore = null;
        }

        final GeofenceDataService geofenceService = this.geofenceDataService;
        if (geofenceService != null) {
            final ConcurrentLinkedQueue<EngineListener> listeners = geofenceService.listeners;
            if (listeners != null) {
                synchronized (listeners) {
                    // Uses the same queue lock as addListener and setActive.
                    QueueUtil.removeIfPresent(listeners, this);
                }
            }
            this.geofenceDataService = null;
        }

        if (this.geofenceEventService != null) {
            this.geofenceDataService = null;
        }
    }

    // GeofenceListener methods
    @Override
    public final void onAdded(GeofenceData geofence) {

    }

    @Override
    public final void onRemoved(GeofenceData geofence) {

    }

    /**
     * Removes the first stored key equal to the updated geofence's key and writes the shortened
     * list back. Nothing is written when no key matches or the list is empty.
     */
    @Override
    public final void onUpdated(final GeofenceData geofence) {
        final GeofenceContext context = (GeofenceContext) this.component;
        final PreferenceStore simpleStore = context != null ? context.engine.locationEngineSimpleDataStore : null;
        if (context != null && simpleStore != null) {
            final SharedPreferences preferences = simpleStore.prefs;
            final String geofenceKeys = preferences != null ? preferences.getString("ingressGeofenceKeys", null) : null;
            if (geofenceKeys != null) {
                // The stored string is parsed to keys, one matching key is dropped, and the list
                // is formatted back into the same preference entry.
                final ArrayList<GeofenceId> geofenceKeyList = EntryListParser.parseEntries(geofenceKeys);
                if (geofenceKeyList != null && geofenceKeyList.size() > 0) {
                    final GeofenceId geofenceKey = geofence.getKey();
                    Iterator<GeofenceId> iter = geofenceKeyList.iterator();
                    while (iter.hasNext()) {
                        // The loop breaks after the first match, so a key stored twice loses only
                        // one copy per update.
                        if (geofenceKey.equals(iter.next())) {
                            iter.remove(); //remove from list then reformat
                            final String newKeyList = EntryListFormatter.formatEntries(geofenceKeyList);
                            if (preferences != null) {
                                final SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("ingressGeofenceKeys", newKeyList);
                                // commit writes synchronously on the calling thread before the
                                // loop exits.
                                editor.commit();
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns each pending breach into one text record, groups records by owner package and sends
     * them to that package's registered receiver as extras on a Location.
     */
    @Override
    public final void onUpdate(final LocationData location) {
        // this.service is the host Context used for sendBroadcast; when it is null, nothing is
        // sent.
        final Context context = this.service;
        if (context != null) {
            try {
                // Only a QueuedLocation carries breaches; any other LocationData is ignored.
                if (location instanceof QueuedLocation) {
                    final QueuedLocation geofenceLocation = (QueuedLocation) location;
                    final Queue<GeofenceBreach> queue = geofenceLocation.pendingQueue;
                    // peek returning non-null means at least one breach is queued; an empty queue
                    // sends nothing.
                    if (queue != null && queue.peek() != null) {
                        final HashMap<String, Object[]> ownerGeofences = new HashMap<String, Object[]>();
                        final Iterator<GeofenceBreach> iter = queue.iterator();
                        while (iter.hasNext()) {
                            final GeofenceBreach entry = iter.next();
                            final GeofenceData geofence = entry.geofence;
                            String geofenceId = geofence.id;
                            // The pipe separates fields in the record, so pipes inside the id are
                            // escaped; id "a|b" becomes "a%7Cb". Owner and the other fields are
                            // not escaped.
                            if (geofenceId.indexOf("|") != -1) {
                                geofenceId = geofenceId.replaceAll("\\|", "%7C");
                            }
                            final StringBuilder geofenceEventBuffer = new StringBuilder();
                            // Each field is wrapped in double quotes, joined by | and enclosed in
                            // square brackets, in the order id, latitude, longitude, radius,
                            // event, owner, ingress sigma, egress sigma; id "home" gives a record
                            // starting ["home"|".
                            geofenceEventBuffer.append("[\"").append(geofenceId).append("\"|\"").append(geofence.latitude);
                            geofenceEventBuffer.append("\"|\"").append(geofence.longitude).append("\"|\"").append(geofence.radius);
                            geofenceEventBuffer.append("\"|\"").append(geofence.event).append("\"|\"").append(geofence.owner);
                            geofenceEventBuffer.append("\"|\"").append(entry.nSigmaIngress).append("\"|\"").append(entry.nSigmaEgress).append("\"]");
                            final String owner = geofence.owner;
                            Object[] geofenceObjs = ownerGeofences.get(owner);
                            if (geofenceObjs == null) {
                                // Each owner maps to an Object[] of a running count and a list of
                                // records; the count is bumped with every add, so it always equals
                                // the list size.
                                geofenceObjs = new Object[]{Integer.valueOf(0), new ArrayList<String>()};
                                ownerGeofences.put(owner, geofenceObjs);
                            }
                            final int numGeofences = ((Integer)geofenceObjs[0]).intValue();
                            final List<String> geofences = (List<String>)geofenceObjs[1];
                            geofences.add(geofenceEventBuffer.toString());
                            geofenceObjs[0] = Integer.valueOf(numGeofences + 1);
                        }

                        // HashMap order decides which package is sent to first, so the dispatch
                        // order across packages is unspecified.
                        final Iterator<String> pkgIter = ownerGeofences.keySet().iterator();
                        while (pkgIter.hasNext()) {
                            final String pkgName = pkgIter.next();
                            final ClientKey clientKey = new ClientKey("Geofence", pkgName);
                            Client client = null;
                            final ConcurrentHashMap<String, Map<ClientKey, Client>> clients = this.clientsByType;
                            if (clients != null) {
                                // Breaches whose owner has no client under type "Geofence" are
                                // dropped without a broadcast.
                                final Map<ClientKey, Client> clientsByType = clients.get("Geofence");
                                if (clientsByType != null) {
                                    client = clientsByType.get(clientKey);
                                }
                            }
                            if (client != null) {
                                final Object[] geofenceObjs = ownerGeofences.get(pkgName);
                                final int numGeofences = ((Integer)geofenceObjs[0]).intValue();
                                final List<String> geofences = (List<String>)geofenceObjs[1];
                                final String intentFQName = client.receiverClass;
                                // Receivers that extend DraradexGeofenceEventsReceiver get one
                                // broadcast per package carrying every breach as g_0..g_(n-1). If
                                // the receiver class cannot be loaded, Class.forName throws to the
                                // outer catch, and dispatch to the remaining packages stops.
                                if (DraradexGeofenceEventsReceiver.class.isAssignableFrom(Class.forName(intentFQName))) {
                                    final Location dispatchLocation = LocationConverter.toLocation(geofenceLocation);
                                    final Bundle extras = new Bundle();
                                    // The "context" extra carries the queued location's direction;
                                    // the rest of the Location comes from LocationConverter.
                                    extras.putString("context", geofenceLocation.direction);
                                    extras.putString("numGeofences", String.valueOf(numGeofences));
                                    // Two breaches for a package give numGeofences "2" with
                                    // records in g_0 and g_1.
                                    for (int i = 0; i < numGeofences; i++) {
                                        extras.putString("g_" + i, geofences.get(i));
                                    }
                                    dispatchLocation.setExtras(extras);
                                    final Intent intent = new Intent();
                                    // The explicit component limits delivery to the named receiver
                                    // class inside the owner package.
                                    intent.setComponent(new ComponentName(pkgName, intentFQName));
                                    intent.putExtra("location", dispatchLocation);
                                    context.sendBroadcast(intent);
                                } else { //Else send one broadcast per geofence
                                    // Each breach gets its own broadcast, with numGeofences "1"
                                    // and the record in g_0. The inner catch lets the remaining
                                    // breaches for this package still go out after one send fails.
                                    for (int i = 0; i < numGeofences; i++) {
                                        try {
                                            final Location dispatchLocation = LocationConverter.toLocation(geofenceLocation);
                                            final Bundle extras = new Bundle();
                                            extras.putString("context", geofenceLocation.direction);
                                            extras.putString("numGeofences", "1");
                                            extras.putString("g_0", geofences.get(i));
                                            dispatchLocation.setExtras(extras);
                                            final Intent intent = new Intent();
                                            intent.setComponent(new ComponentName(pkgName, intentFQName));
                                            intent.putExtra("location", dispatchLocation);
                                            context.sendBroadcast(intent);
                                        } catch (final Exception ex) {
                                            ex.printStackTrace();
                                            ErrorLogger.logError("LocationEngineGeofenceServiceController", ex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
                ErrorLogger.logError("LocationEngineGeofenceServiceController", ex);
            }
        }
    }

    @Override
    public final void onMessage(final int what, final Object msg) {
        // The cast runs before the switch and outside any try, so a non-Client msg throws to the
        // caller; a what other than 0, 1 or 2 does nothing.
        final Client client = (Client) msg;
        switch (what) {
            case 0:
                final GeofenceManager geofenceStore = this.geofenceStore;
                if (geofenceStore != null) {
                    try {
                        String geofenceId = null;
                        Map<String,String> tags = client.tags;
                        if (tags != null) {
                            // Each tag is taken with remove, so the geofence fields are consumed
                            // and do not stay in client.tags when the client is saved below.
                            geofenceId = tags.remove("geofenceId");
                        }

                        String valueStr = null;
                        // Latitude falls back to 0.0 when the tag is missing, blank or
                        // unparseable; Double.parseDouble tolerates surrounding spaces, so " 12.5
                        // " gives 12.5.
                        double lat = 0.0;
                        tags = client.tags;
                        if (tags != null) {
                            valueStr = tags.remove("geofenceLatitude");
                        }
                        if (valueStr != null && valueStr.trim().length() > 0) {
                            try {
                                lat = Double.parseDouble(valueStr);
                            } catch (final NumberFormatException nfe) { }
                        }

                        valueStr = null;
                        double lng = 0.0;
                        tags = client.tags;
                        if (tags != null) {
                            valueStr = tags.remove("geofenceLongitude");
                        }
                        if (valueStr != null && valueStr.trim().length() > 0) {
                            try {
                                lng = Double.parseDouble(valueStr);
                            } catch (final NumberFormatException nfe) { }
                        }

                        valueStr = null;
                        // Integer.parseInt accepts neither spaces nor decimals, so " 100" or
                        // "100.5" leaves the radius at 0.
                        int radius = 0;
                        tags = client.tags;
                        if (tags != null) {
                            valueStr = tags.remove("geofenceRadius");
                        }
                        if (valueStr != null && valueStr.trim().length() > 0) {
                            try {
                                radius = Integer.parseInt(valueStr);
                            } catch (final NumberFormatException nfe) { }
                        }

                        valueStr = null;
                        // Same fallback for the event type: a missing or non-integer value becomes
                        // 0.
                        int eventType = 0;
                        tags = client.tags;
                        if (tags != null) {
                            valueStr = tags.remove("geofenceEvent");
                        }
                        if (valueStr != null && valueStr.trim().length() > 0) {
                            try {
                                eventType = Integer.parseInt(valueStr);
                            } catch (final NumberFormatException nfe) { }
                        }

                        final String owner = client.packageName;
                        // A missing "geofenceId" tag leaves the id null; the owner is the client's
                        // package name.
                        final GeofenceData newGeofence = new GeofenceData(geofenceId, lat, lng, radius, eventType);
                        newGeofence.owner = owner;
                        // An existing geofence is persisted again only when copyTo returns
                        // true, so resending identical values writes nothing.
                        final GeofenceData oldGeofence = geofenceStore.findGeofence(newGeofence.getKey());
                        if (oldGeofence != null) {
                            //If geofence attributes changed then update it
                            if (newGeofence.copyTo(oldGeofence)) { //Updated, so persist
                                geofenceStore.updateGeofence(oldGeofence);
                            }
                        } else { //if not present then add new geofence to the store
                            geofenceStore.addGeofence(newGeofence);
                        }

                        // The type is forced to "Geofence" before saving, the type this controller
                        // registered and onUpdate looks up.
                        client.type = "Geofence"; //update type
                        this.saveClient(client);
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                        ErrorLogger.logError("LocationEngineGeofenceServiceController", ex);
                    }
                }
                break;

            case 1:
                final GeofenceManager geofenceStore2 = this.geofenceStore;
                if (geofenceStore2 != null) {
                    try {
                        String geofenceId = null;
                        Map<String,String> tags = client.tags;
                        if (tags != null) {
                            geofenceId = tags.remove("geofenceId");
                        }

                        final String owner = client.packageName;
                        // The lookup key pairs the id tag with the client's package, so one
                        // package cannot remove another package's geofence with the same id.
                        final GeofenceId geofenceKey = new GeofenceId(geofenceId, owner);
                        final GeofenceData oldGeofence = geofenceStore2.findGeofence(geofenceKey);
                        if (oldGeofence != null) {
                            geofenceStore2.removeGeofence(oldGeofence);
                        }
                        boolean exists = false;
                        // The store is cast to GeofenceStore to count this owner's remaining rows
                        // directly in its database.
                        final SQLiteDatabase db = ((GeofenceStore) geofenceStore2).db;
                        if (db != null) {
                            Cursor cursor = null;
                            try {
                                int cnt = 0;
                                cursor = db.rawQuery("select count(1) from geofence where owner = ?", new String[] { owner });
                                cursor.moveToNext();
                                cnt = cursor.getInt(0);
                                // Any remaining row keeps the client registered; the client is
                                // dropped once the count reaches 0 or when the database handle is
                                // null.
                                if (cnt != 0) {
                                    exists = true;
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        if (!exists) {
                            client.type = "Geofence"; //update type
                            this.removeClient(client.build());
                        }
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                        ErrorLogger.logError("LocationEngineGeofenceServiceController", ex);
                    }
                }
                break;

            case 2:
                final GeofenceManager geofenceStore3 = this.geofenceStore;
                if (geofenceStore3 != null) {
                    try {
                        // Every geofence owned by the package is removed. The client is then
                        // removed whether or not any geofences were found.
                        final List<GeofenceData> geofences = geofenceStore3.findGeofences(client.packageName);
                        int numGeofences = 0;
                        if (geofences != null) {
                            numGeofences = geofences.size();
                        }
                        if (numGeofences > 0) {
                            for (int i = 0; i < numGeofences; i++) {
                                geofenceStore3.removeGeofence(geofences.get(i));
                            }
                        }

                        client.type = "Geofence"; //update type
                        this.removeClient(client.build());
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                        ErrorLogger.logError("LocationEngineGeofenceServiceController", ex);
                    }
                }
                break;
        }
    }
}
