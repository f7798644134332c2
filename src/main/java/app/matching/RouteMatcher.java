/*
 * Snaps a stream of location samples onto nearby road segments and decides which matched points
 * are ready to hand back. updateLocation is the entry point: it drops inaccurate or barely moved
 * samples, stores the new sample in location, advances or clears the kept states, and calls
 * findCandidates to project the sample onto segments read from a tile cache or SQLite.
 * expandStates links each candidate to a parent state, and computeCost adds distance, heading and
 * route-time terms to the parent's cost. The states are then sorted, trimmed and pruned, and
 * backtrack or collectPast gather unreported chain points, stamping each sample's reported field
 * with the current sample time. location must be set before findCandidates and expandStates run,
 * and updateLocation keeps that order.
 */
package app.matching;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import geo.GeoBearing;
import geo.GeoDistance;
import graph.ModelLatLng;
import graph.ModelLocation;
import graph.ModelNode;
import graph.ModelPathPoint;
import graph.ModelProjection;
import graph.ModelRoute;
import graph.ModelSamplePoint;
import graph.ModelSegment;
import graph.SegmentId;
import geom.loader.TileFetchTask;
import routing.PathRouter;
import app.location2.DefaultGeomCacheService;
import app.location2.ExpiringCache;
import app.location2.GeomDatabase;
import app.geo.BoundingBox;
import app.geo.TileMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Matches samples to road segments, keeping up to maxCandidates parent-linked chains with
 * cumulative costs in their cost field. A sample's reported time of 0 means not yet reported.
 */
public final class RouteMatcher
{
    /**
     * Two pi, the period subtracted or added when the heading difference in computeCost is folded
     * back into the range from minus pi to pi.
     */
    private static final double PI_2 = 6.283185307179586;
    /**
     * Serves two uses: a small longitude step in radians for measuring meters per radian
     * numerically, and the tolerance when comparing cumulative costs.
     */
    private static final double EPSILON = 1.0E-6;
    /**
     * Multiplies a latitude difference in radians to give meters in the local planar
     * approximations of findCandidates and computeCost.
     */
    private static final double EARTH_RADIUS_METERS = 6.3728E06;
    /**
     * updateLocation rejects any sample whose accuracy is above this value before it is stored, so
     * such a sample never becomes location.
     */
    private static final double MAX_HIGH_ACCURACY = 100.0;

    /**
     * Last accepted sample; findCandidates searches around it, expandStates attaches it to new
     * selections, and its timestamp is the report time used by markReported and collectPast.
     */
    public ModelSamplePoint location;

    // Turn bias to discourage abrupt turns
    public final double turnBias;

    // Max difference between candidate heading of travel and actual
    public final double maxHeadingDiff;

    // Time decay factor for the offset carried over from the parent sample
    public final double decayScale;

    // Factor for accuracy-based search radius range
    public final double searchFactor;

    // Max search radius
    public final double maxSearchRadius;

    // Time window over which driving location updates are accumulated
    public double updateWindow;

    // Min search radius
    public final double searchRadius;

    // Lower bound for the accuracy used in the distance cost
    public final double minAccuracy;

    // Time gap after which all states are dropped
    public final double resetTime;

    // Penalty for missing route data
    public final double missingPenalty;

    // Scale of the route time penalty
    public final double penaltyScale;

    // Max step time when updating states without latency
    public final double minStep;

    // How far to look ahead of last matched location
    public final double lastMatchedAdvance;

    // Max accuracy for applying the heading penalty
    public final double maxHeadingAccuracy;

    // Min speed for applying the heading penalty
    public final double minHeadingSpeed;

    // Min ratio of squared movement to squared accuracy for a new sample
    public final double matchTolerance;

    // Min time between samples before the movement check is skipped
    public final double timeThreshold;

    /**
     * Number of states kept after sorting; with 5, a sixth-best state and below are removed before
     * cost pruning.
     */
    public final int maxCandidates;

    /**
     * Number of consecutive samples without candidates after which the miss handling in
     * updateLocation reports raw samples.
     */
    public final int maxMisses;

    /**
     * Starts equal to maxMisses, so the very first candidate-less sample already reaches the
     * threshold; it is reset to 0 whenever a sample yields candidates.
     */
    public int missCount;

    /**
     * Orders the expanded states so that index 0 is the best state read by firstState.
     */
    public final CostComparator comparator;

    /**
     * Current hypotheses, best first after each sort; each links through parent to older matched
     * points, and chains from different states can share ancestors.
     */
    public List<ModelPathPoint> states;

    /**
     * Supplies the segment store, route lookups and the per-step state update; when null,
     * findCandidates, expandStates and updateLocation all return null.
     */
    public final PathRouter router;

