/*
 * Database service contract with one call that receives the engine context to set itself up.
 */
package app.matching;

import app.clientstore.engine.EngineContext;

/**
 * Database service type that the builder accepts and GeomManager consumes.
 */
public interface GeomDatabaseService {
    void configure(EngineContext engineContext);
}
