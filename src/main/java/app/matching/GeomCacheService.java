package app.matching;

/**
 * Cache service type that the builder accepts and GeomManager consumes.
 */
public interface GeomCacheService {}
