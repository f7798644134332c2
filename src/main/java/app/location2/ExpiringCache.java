package app.location2;

import app.base.DurableThreadPool;
import app.clientstore.engine.EngineContext;
import app.matching.GeomContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Size-limited, access-ordered cache. When full, the least recently used entry is evicted,
 * and at most once per expiry interval a purge task is handed to a thread pool.
 * While suspended, neither eviction nor purging happens.
 */
public abstract class ExpiringCache
{
   /**
    * While nonzero, put neither evicts nor schedules a purge, so the map can grow past maxEntries.
    */
   public final AtomicInteger suspended = new AtomicInteger(0);

   public final AtomicLong lastPurgeTime = new AtomicLong(System.currentTimeMillis());

   public final String name;
   public final long expiryMillis;
   public final int maxEntries;

   /**
    * The third argument makes the map access-ordered, so a lookup moves an entry to the end and
    * iteration starts at the least recently used key.
    */
   public final Map entries = Collections.synchronizedMap(new LinkedHashMap(0, 0.75f, true));

   public DurableThreadPool purgePool;
   public GeomCacheEvictor purgeTask;

   private static final long EXPIRY_THRESHOLD = 24000;

   private static final int MAX_ENTRIES = 2500;

   /**
    * Sets whether eviction and purging are suspended.
    */
   public final synchronized void setSuspended(boolean suspended)
   {
      AtomicInteger s = this.suspended;

      if (s != null)
      {
         s.set(suspended ? 1 : 0);
      }
   }

   /**
    * Returns the cached value for the key and refreshes its timestamp, or null.
    */
   public final synchronized Object get(Serializable key)
   {
      Object value = null;

      Map e = entries;

      if (e != null)
      {
         CacheEntry entry = (CacheEntry) e.get(key);

         if (entry != null)
         {
            // The lookup above has already moved this entry to the most recent position in the
            // access-ordered map.
            entry.timestamp = System.currentTimeMillis();
            value = entry.value;
         }
      }

      return value;
   }

   /**
    * Stores the value for the key, evicting the eldest entry when full and scheduling a purge when due.
    */
   public final synchronized void put(Serializable key, Serializable value)
   {
      Map e = entries;
      AtomicInteger s = suspended;
      AtomicLong l = lastPurgeTime;
      DurableThreadPool pool = purgePool;
      GeomCacheEvictor evictor = purgeTask;

      // Nothing is stored until initialize has set purgePool and purgeTask.
      if (e != null && s != null && l != null && pool != null && evictor != null)
      {
         CacheEntry entry = (CacheEntry) e.get(key);

         if (entry == null)
         {
            int size = e.size();

            // Eviction runs only once the map holds maxEntries (2500) and the cache is not
            // suspended.
            if (size >= maxEntries && s.get() == 0)
            {
               Set ks = e.keySet();

               // Iterating a synchronized map's view must hold the map's own lock.
               synchronized (e)
               {
                  Iterator ksi = ks.iterator();

                  // In access order, the first key is the least recently used, so removing it
                  // frees room for the new entry.
                  if (ksi.hasNext())
                  {
                     ksi.next();
                     ksi.remove();
                  }
               }
            }

            entry = new CacheEntry();
            e.put(key, entry);
         }

         entry.value = value;
         entry.timestamp = System.currentTimeMillis();

         // A purge is queued at most once per expiryMillis. For example, with the last purge at 0
         // ms, a put at 24001 ms queues one and a put at 30000 ms does not.
         if (entry.timestamp - l.get() > expiryMillis && s.get() == 0)
         {
            // The time is recorded before the task is handed over, so later puts in the same
            // interval skip it.
            l.set(entry.timestamp);
            pool.execute(evictor);
         }
      }
   }

   public final void initialize(EngineContext context)
   {
      GeomContext c = (GeomContext) context;

      // The pool name comes from the cache name, for example
      // "DefaultRouteCacheServicePurgeThreadPool".
      this.purgePool = c.engine.runners.threadPool(name + "PurgeThreadPool");
      this.purgeTask = new GeomCacheEvictor(this);
   }

   public ExpiringCache(String name)
   {
      this.name = name;
      this.maxEntries = MAX_ENTRIES;
      this.expiryMillis = EXPIRY_THRESHOLD;
   }

}
