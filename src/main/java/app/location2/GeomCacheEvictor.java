/*
 * Removes aged entries from an ExpiringCache's map when run, comparing each entry's age with the
 * cache's expiryMillis. It stops at the first young entry, so it assumes the map iterates oldest
 * first. It locks on the map itself, which other writers must also lock on.
 */
package app.location2;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class GeomCacheEvictor implements Runnable {

  public final ExpiringCache cache;

  public GeomCacheEvictor(final ExpiringCache cache) {
    this.cache = cache;
  }

  @Override
  public final void run() {

    Map entries = cache.entries;
    if (entries == null) {

      return;
    }

    Collection values = entries.values();

    // Read once before locking, so every entry is aged against the same instant.
    long now = System.currentTimeMillis();

    synchronized (entries) {
      /* Removes expired entries from the start until the first one that hasn't expired. */
      Iterator iterator = values.iterator();
      while (iterator.hasNext()) {
        CacheEntry entry = (CacheEntry) iterator.next();
        // An entry exactly expiryMillis old is kept: with expiry 1000, age 1000 stays and age 1001
        // is removed.
        if (now - entry.timestamp <= cache.expiryMillis) {

          break;
        }
        iterator.remove();
      }
    }
  }
}