    /**
     * Finds candidate points on the road segments around the current location
     *
     * @return
     */
    public final ArrayList<ModelPathPoint> findCandidates()
    {
        // Fields are copied into locals once, so the whole search works against one sample and one
        // router.
        final ModelSamplePoint position = location;
        final PathRouter router = this.router;

        if (position != null && router != null)
        {
            final double lat = Math.toDegrees(position.latRad), lon = Math.toDegrees(position.lngRad);

            // The radius is accuracy times searchFactor, clamped between searchRadius and
            // maxSearchRadius; accuracy 10 gives 20, raised to 40, while accuracy 70 gives 140,
            // cut to 100.
            final double radius = Math.max(Math.min(position.accuracy * searchFactor, maxSearchRadius), searchRadius);

            // Bounds are built from degrees, converted from the sample's radian coordinates.
            final BoundingBox bounds = TileMath.boundingBox(lat, lon, radius);

            final GeomManager store = router.store;

            HashMap<SegmentId, ModelSegment> segments;

            if (store != null)
            {
                // A store is required; without one segments stays null and the method ends with
                // null.
                segments = new HashMap<>();

                // Gather the segments of every level 16 tile covering the search area
                final int[] range = TileMath.tileRange(bounds, 16);

                // The range array holds the minimum x and y at indexes 0 and 1, the maximum x and
                // y at 2 and 3, and the zoom level at 4, as the loops and the tileBounds call read
                // it.
                for (int tileX = range[0]; tileX <= range[2]; tileX++)
                {
                    for (int tileY = range[1]; tileY <= range[3]; tileY++)
                    {
                        final BoundingBox tile = TileMath.tileBounds(tileX, tileY, range[4]);

                        // Each tile has its own cache entry holding the list of segment ids found
                        // in it.
                        final String tileKey = BoundingBox.class.getName() + "segmentKeys" + tile.toString();

                        final ExpiringCache cache = (DefaultGeomCacheService) store.cacheService;

                        // A null result means the tile's key list is not cached and must be
                        // loaded.
                        List<SegmentId> keys = (List<SegmentId>) cache.get(tileKey);

                        // The labeled block lets the readiness check below abandon the load with
                        // keys null, so this tile contributes no segments now and nothing is
                        // cached for it, which makes a later call try again.
                        lookup:
                        {
                            if (keys == null)
                            {
                                // A fetch task is queued every time the tile's key list is
                                // missing, before the readiness check, so the database query below
                                // may run in the same call.
                                store.cleanupExecutor.execute(new TileFetchTask(store, tile));

                                // Query the database only once all tiles of the store's level are loaded
                                final int[] loadRange = TileMath.tileRange(tile, store.zoomLevel);

                                for (int loadX = loadRange[0]; loadX <= loadRange[2]; loadX++)
                                {
                                    for (int loadY = loadRange[1]; loadY <= loadRange[3]; loadY++)
                                    {
                                        final String quadKey = TileMath.tileToQuadKey(loadX, loadY, loadRange[4]);

                                        // One covering quadkey without a timestamp entry is enough
                                        // to skip the database for this tile.
                                        if (!store.timestamps.containsKey(quadKey))
                                        {
                                            keys = null;

                                            break lookup;
                                        }
                                    }
                                }

                                final GeomDatabase database = (GeomDatabase) store.databaseService;

                                final SQLiteDatabase db = database.database;

                                Map rows;

                                if (db != null)
                                {
                                    Cursor cursor = null;

                                    try
                                    {
                                        // This unfiltered query is kept only when the tile reaches
                                        // the MAX_VALUE sentinels below, in which case it runs
                                        // with no arguments.
                                        String sql = "select distinct s.start_node_id, s.end_node_id, s.start_node_lat, s.start_node_lon, s.end_node_lat, s.end_node_lon, s.speed, outgoing.end_node_id as outgoing from segment s left outer join segment outgoing on s.end_node_id = outgoing.start_node_id";

                                        String[] args;

                                        // A side equal to the positive or negative MAX_VALUE marks
                                        // an unbounded tile; all four sides must be finite for the
                                        // filtered query.
                                        if (tile.top.doubleValue() != Double.MAX_VALUE
                                                && tile.left.doubleValue() != -Double.MAX_VALUE
                                                && tile.bottom.doubleValue() != -Double.MAX_VALUE
                                                && tile.right.doubleValue() != Double.MAX_VALUE)
                                        {
                                            // The filter uses quadkeys at the database's own zoom
                                            // level, which can differ from the level 16 tile being
                                            // loaded.
                                            final int[] quadRange = TileMath.tileRange(tile, database.zoomLevel);

                                            final ArrayList<String> quadKeys = new ArrayList<>();

                                            for (int quadX = quadRange[0]; quadX <= quadRange[2]; quadX++)
                                            {
                                                for (int quadY = quadRange[1]; quadY <= quadRange[3]; quadY++)
                                                {
                                                    quadKeys.add(TileMath.tileToQuadKey(quadX, quadY, quadRange[4]));
                                                }
                                            }

                                            final int numKeys = quadKeys.size();

                                            // Eight slots follow the quadkeys because each of the
                                            // four tile edges is tested against both the start and
                                            // the end node of a segment.
                                            args = new String[numKeys + 8];

                                            final StringBuilder placeholders = new StringBuilder();

                                            int n;

                                            for (n = 0; n < numKeys; n++)
                                            {
                                                if (n > 0)
                                                {
                                                    placeholders.append(", ");
                                                }

                                                placeholders.append("?");

                                                args[n] = quadKeys.get(n);
                                            }

                                            final String south = tile.bottom.toString();
                                            final String north = tile.top.toString();
                                            final String west = tile.left.toString();
                                            final String east = tile.right.toString();

                                            // The order must match the where clause: south twice
                                            // for the two latitude lower bounds, north twice for
                                            // the upper bounds, then west and east for longitude.
                                            // A segment passes when, for every edge, at least one
                                            // of its nodes lies inside that edge, so it may still
                                            // extend beyond the tile.
                                            args[n] = south;
                                            args[n + 1] = south;
                                            args[n + 2] = north;
                                            args[n + 3] = north;
                                            args[n + 4] = west;
                                            args[n + 5] = west;
                                            args[n + 6] = east;
                                            args[n + 7] = east;

                                            sql = "select distinct s.start_node_id, s.end_node_id, s.start_node_lat, s.start_node_lon, s.end_node_lat, s.end_node_lon, s.speed, outgoing.end_node_id as outgoing from segment s left outer join segment outgoing on s.end_node_id = outgoing.start_node_id where s.quadkey in ("
                                                    + placeholders
                                                    + ") and (s.start_node_lat > ? or s.end_node_lat > ?) and (s.start_node_lat < ? or s.end_node_lat < ?) and (s.start_node_lon > ? or s.end_node_lon > ?) and (s.start_node_lon < ? or s.end_node_lon < ?)";
                                        }
                                        else
                                        {
                                            args = null;
                                        }

                                        cursor = db.rawQuery(sql, args);

                                        // loadSegments returns a map from segment id to segment,
                                        // which the loop below reads through its key set.
                                        rows = GeomDatabase.loadSegments(cursor);
                                    }
                                    finally
                                    {
                                        // The cursor is closed even when the query or loadSegments
                                        // throws.
                                        if (cursor != null)
                                        {
                                            cursor.close();
                                        }
                                    }
                                }
                                else
                                {
                                    // Without an open database the tile gets an empty key list,
                                    // which is still cached below, so later calls read the empty
                                    // list instead of querying again while the entry remains.
                                    rows = null;
                                }

                                final int numRows = rows != null ? rows.size() : 0;

                                final ArrayList<SegmentId> loaded = new ArrayList<>(numRows);

                                // keys points at the list being filled, so the segments collected
                                // just now are used in this same call.
                                keys = loaded;

                                // Cache every loaded segment and the key list of the tile
                                if (rows != null) for (SegmentId key : (Set<SegmentId>) rows.keySet())
                                {
                                    final ModelSegment segment = (ModelSegment) rows.get(key);

                                    loaded.add(key);

                                    // Each segment is cached under the string form of its own key,
                                    // separate from the tile's key list.
                                    cache.put(segment.getKey().toString(), segment);
                                }

                                cache.put(tileKey, loaded);
                            }
                        }

                        // keys is null when the readiness check skipped this tile, which then adds
                        // nothing.
                        final int numKeys = keys != null ? keys.size() : 0;

                        for (int k = 0; k < numKeys; k++)
                        {
                            final SegmentId key = keys.get(k);

                            // Tiles can share segments; the map keeps one entry per id across all
                            // tiles.
                            if (!segments.containsKey(key))
                            {
                                // Ids that the store cannot resolve to a segment are skipped.
                                final ModelSegment segment = store.getSegment(key);

                                if (segment != null)
                                {
                                    segments.put(key, segment);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                segments = null;
            }

            final int numSegments = segments != null ? segments.size() : 0;

            // With no segments at all the method falls through and returns null.
            if (numSegments > 0)
            {
                final ArrayList<ModelProjection> projections = new ArrayList<>(numSegments);

                double length;

                double longitudeFactor;

                ModelNode start, end;

                ModelProjection projection;

                double slat, slng;
                double elat, elng;
                double dlat, dlng;
                double seglat, seglng;

                double area, projected;

                // Longitude factor of Earth meters per radian
                longitudeFactor = GeoDistance.haversineDistance(position, new ModelLatLng(
                        position.latRad, position.lngRad + EPSILON)) / EPSILON;

                // Compute tangent point on shortest distance line for each candidate
                for (ModelSegment candidate : segments.values())
                {
                    start = candidate.startNode;
                    end = candidate.endNode;

                    // Project direct distance line to segment between start and end points of segment
                    slat = start.latRad;
                    // Coordinates stay in radians; the offsets below turn them into meters
                    // relative to the segment start.
                    slng = start.lngRad;
                    elat = end.latRad;
                    elng = end.lngRad;

                    // A flat local approximation: longitude differences use the meters-per-radian
                    // factor measured at the sample's latitude, latitude differences use the Earth
                    // radius.
                    dlng = (position.lngRad - slng) * longitudeFactor;
                    dlat = (position.latRad - slat) * EARTH_RADIUS_METERS;
                    seglng = (elng - slng) * longitudeFactor;
                    seglat = (elat - slat) * EARTH_RADIUS_METERS;

                    length = Math.sqrt(seglat * seglat + seglng * seglng);

                    // The scalar projection of the sample offset onto the segment direction, in
                    // meters from the start; for a segment 100 m east and a sample 30 m east and
                    // 10 m north of its start, projected is 30.
                    projected = (dlat * seglat + dlng * seglng) / length;

                    // A negative projection means the closest point lies before the start node.
                    if (projected < 0D)
                    {
                        // Snap to start point when point is outside segment
                        projection = new ModelProjection(candidate, start, new ModelLatLng(
                                slat, slng));
                    }
                    else if (projected > GeoDistance.haversineDistance(candidate.endNode, candidate.startNode))
                    {
                        // A projection past the end is snapped to the end node; setting the node
                        // marks the projection as lying on a segment endpoint.
                        projection = new ModelProjection(candidate, end, new ModelLatLng(
                                elat, elng));
                    }
                    else
                    {
                        // Percentage of segment
                        area = projected / length;

                        // Interior points are interpolated linearly in latitude and longitude;
                        // with area 0.3 the point lies 30 percent of the way from start to end,
                        // and a null node marks it as interior.
                        projection = new ModelProjection(candidate, null, new ModelLatLng(
                                elat * area + slat * (1D - area), elng * area + (1D - area) * slng));
                    }

                    // Verify within tolerance of radial boundary of search area
                    if (GeoDistance.haversineDistance(position, projection.point) < radius)
                    {
                        // Only projections closer to the sample than the search radius become
                        // candidates.
                        projections.add(projection);
                    }
                }

                final int numProjections = projections.size();

                // Find all unambiguous intersections (both inbound and outbound segments are near projected point)
                if (numProjections > 0)
                {
                    // startNodes gathers nodes where a projection snapped to a segment's start,
                    // endNodes those where one snapped to a segment's end.
                    final HashSet<ModelNode> startNodes = new HashSet<>(), endNodes = new HashSet<>();

                    final ArrayList<ModelPathPoint> points = new ArrayList<>();

                    ModelLatLng projectPoint;

                    ModelProjection point;

                    ModelNode intersection;

                    for (int i = 0; i < numProjections; ++i)
                    {
                        point = projections.get(i);

                        if ((intersection = point.node) != null)
                        {
                            if (intersection.equals(point.segment.startNode))
                            {
                                startNodes.add(intersection);
                            }
                            else if (intersection.equals(point.segment.endNode))
                            {
                                endNodes.add(intersection);
                            }
                        }
                    }

                    for (int i = 0; i < numProjections; ++i)
                    {
                        point = projections.get(i);

                        intersection = point.node;

                        // Interior projections always survive; a snapped one survives only when
                        // its node is both the start of one nearby projection's segment and the
                        // end of another's. Near a junction where segment A ends and segment B
                        // starts, both snap to that node and both are kept; a point past the end
                        // of a segment with no nearby continuation is dropped.
                        if (intersection == null || startNodes.contains(intersection) && endNodes.contains(intersection))
                        {
                            projectPoint = point.point;

                            // Only position, sample and segment are set here; cost and parent are
                            // filled in by expandStates and computeCost.
                            final ModelPathPoint pathPoint = new ModelPathPoint(projectPoint.latRad, projectPoint.lngRad);

                            pathPoint.sample = position;
                            pathPoint.segment = point.segment;

                            points.add(pathPoint);
                        }
                    }

                    // The list can be empty when every projection was dropped, which
                    // updateLocation counts as a miss.
                    return points;
                }
            }
        }

        // Reached when location, router, store or segments are missing, or when no projection fell
        // inside the radius.
        return null;
    }

    /**
     * Returns the best state, at index 0 after the sort in updateLocation, or null when there are
     * no states.
     */
    public final ModelPathPoint firstState()
    {
        final List<ModelPathPoint> states = this.states;

        if (states != null && states.size() > 0)
        {
            return states.get(0);
        }

        return null;
    }

    /**
     * Backtracks from the best state to the point shared by all states
     *
     * @return
     */
    public final ArrayList<ModelPathPoint> backtrack()
    {
        final List<ModelPathPoint> states = this.states;

        if (states != null)
        {
            final ArrayList<ModelPathPoint> unreported = new ArrayList<>();

            // The walk follows the best state's chain only; other states matter only through the
            // ancestor set.
            ModelPathPoint point = firstState();

            // Each loop step replaces this set with the parents of its members, so it shrinks to
            // one element where all chains meet.
            HashSet<ModelPathPoint> ancestors = new HashSet<>(states);

            // The walk stops at the first point whose sample already carries a report time, or at
            // the chain's end.
            for (; point != null && point.sample.reported == 0D; point = point.parent)
            {
                // The size is read before this step's update. With states A1 and B1 whose parents
                // A0 and B0 share parent C: at A1 and A0 the set has two members and is replaced,
                // at C it has one, so C is added, and each older unreported point is then put in
                // front, giving the shared part oldest first.
                final int numStates = ancestors.size();

                if (unreported.size() > 0)
                {
                    // Insert parent in front once the chains have joined
                    unreported.add(0, point);
                }
                else if (numStates == 1)
                {
                    // All remaining states have the same ancestor
                    unreported.add(point);
                }
                else
                {
                    final HashSet<ModelPathPoint> parents = new HashSet<>();

                    for (ModelPathPoint state : ancestors)
                    {
                        final ModelPathPoint parent = state.parent;

                        if (parent != null)
                        {
                            parents.add(parent);
                        }
                    }

                    // Parents that are null are dropped, so a set that empties never reaches size
                    // one and nothing is collected.
                    ancestors = parents;
                }
            }

            // Stamping the collected points makes the following collectPast call, and later walks,
            // stop at them.
            markReported(unreported);

            return unreported;
        }

        // Null only when states is null; an empty list means nothing was ready.
        return null;
    }

    /**
     * Expands states with matched candidates
     *
     * @param candidates
     * @return
     */
    public final List<ModelPathPoint> expandStates(final ArrayList<ModelPathPoint> candidates)
    {
        final List<ModelPathPoint> states = this.states;
        final ModelSamplePoint position = location;
        final PathRouter router = this.router;

        if (states != null && position != null && router != null)
        {
            final int numStates = states.size();
            final int numCandidates = candidates != null ? candidates.size() : 0;

            if (numStates > 0 && numCandidates > 0)
            {
                // Keyed by segment key, so at most one selection per segment survives; insertion
                // order becomes the order of the returned states before sorting.
                final LinkedHashMap<Object, ModelPathPoint> selections = new LinkedHashMap<>();

                ModelPathPoint state, selection, directional;

                // Seed with each state staying at its own position
                for (int i = 0; i < numStates; ++i)
                {
                    state = states.get(i);

                    // Each seed keeps the state's position but takes the new sample, so its cost
                    // measures staying put; a later state on the same segment overwrites an
                    // earlier seed.
                    selection = new ModelPathPoint(state.latRad, state.lngRad);

                    selection.sample = position;
                    selection.segment = state.segment;
                    selection.parent = state;

                    selections.put(selection.getSegmentKey(), selection);
                }

                for (int i = 0; i < numStates; ++i)
                {
                    state = states.get(i);

                    final ModelSegment segment = state.segment;

                    // The same list of every candidate's segment is rebuilt for each state and
                    // passed with that state's segment to the router.
                    final ArrayList<ModelSegment> segments = new ArrayList<>();

                    for (int j = 0; j < numCandidates; ++j)
                    {
                        segments.add(candidates.get(j).segment);
                    }

                    if (segments.size() > 0)
                    {
                        router.expand(segment, segments);
                    }

                    for (int j = 0; j < numCandidates; ++j)
                    {
                        final ModelPathPoint candidate = candidates.get(j);

                        directional = selections.get(candidate.getSegmentKey());

                        // Directional segment must not have higher cost than existing equivalent selection
                        if (directional == null || state.cost - computeCost(directional) >= EPSILON)
                        {
                            selection = new ModelPathPoint(candidate.latRad, candidate.lngRad);

                            selection.sample = candidate.sample;
                            selection.segment = candidate.segment;
                            selection.parent = state;

                            // The existing selection is replaced only when the new one scores more
                            // than EPSILON higher; directional.cost is already set by the
                            // computeCost call in the condition above.
                            if (directional == null || computeCost(selection) - directional.cost > EPSILON)
                            {
                                selections.put(selection.getSegmentKey(), selection);
                            }
                        }
                    }
                }

                // A fresh list is returned, so the caller can sort and trim it without touching
                // the map.
                return new ArrayList<>(selections.values());
            }

            // Reached when there are no states or no candidates: each candidate gets a parentless
            // cost built from distance and heading only, and the candidates themselves become the
            // new states.
            for (int i = 0; i < numCandidates; ++i)
            {
                computeCost(candidates.get(i));
            }

            return candidates;
        }

        // Null when states, location or router is missing.
        return null;
    }

    /**
     * Matches a new location sample and returns the points ready for reporting
     *
     * @param loc
     * @return
     */
    public final ArrayList<ModelPathPoint> updateLocation(final ModelSamplePoint loc)
    {
        final PathRouter router = this.router;
        final CostComparator comparator = this.comparator;

        if (router != null && comparator != null)
        {
            // The finally block runs router.updateState with a zero step on every exit, including
            // the early returns below.
            try
            {
                // Cut state chains above their first reported point
                if (states != null)
                {
                    final int size = states.size();

                    for (int i = 0; i < size; ++i)
                    {
                        ModelPathPoint point = states.get(i);

                        // Unreported points are skipped; at the first reported point that still
                        // has a parent the link is cut. For a chain S3 unreported, S2 reported,
                        // S1, S2 loses its parent S1, so chains never reach further back than one
                        // reported point.
                        while (point.parent != null)
                        {
                            if (point.sample.reported == 0D)
                            {
                                point = point.parent;

                                continue;
                            }

                            point.parent = null;

                            break;
                        }
                    }
                }

                // An updateWindow of 0 turns latency mode off: matched states are then reported at
                // once instead of being held and released by backtrack and collectPast.
                final boolean latencyEnabled = updateWindow != 0D;

                // The rejected sample is not stored, so the next sample is still compared with the
                // previous location.
                if (loc.accuracy > MAX_HIGH_ACCURACY)
                {
                    return null;
                }

                // Skip samples that came too soon and moved too little relative to their accuracy
                if (latencyEnabled)
                {
                    final ModelSamplePoint last = location;

                    if (last != null && loc.timestampSec - last.timestampSec < timeThreshold)
                    {
                        // Squared movement over the sum of squared accuracies: moving 1 m with
                        // accuracies 5 and 5 gives 1/50 = 0.02, below 0.05, and the sample is
                        // dropped; moving 3 m gives 9/50 = 0.18 and it is kept.
                        if (Math.pow(GeoDistance.haversineDistance(loc, last), 2) /
                                (Math.pow(last.accuracy, 2) + Math.pow(loc.accuracy, 2)) < matchTolerance)
                        {
                            return null;
                        }
                    }
                }

                // The previous sample is captured before location is replaced, for the time step
                // below.
                final ModelSamplePoint previous = location;

                location = loc;

                // The first sample has no predecessor and gets a step of 0.
                final double delta = previous != null ? loc.timestampSec - previous.timestampSec : 0D;

                ArrayList<ModelPathPoint> past = null;

                // States reset after a gap over resetTime, or, with latency off, over minStep;
                // with the defaults, a 60 s gap resets only when latency is off, a 300 s gap
                // always.
                if (delta > resetTime || !latencyEnabled && delta > minStep)
                {
                    if (states != null)
                    {
                        // With a null report time every unreported point of the best chain is
                        // collected; it is stamped with the new sample's time, because location
                        // was already replaced.
                        past = collectPast(null);

                        states.clear();
                    }
                }
                else
                {
                    // Advance states
                    if (router.updateState(delta, minStep, resetTime) && states != null)
                    {
                        // When updateState returns true, only the best state is kept.
                        for (int i = states.size(); i > 1; )
                        {
                            states.remove(--i);
                        }
                    }
                }

                if (past == null)
                {
                    past = new ArrayList<>();
                }

                // findCandidates searches around the sample just stored in location.
                final ArrayList<ModelPathPoint> candidates = findCandidates();

                final int numCandidates = candidates != null ? candidates.size() : 0;

                if (numCandidates > 0)
                {
                    missCount = 0;

                    final List<ModelPathPoint> expanded = expandStates(candidates);

                    if (expanded != null)
                    {
                        // Sorting puts the best state first, which firstState, trimming and
                        // pruning all rely on.
                        Collections.sort(expanded, comparator);

                        this.states = expanded;

                        // expanded is the same list as states, so trimming it trims the states.
                        for (int size = expanded.size(); size > maxCandidates; --size)
                        {
                            expanded.remove(size - 1);
                        }

                        // Prune by acceptable distance advance
                        final List<ModelPathPoint> current = this.states;

                        if (current != null)
                        {
                            final ModelPathPoint point = firstState();

                            if (point != null)
                            {
                                // With lastMatchedAdvance at -4, a best cost of -10 gives a bound
                                // of -14; a state at -14.5 is removed and one at -13.9 stays.
                                final double lowBound = point.cost + lastMatchedAdvance;

                                for (int i = current.size() - 1; i > -1; --i)
                                {
                                    if (lowBound - current.get(i).cost > EPSILON)
                                    {
                                        current.remove(i);
                                    }
                                }
                            }
                        }

                        if (latencyEnabled)
                        {
                            // backtrack reports the part all chains share and stamps it, so the
                            // collectPast call below stops there.
                            ArrayList<ModelPathPoint> unreported = backtrack();

                            if (unreported != null && unreported.size() > 0)
                            {
                                past.addAll(unreported);
                            }

                            // collectPast then reports, oldest first, the first unreported point
                            // at least updateWindow older than the current sample and every older
                            // unreported point; with updateWindow 30 and time 100, only points
                            // before 70 start the run.
                            if ((unreported = collectPast(location != null ? Double.valueOf(location.timestampSec) : null)) != null &&
                                    unreported.size() > 0)
                            {
                                past.addAll(unreported);
                            }
                        }
                        else
                        {
                            // Every surviving state is reported and stamped, not only the best
                            // one.
                            past.addAll(expanded);

                            markReported(past);
                        }
                    }
                }

                // Handle previous selections exceeding miss rate tolerance
                else if (++missCount >= maxMisses)
                {
                    // In latency mode the held points of the best chain are released at once
                    // instead of waiting for the window.
                    if (latencyEnabled)
                    {
                        ModelPathPoint state = firstState();

                        ArrayList<ModelPathPoint> selections = null;

                        if (state != null)
                        {
                            selections = new ArrayList<>();

                            // Collects, oldest first, the run of unstamped points at the head of
                            // the first state's chain; a stamped first state yields nothing.
                            while (state != null && state.sample.reported == 0D)
                            {
                                selections.add(0, state);

                                state = state.parent;
                            }
                        }

                        final int size = selections != null ? selections.size() : 0;

                        if (size > 0 && location != null)
                        {
                            // Every released point is stamped with the current sample time, so
                            // later walks stop at them.
                            final double lastReport = location.timestampSec;

                            boolean windowExceeded = false;

                            for (int i = 0; i < size; ++i)
                            {
                                state = selections.get(i);

                                state.sample.reported = lastReport;

                                // Once one matched point lies farther from its sample than that
                                // sample's accuracy, it and every later point in the run are
                                // reported as raw samples, since the flag is never cleared.
                                if (state.sample != null && state.getSampleDistance() > state.sample.accuracy)
                                {
                                    windowExceeded = true;
                                }

                                if (windowExceeded)
                                {
                                    // Report the raw sample instead of the matched point
                                    past.add(new ModelPathPoint(state.sample));
                                }
                                else
                                {
                                    past.add(state);
                                }
                            }
                        }
                    }

                    // The new raw sample is appended whenever the miss threshold is reached, with
                    // or without latency mode.
                    past.add(new ModelPathPoint(loc));
                }

                // An empty list means nothing is ready, for example a miss below the threshold;
                // null comes only from the early returns.
                return past;
            }
            finally
            {
                // A zero step is applied after every call, whatever path it took.
                router.updateState(0D, minStep, resetTime);
            }
        }

        // Null when router or comparator is missing; the sample is then not stored.
        return null;
    }

    /**
     * @param point
     * @return
     */
    public final double computeCost(final ModelPathPoint point)
    {
        final PathRouter router = this.router;

        if (router != null)
        {
            // Check for prior update
            Double cost = point.cost;

            // A stored cost is returned as is, so each point is costed once even if its parent
            // link is cut or changed later.
            if (cost == null)
            {
                final ModelPathPoint parent = point.parent;

                // A point without a parent starts from 0.
                final Double parentCost = parent != null ? parent.cost : Double.valueOf(0D);

                // Starts from the distance between the matched point and its sample.
                double distance = point.getSampleDistance();

                Double estimated;

                // Discount the sample offset carried over from the parent, decaying with elapsed time
                if (parent != null && decayScale > 0D)
                {
                    // With decayScale 10, samples 5 s apart give exp(-0.5), about 0.61; any gap
                    // under 1 s counts as 1 s, giving about 0.905.
                    final double alpha = Math.exp(-Math.max(1D, point.getTimestampSec() - parent.getTimestampSec()) / decayScale);

                    // Longitude factor of Earth meters per radian
                    final double longitudeFactor = GeoDistance.haversineDistance(point, new ModelLatLng(point.latRad,
                            point.lngRad + EPSILON)) / EPSILON;

                    // The parent's sample offset, scaled by alpha, is subtracted from this point's
                    // offset; if both samples sit 10 m north of their points and alpha is 0.61,
                    // only 3.9 m remains, so a steady offset costs less.
                    final double deltaLat = (point.sample.latRad - point.latRad
                            - (parent.sample.latRad - parent.latRad) * alpha) * EARTH_RADIUS_METERS;

                    final double deltaLng = (point.sample.lngRad - point.lngRad
                            - (parent.sample.lngRad - parent.lngRad) * alpha) * longitudeFactor;

                    estimated = Math.sqrt(deltaLng * deltaLng + deltaLat * deltaLat);
                }
                else
                {
                    estimated = null;
                }

                if (estimated != null)
                {
                    // The smaller of the raw and the discounted distance is used.
                    distance = Math.min(distance, estimated.doubleValue());
                }

                // With minAccuracy 8, a sample reporting accuracy 3 is scored as if it were 8.
                final double accuracy = Math.max(point.sample.accuracy, minAccuracy);

                double accuracyCost;

                // Log normal distribution based on distance over accuracy
                if (accuracy < 1.0E-5)
                {
                    accuracyCost = 0D;
                }
                else
                {
                    final double negative = -distance;

                    // The quadratic term wins up to twice the accuracy and the linear term beyond
                    // it; with accuracy 8, a distance of 8 costs max(-1, -0.5) = -0.5 and a
                    // distance of 32 costs max(-4, -8) = -4.
                    accuracyCost = Math.max(negative / accuracy, accuracy < 1.0E-5 ? 0D :
                            negative * distance / (accuracy * 2D * accuracy));
                }

                cost = parentCost + accuracyCost;

                final ModelLocation sample = point.sample;

                // Heading penalty only for accurate samples at speed
                if (!(sample.accuracy > maxHeadingAccuracy) && !(sample.speed < minHeadingSpeed))
                {
                    // The negated comparisons also apply the penalty when accuracy or speed is
                    // NaN. With maxHeadingDiff at 15 degrees, a 10 degree difference costs about
                    // -0.22, and from 15 degrees on the cost is held at turnBias, -0.5.
                    double heading = sample.bearingRad - GeoBearing.bearing(point.segment);

                    // Wrap the heading difference around
                    if (heading > Math.PI)
                    {
                        // A difference of 4 radians is reduced by one full turn to about -2.28,
                        // which lies inside the range.
                        heading -= Math.floor((heading - -Math.PI) / PI_2) * PI_2;
                    }
                    else if (heading < -Math.PI)
                    {
                        heading += Math.floor((Math.PI - heading) / PI_2) * PI_2;
                    }

                    // Penalize using turn bias constant when heading is far off, otherwise use normal distribution
                    cost = Math.max(turnBias, maxHeadingDiff < 1.0E-5 ? 0D : -heading * heading / (maxHeadingDiff * 2D *
                            maxHeadingDiff)) + cost;
                }

                // The route term needs a parent; a parentless point is scored on distance and
                // heading alone.
                if (parent != null)
                {
                    // routeTime caches the route time from the parent; null means not yet
                    // computed.
                    Double routeTime = point.routeTime;

                    if (routeTime == null)
                    {
                        final ModelPathPoint previous = point.parent;

                        if (previous != null)
                        {
                            ModelSegment segment;

                            // On the same segment, allowing a backward offset change of just under
                            // 1, the route time is the offset progress over the segment speed,
                            // floored at 0; offsets 20 and 50 at speed 10 give 3.
                            if (previous != null && (segment = point.segment) != null && segment.equals(previous.segment) &&
                                    point.getSegmentOffset() - point.parent.getSegmentOffset() > -1D)
                            {
                                // Still on the same segment
                                routeTime = Math.max(0D, (point.getSegmentOffset().doubleValue()
                                        - previous.getSegmentOffset().doubleValue()) / point.segment.speed);

                                point.routeTime = routeTime;
                            }
                            else
                            {
                                // On different segments the router's route is used; a null route
                                // leaves routeTime null, which costs missingPenalty below.
                                final ModelRoute route = router.getRoute(point);

                                if (route != null)
                                {
                                    final double length = route.length;

                                    if (previous.distanceToSegmentEnd == null)
                                    {
                                        final ModelSegment previousSegment = previous.segment;

                                        if (previousSegment != null)
                                        {
                                            // distanceToSegmentEnd caches the distance from the previous
                                            // point to the end of its segment, computed once per
                                            // point.
                                            previous.distanceToSegmentEnd = GeoDistance.haversineDistance(previous, previousSegment.endNode);
                                        }
                                    }

                                    // Time to the end of the parent's segment plus the route
                                    // length, which is added without dividing by a speed; 30 m
                                    // left at speed 10 gives 3 plus the length.
                                    final double toSegmentEnd = previous.distanceToSegmentEnd / previous.segment.speed + length;

                                    // The time along this point's own segment, its offset over
                                    // that segment's speed, completes the route time.
                                    routeTime = point.getSegmentOffset() / point.segment.speed + toSegmentEnd;

                                    point.routeTime = routeTime;
                                }
                            }
                        }
                        else
                        {
                            point.routeTime = 0D;

                            routeTime = 0D;
                        }
                    }

                    // A route that could not be found costs a flat missingPenalty, -4 by default.
                    if (routeTime == null)
                    {
                        cost = cost + missingPenalty;
                    }
                    else
                    {
                        // With penaltyScale 20, a route time of 40 gives a penalty of -2.
                        final double penalty = -routeTime / penaltyScale;

                        // A route time above 80 (penaltyScale 20 times 4) would cost more than
                        // missingPenalty. Unless router.aboveThreshold is set, the cost is capped at
                        // missingPenalty and the parent link is cut. The point then keeps its
                        // parent's cost but ends backtrack and collectPast walks.
                        if (penalty < missingPenalty && !router.aboveThreshold)
                        {
                            cost = cost + missingPenalty;

                            point.parent = null;
                        }
                        else
                        {
                            cost = cost + penalty;
                        }
                    }
                }

                // The result is stored, which later calls and the cost comparisons in expandStates
                // depend on.
                point.cost = cost;
            }

            return cost;
        }

        // Without a router the cost is 0 and nothing is stored, so a later call with a router
        // recomputes it.
        return 0D;
    }

    /**
     * Stamps every selected point's sample with the current sample's timestamp; does nothing for
     * an empty list or when no location has been accepted, and expects a non-null list.
     */
    public final void markReported(final ArrayList<ModelPathPoint> selected)
    {
        ModelPathPoint point;
        ModelSamplePoint sample;

        Double reportTime;

        final int numSelections = selected.size();

        if (numSelections > 0)
        {
            if (location != null)
            {
                reportTime = location.timestampSec;
            }
            else
            {
                reportTime = null;
            }

            if (reportTime != null)
            {
                for (int i = 0; i < numSelections; ++i)
                {
                    point = selected.get(i);
                    sample = point.sample;

                    sample.reported = reportTime;
                }
            }
        }
    }

    /**
     * Collects remainders for periodic reporting
     *
     * @param reportTime Last report timestamp from update or cached state
     * @return
     */
    public final ArrayList<ModelPathPoint> collectPast(final Double reportTime)
    {
        final ModelPathPoint firstState = firstState();
        ModelPathPoint state;

        ArrayList<ModelPathPoint> past = null;

        int numStates, i;
        double reportTimeThreshold;
        Double time;

        if (firstState != null)
        {
            past = new ArrayList<>();

            // A null report time gives a threshold of MAX_VALUE, so the newest unreported state
            // already qualifies; otherwise only states at least updateWindow older than reportTime
            // can start the run.
            reportTimeThreshold = reportTime != null ? reportTime - updateWindow : Double.MAX_VALUE;

            // Collect all unreported samples in time descending down sample chain and restore in ascending order
            for (state = firstState; state != null && state.sample.reported == 0D; state = state.parent)
            {
                // Once one state qualifies, every older unreported one is put in front, so the
                // result runs oldest first and stops at the first reported sample.
                if (past.size() > 0)
                {
                    past.add(0, state);
                }
                else if (state.sample.timestampSec < reportTimeThreshold)
                {
                    past.add(state);
                }
            }

            numStates = past.size();

            if (numStates > 0)
            {
                // Points are stamped with the current sample time; without a location they are
                // returned but left unstamped.
                time = location != null ? Double.valueOf(location.timestampSec) : null;

                if (time != null)
                {
                    for (i = 0; i < numStates; ++i)
                    {
                        state = past.get(i);

                        state.sample.reported = time;
                    }
                }
            }
        }

        // Null only when there is no first state; an empty list means nothing qualified.
        return past;
    }

    /**
     * Sets the tuning constants, starts with no states and missCount at maxMisses, then reads the
     * latency window and the router from the context.
     */
    public RouteMatcher(GeomContext context)
    {
        turnBias = -0.5;
        maxHeadingDiff = Math.toRadians(15.0);
        decayScale = 10.0;
        searchFactor = 2.0;
        maxSearchRadius = 100.0;
        updateWindow = Double.MAX_VALUE;
        searchRadius = 40.0;
        minAccuracy = 8.0;
        resetTime = 240.0;
        missingPenalty = -4.0;
        penaltyScale = 20.0;
        minStep = 40.0;
        lastMatchedAdvance = -4.0;
        maxHeadingAccuracy = 20.0;
        minHeadingSpeed = 12.0;
        matchTolerance = 0.05;
        timeThreshold = 10.0;
        maxCandidates = 5;
        maxMisses = 2;
        missCount = maxMisses;
        comparator = new CostComparator(this);
        states = new ArrayList<>();

        // Replaces the MAX_VALUE set above with the engine property, capped at 300; a property of
        // 0 turns latency mode off in updateLocation.
        updateWindow = Math.min(context.getLocationEngineProperties().getInt("inVehicleLocationMaxLatency"), 300);
        router = context.getRoadDataService();
    }

}
