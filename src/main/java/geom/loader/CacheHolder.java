/*
 * Carries the GeomManager that download callbacks hand to LoadTask and RemoveTask.
 */
package geom.loader;

import app.matching.GeomManager;

@SuppressWarnings("SameReturnValue")
public final class CacheHolder {

    public final GeomManager owner;

    public CacheHolder(GeomManager owner) {
        this.owner = owner;
    }
}
