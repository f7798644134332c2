/*
 * Creates pools and caches them by name, for three kinds: plain, timed, and a single orbit-detect
 * pool. Each getter returns a live pool stored under the name. Otherwise it asks its ProviderChain
 * for a provider and stores a new pool, which replaces any closed one. setEnvironment must be
 * called first, because every getter returns null while the environment is null. addFirstProvider
 * puts a source ahead of the configured one, for plain pools only.
 */
package app.base;

import app.clientstore.engine.EngineContext;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PoolRegistry {
    public EngineContext environment;
    public final ConcurrentHashMap threadPools = new ConcurrentHashMap<>();
    public final ConcurrentHashMap orbitPools = new ConcurrentHashMap<>();
    public final ConcurrentHashMap timedPools = new ConcurrentHashMap<>();
    public final ProviderChain threadPoolChain;
    public final ProviderChain timedPoolChain;
    public final ProviderChain orbitPoolChain;

    public final DurableThreadPool threadPool(String name) {
        ConcurrentHashMap pools = threadPools;
        ProviderChain chain = threadPoolChain;
        EngineContext environment = this.environment;
        if (pools != null && chain != null && environment != null) {
            Set keys = pools.keySet();
            // Lookup and creation happen under one lock on the map, so two callers asking for the
            // same name get the same pool, not two.
            synchronized (pools) {
                DurableThreadPool pool;
                for (String key : (Set<String>) keys) {
                    if (!name.equals(key)) {
                        continue;
                    }
                    pool = (DurableThreadPool) pools.get(key);
                    if (pool != null && pool.name != null) {
                        return pool;
                    }
                    // A match whose pool has a null name was closed. Leaving the loop leads to a
                    // fresh pool that overwrites the entry, so after "x:handler" is closed the
                    // next call returns a new open pool.
                    break;
                }
                // findPool may return null when no source supplies a provider. The pool is still
                // created and cached, but its execute then does nothing.
                pool = new DurableThreadPool(name, chain.findPool(environment, name));
                pools.put(name, pool);
                return pool;
            }
        }
        return null;
    }

    /**
     * Works like threadPool, but for TimedThreadPool under timedPoolChain.
     */
    public final TimedThreadPool timedPool(String name) {
        ConcurrentHashMap pools = timedPools;
        ProviderChain chain = timedPoolChain;
        EngineContext environment = this.environment;
        if (pools != null && chain != null && environment != null) {
            Set keys = pools.keySet();
            synchronized (pools) {
                for (String key : (Set<String>) keys) {
                    if (!name.equals(key)) {
                        continue;
                    }
                    TimedThreadPool pool = (TimedThreadPool) pools.get(key);
                    if (pool != null && pool.name != null) {
                        return pool;
                    }
                    break;
                }
                // The provider from timedPoolChain must be a TimedProvider, or this cast throws
                // ClassCastException.
                TimedThreadPool pool = new TimedThreadPool(name, (TimedProvider) chain.findPool(environment, name));
                pools.put(name, pool);
                return pool;
            }
        }
        return null;
    }

    /**
     * A single pool under a fixed key. The provider from orbitPoolChain must be a
     * PendingIntentProvider.
     */
    public final OrbitDetectPool orbitDetectPool() {
        ConcurrentHashMap pools = orbitPools;
        ProviderChain chain = orbitPoolChain;
        EngineContext environment = this.environment;
        if (pools != null && chain != null && environment != null) {
            Set keys = pools.keySet();
            synchronized (pools) {
                for (String key : (Set<String>) keys) {
                    // Only this one fixed key is ever stored or looked up in orbitPools.
                    if (!"geofenceOrbitEndDetectThreadPool".equals(key)) {
                        continue;
                    }
                    OrbitDetectPool pool = (OrbitDetectPool) pools.get(key);
                    if (pool != null && pool.name != null) {
                        return pool;
                    }
                    break;
                }
                OrbitDetectPool pool = new OrbitDetectPool(
                        (PendingIntentProvider) chain.findPool(environment, "geofenceOrbitEndDetectThreadPool"));
                pools.put("geofenceOrbitEndDetectThreadPool", pool);
                return pool;
            }
        }
        return null;
    }

    /**
     * The new source goes in at index 0, so ProviderChain.findPool tries it before the
     * constructor's source. Calling again puts the newest source first. The timed and orbit chains
     * are not affected.
     */
    public final void addFirstProvider(ProviderSource source) {
        ProviderChain chain = threadPoolChain;
        if (chain != null) {
            ArrayList providers = chain.providers;
            if (providers != null) {
                providers.add(0, source);
            }
        }
    }

    public final void setEnvironment(EngineContext environment) {
        this.environment = environment;
    }

    public PoolRegistry(ProviderSource threadPoolSource, ProviderSource timedPoolSource, ProviderSource orbitPoolSource) {
        threadPoolChain = new ProviderChain(threadPoolSource);
        timedPoolChain = new ProviderChain(timedPoolSource);
        orbitPoolChain = new ProviderChain(orbitPoolSource);
    }
}
