/*
 * Route cache: an ExpiringCache named DefaultRouteCacheService, with the default size and expiry
 * limits.
 */
package app.location2;

/**
 * DefaultRouteCacheService
 */
public final class RouteCacheService extends ExpiringCache
{
   /**
    * Constructor
    */
   public RouteCacheService()
   {
      super("DefaultRouteCacheService");
   }
}
