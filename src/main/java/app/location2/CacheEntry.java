/*
 * Pairs a cached value with its millisecond timestamp, which GeomCacheEvictor ages against expiry.
 */
package app.location2;

public final class CacheEntry {

  public long timestamp;

  public Object value;
}
