/*
 * Exposes an ExpiringCache as the GeomCacheService, passing its class name to the superclass.
 */
package app.location2;

import app.matching.GeomCacheService;

public final class DefaultGeomCacheService extends ExpiringCache implements GeomCacheService {

  public DefaultGeomCacheService() {
    super("DefaultGeomCacheService");
  }
}
