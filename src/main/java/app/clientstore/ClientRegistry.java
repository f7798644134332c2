/*
 * Keeps an in-memory map of stored clients, grouped by client type, in step with a SQLite client
 * store, and uses it to decide whether an engine subscription should run. onAttach loads the rows
 * for the configured types and then calls onStart. saveClient and removeClient write to the
 * database first and then update the cache, which can call onStart or onStop. start and stop add
 * or remove this registry in the listener's batch queue and the subscription in the listener's
 * request queue, depending on whether the subscription has a session. release drops all references
 * and cached clients, after which onAttach, start, stop, saveClient, cacheClient and removeClient
 * return early.
 */
package app.clientstore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draradex.locationengine.apklib.LocationEngineService;

import app.base.ListenerComponent;
import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.EngineContext;
import app.clientstore.engine.EngineListener;
import app.clientstore.engine.EngineRequest;
import app.clientstore.model.Client;
import app.clientstore.model.ClientKey;
import app.db.SqlBinder;
import app.listeners.QueueUtil;
import app.location3.LocationData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ClientRegistry extends ListenerComponent {
	public EngineComponent component;
	public LocationEngineService service;
	public EngineRequest subscription;
	public EngineListener engineListener;
	public String[] clientTypes;
	/**
	 * Maps each client type string to a Map from ClientKey to Client. An empty outer map means no
	 * cached clients, which start, stop, cacheClient and removeClient treat as the signal to run
	 * or halt.
	 */
	public ConcurrentHashMap clientsByType;
	
	/**
	 * Every time this component is attached it will query the client store
	 * and load all of the clients in the store given the client types supported
	 * by this client registry.
	 */
	@Override
	public final void onAttach(EngineContext context) {
		EngineComponent component = (EngineComponent)context;
		LocationEngineService service = this.service;

		ClientStore store = (service != null) ? ClientStore.getInstance(service) : null;
		String[] types = clientTypes;
		ConcurrentHashMap clientsByType = this.clientsByType;
		
		// Any missing dependency, including one cleared by release, skips loading entirely, so
		// onStart is not called either.
		if (service == null || store == null || types == null || clientsByType == null)
			return;		
					
		SQLiteDatabase database = store.database;
		Map clients = null;
		
		if (database != null) {
			Cursor cursor = null;
			
			try {
				int n = types.length;
				StringBuilder query = new StringBuilder();
				ArrayList args = new ArrayList(n);							
				
				// The left outer join yields one row per client per tag, and a row with null tag
				// columns for a client without tags, so a client with several tags appears in
				// several rows.
				query.append("select distinct c.type, c.package_name, c.receiver_class, t.key, t.value from client c left outer join tags t on c.type = t.type and c.package_name = t.package_name where c.type in (");
				
				// One ? placeholder is added per type and the type is bound as an argument, so for
				// types {"a","b"} the clause becomes in (?, ?) with parameters ["a","b"].
				for (int i = 0; i < n; i++) {
					String type = types[i];
					
					if (i > 0)
						query.append(", ");
					
					query.append("?");
					
					args.add(type);
				}
				
				query.append(")");
				
				String sql = query.toString();
				String[] parameters = (String[])args.toArray(new String[n]);
				cursor = database.rawQuery(sql, parameters);
				
				clients = ClientStore.readClients(cursor);
			}
			finally {		
				// The cursor is closed even if the query or readClients throws; the exception
				// still propagates out of onAttach.
				if (cursor != null)
					cursor.close();
			}
		}
		
		// With no database or no matching rows, the method returns without calling onStart.
		if (clients == null || clients.size() == 0)
			return; // no matching clients in the db
		
		Iterator keys = clients.keySet().iterator();
		
		// Each loaded client is filed under its own type, and the inner map is created the first
		// time a type is seen; an entry already cached under the same key is replaced.
		while (keys.hasNext()) {
			ClientKey key = (ClientKey)keys.next();
			Client client = (Client)clients.get(key);
			String type = client.type;
			Map matches = (Map)clientsByType.get(type);
						
			if (matches == null) {
				matches = new HashMap();
				clientsByType.put(type, matches);
			}
						
			matches.put(key, client);
		}
		
		onStart(null);
	}

	@Override
	public final void stop(Map args) {
		EngineRequest subscription = this.subscription;
		ConcurrentHashMap clientsByType = this.clientsByType;
		EngineListener engineListener = this.engineListener;
		EngineComponent component = this.component;
		
		if (subscription == null || engineListener == null || clientsByType == null || component == null)
			return;
		
		// A null args map counts as reason "0"; only the string "1" under key "shutdown" forces a
		// stop while clients are still cached.
		String shutdownReason = (args != null) ? (String)args.get("shutdown") : "0";
		
		// if the subscription is active and the client store has no clients left
		// or the engine service has shut down then stop the client registry.
		if (subscription.session != null && (clientsByType.size() == 0 || "1".equals(shutdownReason))) {
			// The registry is taken out of the batch queue under the queue's own lock, matching
			// the locking used when start adds it.
			ConcurrentLinkedQueue queue = engineListener.batchQueue;
			
			if (queue != null)
				synchronized (queue) {
					QueueUtil.removeIfPresent(queue, this);
				}
			
			// removeListener cancels the subscription's session, so a later start sees session ==
			// null and can register again.
			removeListener(engineListener, subscription);	
			component.engine.foregroundServiceDataService.removeListener(this);
		}		
	}
	
	@Override
	public final void start(Map args) {
		EngineRequest subscription = this.subscription;
		ConcurrentHashMap clientsByType = this.clientsByType;
		EngineListener engineListener = this.engineListener;
		EngineComponent component = this.component;
		
		if (subscription == null || clientsByType == null || engineListener == null || component == null)
			return;
		
		// Runs only when no session is active, so repeated start calls while a session is active
		// do nothing; with an empty cache nothing is registered.
		if (subscription.session == null
			&& clientsByType.size() > 0) {
			// if the request is inactive and the client store has clients
			// then reactivate the request.
					
			// add this client registry to the batch queue
			ConcurrentLinkedQueue queue = engineListener.batchQueue;
			
			if (queue != null)
				synchronized (queue) {
					QueueUtil.addIfAbsent(queue, this);
				}
						
			addListener(engineListener, subscription);
			component.engine.foregroundServiceDataService.addListener(this);
		}
	}
	
	public void onListenerAdded(EngineRequest subscription) {		
	}
	
	/**
	 * Calls the onListenerAdded hook first, even when the listener has no queue or the
	 * subscription is already queued.
	 */
	public void addListener(EngineListener listener, EngineRequest subscription) {
		onListenerAdded(subscription);

		ConcurrentLinkedQueue listeners = listener.queue;
		
		if (listeners == null)
			return;
		
		synchronized (listeners) {
			// n counts the requests ahead of the first identity match; if no match is found n
			// equals the queue size, so n == 0 means this subscription is the first and the
			// listener itself is started.
			int n = 0;
			boolean isNew = true;
			Iterator iterator = listeners.iterator();

			while (iterator.hasNext()) {
				EngineRequest queued = (EngineRequest)iterator.next();						

				if (subscription == queued) {
					isNew = false;

					break;
				}

				n++;
			}

			if (isNew) {
				listeners.add(subscription);
				
				if (n == 0)
					listener.onStart(null);
				
				// A session is started only for a newly queued subscription, so adding the same
				// instance twice starts one session.
				subscription.startSession();
			}
		}
	}
	
	public void onListenerRemoved(EngineRequest subscription) {}
	
	/**
	 * Matches by identity and stops at the first match; the onListenerRemoved hook runs even when
	 * nothing was removed or the queue is null.
	 */
	public final void removeListener(EngineListener listener, EngineRequest subscription) {
		ConcurrentLinkedQueue listeners = listener.queue;
		
		if (listeners != null) {
			synchronized (listeners) {
				Iterator iterator = listeners.iterator();

				while (iterator.hasNext()) {
					EngineRequest queued = (EngineRequest)iterator.next();

					if (subscription == queued) {
						queued.cancelSession();
						iterator.remove();

						// onStop on the listener fires only when this removal empties the queue.
						if (listeners.size() == 0)
							// nobody is listening
							listener.onStop(null);

						break;
					}
				}
			}
		}
		
		onListenerRemoved(subscription);
	}
		
	/**
	 * Inserts the client or, if a row with the same key exists, updates it only when something
	 * differs, all in one transaction. The in-memory cache is updated afterwards even when the
	 * store has no open database.
	 */
	public final void saveClient(Client client) {
		LocationEngineService service = this.service;
		ClientStore store = (service != null) ? ClientStore.getInstance(service) : null;
		
		if (service == null || store == null)
			return;
		
		SQLiteDatabase database = store.database;
		
		if (database != null) {
			database.beginTransaction();
			
			try {
				ClientKey key = client.build();
				Client match = ClientStore.findClient(database, key);

				if (match != null) {
					int numUpdates = 0;

					if (!client.receiverClass.equals(match.receiverClass))
						numUpdates += 1;

					Map tags = client.tags;
					Map matchTags = match.tags;
					int numTags = (tags != null) ? tags.size() : 0;
					int numMatchTags = (matchTags != null) ? matchTags.size() : 0;

					// Different tag counts, or no tags on the new client, always count as a
					// change, so a client without tags is rewritten on every save. Otherwise each
					// tag value is compared, e.g. {mode: fast} against {mode: slow} stops at the
					// first difference and triggers the update.
					if (numTags != numMatchTags || numTags == 0)
						numUpdates++;
					else {
						Iterator keys = tags.keySet().iterator();

						while (keys.hasNext()) {
							String tagKey = (String)keys.next();
							String tagValue = (String)tags.get(tagKey);
							Object tagMatchValue = matchTags.get(tagKey);

							if (!tagValue.equals(tagMatchValue)) {
								numUpdates++;

								break;
							}
						}
					}

					if (numUpdates > 0)
						ClientStore.updateClient(database, client);
				}
				else 
					ClientStore.insertClient(database, client);

				// If findClient, updateClient or insertClient throws, the transaction ends without
				// being marked successful and is rolled back, and cacheClient is not reached.
				database.setTransactionSuccessful();
			}
			finally {
				database.endTransaction();	
			}
		}
		
		cacheClient(client);
	}

	/**
	 * Adds or replaces the client under its type and ClientKey in memory only.
	 */
	public final void cacheClient(Client client) {
		ConcurrentHashMap clientsByType = this.clientsByType;
		
		if (clientsByType == null)
			return;
		
		// Emptiness is checked before the insert, so onStart fires only on the change from no
		// cached clients to one.
		boolean needsRestart = clientsByType.isEmpty();
		
		String type = client.type;
		Map matches = (Map)clientsByType.get(type);
		
		if (matches == null) {
			matches = new HashMap();
			clientsByType.put(type, matches);
		}
		
		matches.put(client.build(), client);
		
		if (needsRestart)
			onStart(null);
	}
	
	/**
	 * Deletes the client row and its tag rows for the key's type and package name in one
	 * transaction, then drops the key from the cache.
	 */
	public final void removeClient(ClientKey key) {
		LocationEngineService service = this.service;
		ClientStore store = (service != null) ? ClientStore.getInstance(service) : null;
		ConcurrentHashMap clientsByType = this.clientsByType;
		
		if (service == null || store == null || clientsByType == null)
			return;
		
		SQLiteDatabase database = store.database;
		
		if (database != null) {
			database.beginTransaction();
			SQLiteStatement statement = null;
			
			try {
				String type = key.type;
				String packageName = key.packageName;				
				statement = database.compileStatement("delete from client where type = ? and package_name = ?");
				
				SqlBinder.bindOptionalString(statement, 1, type);
				SqlBinder.bindOptionalString(statement, 2, packageName);
				
				statement.execute();
				// The first statement is closed here because the variable is then reassigned; the
				// finally block closes only the statement the variable holds at that point.
				statement.close();
				
				statement = database.compileStatement("delete from tags where type = ? and package_name = ?");
				
				SqlBinder.bindOptionalString(statement, 1, type);
				SqlBinder.bindOptionalString(statement, 2, packageName);
				
				statement.execute();
				
				database.setTransactionSuccessful();
			}
			finally {
				if (statement != null)
					statement.close();
				
				database.endTransaction();	
			}
		}
		
		String type = key.type;
		Map matches = (Map)clientsByType.get(type);
		
		if (matches != null) {			
			// The type's inner map is removed once it becomes empty, so clientsByType.isEmpty()
			// means no clients remain at all.
			if (matches.remove(key) != null && matches.isEmpty())
				clientsByType.remove(type);
			
			// onStop is reached only when the key's type had an inner map; removing a key of an
			// unknown type leaves the registry running.
			if (clientsByType.isEmpty())
				onStop(null);
		}
	}
	
	public void onReleased() {}
	
	@Override
	public final void release() {
		component = null;
		subscription = null;
		service = null;
		engineListener = null;
		clientTypes = null;
		
		ConcurrentHashMap clientsByType = this.clientsByType;
		
		if (clientsByType != null) {
			Collection<Map<ClientKey, Client>> views = clientsByType.values();
		
			synchronized (clientsByType) {
				Iterator<Map<ClientKey, Client>> iterator = views.iterator();
				
				while (iterator.hasNext()) {
					Map<ClientKey, Client> clients = iterator.next();
					
					clients.clear();
					iterator.remove();
				}
			}
			
			this.clientsByType = null;
		}
		
		onReleased();
	}
	
	public void onUpdate(LocationData data) {
		
	}
	
	/**
	 * All fields are assigned before attach(component), so attachment sees them set.
	 */
	public ClientRegistry(String tag, EngineComponent component, EngineRequest subscription, LocationEngineService service, EngineListener engineListener, String[] clientTypes) {
		super(tag, true);
		
		this.clientsByType = new ConcurrentHashMap();
		this.component = component;
		this.subscription = subscription;
		this.service = service;
		this.engineListener = engineListener;
		this.clientTypes = clientTypes;
				
		attach(component);
	}
}
