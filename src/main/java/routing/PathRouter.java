/*
 * Finds and caches routes between road segments. expand runs a shortest-first search from a start
 * segment, following outgoing connections found through the GeomManager and pruning routes longer
 * than threshold. Each route it settles on a target goes into the route cache, and targets left
 * unreached get ModelRoute.EMPTY. getRoute serves a path point's transition from that cache and
 * runs expand on a miss. applyConfig supplies the services, updateState sets threshold and
 * suspends the caches, and close drops the services.
 */
package routing;

import app.clientstore.engine.ResourceHolder;
import app.location2.ExpiringCache;
import app.location2.RouteCacheService;
import app.matching.GeomCacheService;
import app.matching.GeomContext;
import app.matching.GeomManager;
import graph.SegmentId;
import graph.Edge;
import graph.ModelPathPoint;
import graph.ModelRoute;
import graph.ModelSegment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

@SuppressWarnings({"WeakerAccess"})
public final class PathRouter implements ResourceHolder {

    // Longest route length expand keeps, set by updateState.
    public double threshold;
    public boolean aboveThreshold;
    public GeomManager store;
    public GeomCacheService geomCache;
    public RouteCacheService routeCache;

    // Changes matches in place: targets already cached are removed first, and each target is
    // removed once its route is settled. Unreachable targets stay in the list but are cached as
    // EMPTY.
    public final void expand(ModelSegment start, ArrayList matches) {
        ExpiringCache cache = routeCache;
        if (cache == null) return;
        int size = matches.size();
        int index = size - 1;

        // drop targets whose route is already cached
        while (index > -1) {
            ModelSegment s = (ModelSegment) matches.get(index);
            if (cache.get(new Edge(start.getKey(), s.getKey())) != null) {
                matches.remove(index);
                size--;
                index--;
            } else {
                index--;
            }
        }
        if (size > 0) {
            HashSet<Edge> settled = new HashSet<>();
            long endNodeId;
            long[] outgoing;
            int connection_count;
            int connection_index;
            GeomManager localStore;
            ArrayList<ModelSegment> neighbours;
            int neighbourCount;
            ModelRoute curr;
            ModelRoute next;
            Edge key;
            ModelSegment segment;
            TreeSet<CostEntry> sorted = new TreeSet<>();
            CostEntry head;
            int order = 0;
            curr = new ModelRoute(start);
            while (size > 0) {
                order++;
                segment = curr.segment;
                localStore = store;
                // Neighbours are looked up by this segment's end node and each outgoing id, and
                // unresolved ids are skipped; with no store or no outgoing ids the route is a dead
                // end.
                if (localStore != null && segment.outgoing != null && segment.outgoing.length > 0) {
                    outgoing = segment.outgoing;
                    endNodeId = segment.endNode.nodeId;
                    neighbours = new ArrayList<>(outgoing.length);
                    for (connection_index = 0, connection_count = outgoing.length; connection_index < connection_count; connection_index++) {
                        SegmentId k = new SegmentId(endNodeId, outgoing[connection_index]);
                        ModelSegment r = localStore.getSegment(k);
                        if (r != null) neighbours.add(r);
                    }
                } else {
                    neighbours = null;
                }
                neighbourCount = neighbours == null ? 0 : neighbours.size();
                if (neighbourCount > 0) {
                    for (connection_index = 0; connection_index < neighbourCount; connection_index++) {
                        ModelSegment s = neighbours.get(connection_index);
                        next = new ModelRoute(curr, s);
                        // index is the edge from the route's first to last segment key, so keys
                        // [A,B,C] give Edge(A,C); it is built lazily and used as the settled key.
                        if (next.index == null) {
                            int i = next.segmentKeys == null ? 0 : next.segmentKeys.length;
                            next.index = i > 0 ? new Edge(next.segmentKeys[0], next.segmentKeys[--i]) : null;
                        }
                        // A route whose first-to-last pair is already settled is not queued again.
                        if (settled.contains(next.index)) continue;
                        // Routes longer than threshold are dropped, so targets beyond it end up
                        // unreachable.
                        if (next.length <= threshold) {
                            // The order++ also gives each candidate a distinct order, which keeps
                            // equal-length routes apart in the TreeSet.
                            sorted.add(new CostEntry(next, order++));
                        }
                    }
                }
                if (sorted.size() > 0) {
                    // Takes out the shortest candidate, the earliest added on ties, and extends it
                    // next.
                    head = sorted.first();
                    sorted.remove(head);
                    curr = head.route;
                    if (curr.index == null) {
                        int i = curr.segmentKeys == null ? 0 : curr.segmentKeys.length;
                        curr.index = i > 0 ? new Edge(curr.segmentKeys[0], curr.segmentKeys[--i]) : null;
                    }
                    key = curr.index;
                    settled.add(key);
                    for (connection_index = 0; connection_index < size; connection_index++) {
                        ModelSegment s = (ModelSegment) matches.get(connection_index);
                        // If the popped route ends on a target, its index is cleared and it is
                        // cached under key, its first-to-last edge, and the target leaves the
                        // list; the loop ends once size reaches 0.
                        if (curr.segment.equals(s)) {
                            curr.index = null;
                            cache.put(key, curr);
                            matches.remove(connection_index);
                            size--;
                            break;
                        }
                    }
                } else {
                    // no more candidates: mark the remaining targets as unreachable
                    for (connection_index = 0; connection_index < size; connection_index++) {
                        ModelSegment s = (ModelSegment) matches.get(connection_index);
                        // All unreached targets share the single ModelRoute.EMPTY instance, which
                        // getRoute reports as no route.
                        ModelRoute res = ModelRoute.EMPTY;
                        res.index = null;
                        cache.put(new Edge(start.getKey(), s.getKey()), res);
                    }
                    break;
                }
            }
        }
    }

