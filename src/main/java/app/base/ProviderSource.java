/*
 * Looks up a PoolProvider for a pool name in a context. ProviderChain takes a null result as no
 * match and tries the next source.
 */
package app.base;

import app.clientstore.engine.EngineContext;

public interface ProviderSource {
    PoolProvider findPool(EngineContext context, String name);
}
