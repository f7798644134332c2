/*
 * Keeps the clients registered under the "InVehicleLocation" type and pushes tracker results to
 * them. Registration messages insert, update or remove clients in the SQLite client store and the
 * in-memory cache. When a stored client's latency changes, the engine listener is removed and
 * re-added. onListenerAdded copies one client's latency into the engine properties. onUpdate turns
 * each ModelTrace into an Android Location that carries its samples as string extras, and sends it
 * as an explicit broadcast to every registered client.
 */
package app.location2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;

import com.draradex.locationengine.apklib.LocationEngineService;

import app.clientstore.ClientRegistry;
import app.clientstore.ClientStore;
import app.clientstore.engine.EngineListener;
import app.clientstore.engine.EngineRequest;
import app.clientstore.model.Client;
import app.clientstore.model.ClientKey;
import app.db.LocationConverter;
import app.location3.LocationData;
import app.log.ErrorLogger;
import app.matching.GeomContext;
import app.matching.GeomContextFactory;
import graph.ModelTrace;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Broadcasts in-vehicle locations to the registered "InVehicleLocation" clients.
 */
  public final class InVehicleLocationController extends ClientRegistry
  {
     /**
      * Converts the trace and its samples to a location object and broadcasts it to the clients.
      * @see app.clientstore.ClientRegistry#onUpdate(app.location3.LocationData)
      */
     @Override
  	 public final void onUpdate(LocationData update)
     {
        Context s = service;

        if (s != null)
        {
           try
           {
              // Only ModelTrace updates are broadcast, and only while at least one in-vehicle
              // client is registered; otherwise nothing is converted.
              if (update instanceof ModelTrace)
              {
                 Map h = null;

                 ConcurrentHashMap t = clientsByType;

                 if (t != null)
                 {
                    h = (Map) t.get("InVehicleLocation");
                 }

                 if (h != null && h.size() > 0)
                 {
                    ModelTrace p =  (ModelTrace) update;

                    Location l = LocationConverter.toLocation(p);

                    Bundle b = new Bundle();

                    List r = p.samples;

                    int n = 0;

                    if (r != null)
                    {
                       n = r.size();
                    }

                    if (n > 0)
                    {
                       // Each sample becomes the extra p_<index>: a bracketed list of eight quoted
                       // fields joined by | (latitude, longitude, accuracy, time, altitude, speed,
                       // bearing, elapsed realtime). With two samples the bundle holds p_0, p_1
                       // and numPoints "2"; with none it holds only numPoints "0". Every sample
                       // must be a ModelTrace, or the cast throws and the outer catch drops the
                       // whole update.
                       for (int x = 0; x < n; x++)
                       {
                          LocationData sample = (ModelTrace) r.get(x);

                          String point = "\"" + sample.latitude + "\"|\"" + sample.longitude + "\"|\"" + sample.accuracy + "\"|\"" + sample.time + "\"|\"" + sample.altitude + "\"|\"" + sample.speed + "\"|\"" + sample.bearing +  "\"|\"" + sample.elapsedRealtime + "\"";

                          b.putString("p_" + x, "[" + point + "]");
                       }
                    }

                    b.putString("numPoints", String.valueOf(n));
                    l.setExtras(b);

                    // Every client receives the same Location object. Each send has its own try,
                    // so one failing client does not stop delivery to the rest.
                    Iterator u = h.values().iterator();

                    while (u.hasNext())
                    {
                       Client c = null;

                       try
                       {
                          c = (Client) u.next();

                          Intent i = new Intent();
                          // The intent is explicit: it is addressed to the client's stored package
                          // and receiver class, and carries the Location under the "location"
                          // extra.
                          i.setComponent(new ComponentName(c.packageName, c.receiverClass));

                          i.putExtra("location", l);

                          s.sendBroadcast(i);
                       }
                       catch (Exception x)
                       {
                          x.printStackTrace();
                          ErrorLogger.logError("LocationEngineInVehicleLocationServiceController", x);
                       }
                    }
                 }
              }
           }
           catch (Exception x)
           {
              x.printStackTrace();
              ErrorLogger.logError("LocationEngineInVehicleLocationServiceController", x);
           }
        }
     }

     /**
      * Registers a client for the "InVehicleLocation" type, storing it and re-adding the listener when its latency changes.
      * @see app.clientstore.ClientRegistry#onMessage(int, java.lang.Object)
      */
     @Override
     public final void onMessage(int what, Object data)
     {
        // Values of what other than 0 and 1 are ignored.
        Client c = (Client) data;

        // Message 1 removes the client by its key. Message 0 stores or updates it.
        if (what == 1)
        {
           try
           {
              // The type is assigned before build() is called, so the key is built from a client
              // already marked with this registry's type.
              c.type = "InVehicleLocation";

              ClientKey k = c.build();

              removeClient(k);
           }
           catch (Exception x)
           {
              x.printStackTrace();
              ErrorLogger.logError("LocationEngineInVehicleLocationServiceController", x);
           }
        }
        else if (what == 0)
        {
           LocationEngineService s = service;

           ClientStore h = null;

           if (s != null)
           {
              h = ClientStore.getInstance(s);
           }

           EngineListener l = engineListener;
           EngineRequest r = (GeomContextFactory) subscription;

           // Registration needs the service, its client store, the engine listener and the
           // subscription; if any of them is missing, the message is dropped.
           if (s != null && h != null && l != null && r != null)
           {
              try
              {
                 c.type = "InVehicleLocation";

                 int interval = c.getIntTag(0, "inVehicleLocationMaxLatency");
                 Client m = null;

                 ClientKey k = c.build();

                 SQLiteDatabase t = h.database;

                 if (t != null)
                 {
                    m = ClientStore.findClient(t, k);
                 }

                 // An already stored client is rewritten only when its latency tag differs from
                 // the stored one, for example 1000 stored and 500 sent. When the latencies are
                 // equal the message changes nothing, not even other fields.
                 if (m != null)
                 {
                    if (interval != m.getIntTag(0, "inVehicleLocationMaxLatency"))
                    {
                       s = service;

                       h = null;

                       if (s != null)
                       {
                          h = ClientStore.getInstance(s);
                       }

                       if (s != null && h != null)
                       {
                          SQLiteDatabase db = h.database;

                          if (db != null)
                          {
                             // The update runs in a transaction, and setTransactionSuccessful
                             // before endTransaction commits it. If updateClient throws,
                             // endTransaction rolls back, the exception reaches the outer catch,
                             // and the client is not cached.
                             db.beginTransaction();

                             try
                             {
                                ClientStore.updateClient(db, c);

                                db.setTransactionSuccessful();
                             }
                             finally
                             {
                                db.endTransaction();
                             }
                          }

                          cacheClient(c);
                       }

                       // The listener is removed and added back only when the subscription has a
                       // session; without one, the new latency is just stored and cached.
                       if (r.session != null)
                       {
                          removeListener(l, r);
                          addListener(l, r);
                       }
                    }
                 }
                 else
                 {
                    // A new client is inserted and cached the same way, but the listener is not
                    // removed and re-added.
                    s = service;

                    h = null;

                    if (s != null)
                    {
                       h = ClientStore.getInstance(s);
                    }

                    if (s != null && h != null)
                    {
                       SQLiteDatabase db = h.database;

                       if (db != null)
                       {
                          db.beginTransaction();

                          try
                          {
                             ClientStore.insertClient(db, c);

                             db.setTransactionSuccessful();
                          }
                          finally
                          {
                             db.endTransaction();
                          }
                       }

                       cacheClient(c);
                    }
                 }
              }
              catch (Exception x)
              {
                 x.printStackTrace();
                 ErrorLogger.logError("LocationEngineInVehicleLocationServiceController", x);
              }
           }
        }
     }

     /**
      * Publishes the first client's "inVehicleLocationMaxLatency" setting to the engine properties.
      * @see app.clientstore.ClientRegistry#onListenerAdded(app.clientstore.engine.EngineRequest)
      */
     @Override
     public final void onListenerAdded(EngineRequest request)
     {
        GeomContextFactory f = (GeomContextFactory) request;
        GeomContext c = (GeomContext) component;

        // Without a context there are no engine properties to write to.
        if (c != null)
        {
           Map u = null;

           ConcurrentHashMap g = clientsByType;

           if (g != null)
           {
              u = (Map) g.get("InVehicleLocation");
           }

           // With no in-vehicle clients the property is left as it was. Otherwise only the first
           // client the map's iterator yields supplies the latency, copied as a string without
           // parsing.
           if (u != null && u.size() > 0)
           {
              Iterator it = u.values().iterator();
              Client l = (Client) it.next();
              String s = l.getTag("inVehicleLocationMaxLatency");

              c.engine.locationEngineProperties.setProperty("inVehicleLocationMaxLatency", s);
           }
        }
     }

     /**
      * Constructor.
      * @param context GeomContext.
      * @param factory GeomContextFactory.
      * @param service LocationEngineService.
      * @param store EngineListener.
      */
     public InVehicleLocationController(GeomContext context, GeomContextFactory factory, LocationEngineService service, EngineListener store)
     {
        // Passes the log name and the single client type "InVehicleLocation" to the registry.
        super("LocationEngineInVehicleLocationServiceController", context, factory, service, store, new String[]{"InVehicleLocation"});
     }
  }