    // Chooses the search limit from maxdist: above lower, the limit is upper and both caches are
    // suspended, otherwise it is lower and they resume. For example, maxdist 120, lower 100 and
    // upper 300 give threshold 300 and return true. It returns false with no changes if either
    // cache is missing.
    public final synchronized boolean updateState(double maxdist, double lower, double upper) {
        GeomCacheService geomCache = this.geomCache;
        ExpiringCache routeCache = this.routeCache;
        if (geomCache == null || routeCache == null) return false;
        aboveThreshold = maxdist > lower;
        threshold = aboveThreshold ? upper : lower;
        ((ExpiringCache) geomCache).setSuspended(aboveThreshold);
        routeCache.setSuspended(aboveThreshold);
        return aboveThreshold;
    }

    /// <summary>
    /// Get the route for the given transition aka edge
    /// </summary>
    public final ModelRoute getRoute(ModelPathPoint p) {
        // A route already stored on the point is returned as is, and so is the point's own value
        // when it has no parent.
        ModelRoute route = p.route;
        if (route == null && p.parent != null) {
            // A lookup happens only when the segment changes, or on the same segment when the
            // offset drops by at least 1 from the parent's; otherwise null comes back and nothing
            // is stored.
            if (p.segment != null && p.parent.segment != null
                    && (!p.segment.equals(p.parent.segment)
                    || p.getSegmentOffset() - p.parent.getSegmentOffset() <= -1)) {
                final ModelSegment from = p.parent.segment;
                final ModelSegment to = p.segment;

                ExpiringCache cache = routeCache;
                if (cache != null) {
                    Edge k = new Edge(from.getKey(), to.getKey());
                    //null indicates first lookup
                    route = (ModelRoute) cache.get(k);
                    // On a miss, expand searches from the parent's segment toward this one and
                    // fills the cache, and the lookup is then repeated.
                    if (route == null) {
                        ArrayList<ModelSegment> targets = new ArrayList<>(1);
                        targets.add(to);
                        expand(from, targets);
                        route = (ModelRoute) cache.get(k);
                    }
                    // EMPTY marks a pair already found unreachable, and it is returned as null.
                    if (route == null || route == ModelRoute.EMPTY) route = null;
                }
                return p.route = route;
            }
        }
        return route;
    }

    // Drops the services applyConfig set, so expand, updateState and getRoute do nothing after.
    @Override
    public final void close() {
        geomCache = null;
        store = null;
        routeCache = null;
    }

    // Must run before the router can do anything; until then expand, updateState and getRoute
    // return early.
    public final void applyConfig(GeomContext context) {
        geomCache = context.geomCacheService;
        store = context.geomManager;
        routeCache = context.routeCacheService;
    }
}
