/*
 * A ProviderSource that asks each of its sources in list order and returns the first provider that
 * is not null, or null if none supplies one. The list starts with the constructor's source, and
 * PoolRegistry.addFirstProvider can put sources ahead of it.
 */
package app.base;

import app.clientstore.engine.EngineContext;

import java.util.ArrayList;

public final class ProviderChain implements ProviderSource {
    public final ArrayList providers = new ArrayList<>();

    public ProviderChain(ProviderSource source) {
        providers.add(source);
    }

    @Override
    public final PoolProvider findPool(EngineContext context, String name) {
        ArrayList providers = this.providers;
        if (providers != null) {
            int size = providers.size();
            // Stops at the first match, so earlier sources hide later ones for the same name.
            for (int i = 0; i < size; i++) {
                PoolProvider provider = ((ProviderSource) providers.get(i)).findPool(context, name);
                if (provider != null) {
                    return provider;
                }
            }
        }
        return null;
    }
}
