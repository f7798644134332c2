/*
 * Marker subtype of TileStorage with no members of its own.
 */
package app.matching;

import geom.loader.TileStorage;

public interface GeomStorageService extends TileStorage {}
