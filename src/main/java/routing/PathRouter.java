package routing;

import app.clientstore.engine.ResourceHolder;
import app.location2.ExpiringCache;
import app.location2.RouteCacheService;
import app.matching.GeomCacheService;
import app.matching.GeomContext;
import app.matching.GeomManager;
import graph.Cell;
import graph.Edge;
import graph.ModelPathPoint;
import graph.ModelRoute;
import graph.ModelSegment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

@SuppressWarnings({"WeakerAccess"})
public final class PathRouter implements ResourceHolder {

    public double threshold;
    public boolean aboveThreshold;
    public GeomManager store;
    public GeomCacheService observer;
    public RouteCacheService graph;

    // Best-first search from start over outgoing segments, shortest route first, that caches a
    // route for each target in matches and removes resolved targets from the caller's list.
    public final void expand(ModelSegment start, ArrayList matches) {
        ExpiringCache localSet = graph;
        if (localSet == null) return;
        int size = matches.size();
        int index = size - 1;

        // drop targets whose route is already cached
        while (index > -1) {
            ModelSegment s = (ModelSegment) matches.get(index);
            if (localSet.get(new Edge(start.getKey(), s.getKey())) != null) {
                matches.remove(index);
                size--;
                index--;
            } else {
                index--;
            }
        }
        if (size > 0) {
            HashSet<Edge> disconnectedNodes = new HashSet<>();
            long segmentId;
            long[] final_connections;
            int connection_count;
            int connection_index;
            GeomManager localStore;
            ArrayList<ModelSegment> nbs;
            int id;
            ModelRoute curr;
            ModelRoute next;
            Edge key;
            ModelSegment p;
            TreeSet<CostEntry> sorted = new TreeSet<>();
            CostEntry head;
            int order = 0;
            curr = new ModelRoute(start);
            while (size > 0) {
                // Order rises for each expansion and each queued entry, so no two CostEntry
                // objects share a tie-breaker.
                order++;
                p = curr.segment;
                localStore = store;
                if (localStore != null && p.outgoing != null && p.outgoing.length > 0) {
                    final_connections = p.outgoing;
                    segmentId = p.endNode.nodeId;
                    nbs = new ArrayList<>(final_connections.length);
                    for (connection_index = 0, connection_count = final_connections.length; connection_index < connection_count; connection_index++) {
                        Cell k = new Cell(segmentId, final_connections[connection_index]);
                        ModelSegment r = localStore.getSegment(k);
                        if (r != null) nbs.add(r);
                    }
                } else {
                    nbs = null;
                }
                id = nbs == null ? 0 : nbs.size();
                if (id > 0) {
                    for (connection_index = 0; connection_index < id; connection_index++) {
                        ModelSegment s = nbs.get(connection_index);
                        next = new ModelRoute(curr, s);
                        // Index is derived lazily from the first and last segment keys; a route
                        // without keys gets null.
                        if (next.index == null) {
                            int i = next.segmentKeys == null ? 0 : next.segmentKeys.length;
                            next.index = i > 0 ? new Edge(next.segmentKeys[0], next.segmentKeys[--i]) : null;
                        }
                        // A route with the same first and last key was already taken from the
                        // queue, and it was no longer, so this one is skipped.
                        if (disconnectedNodes.contains(next.index)) continue;
                        // Routes longer than threshold are never queued, so targets beyond it end
                        // up unreachable.
                        if (next.length <= threshold) {
                            sorted.add(new CostEntry(next, order++));
                        }
                    }
                }
                if (sorted.size() > 0) {
                    head = sorted.first();
                    sorted.remove(head);
                    curr = head.node;
                    if (curr.index == null) {
                        int i = curr.segmentKeys == null ? 0 : curr.segmentKeys.length;
                        curr.index = i > 0 ? new Edge(curr.segmentKeys[0], curr.segmentKeys[--i]) : null;
                    }
                    key = curr.index;
                    // Marked settled before the target check, so later routes with the same ends
                    // are skipped.
                    disconnectedNodes.add(key);
                    for (connection_index = 0; connection_index < size; connection_index++) {
                        ModelSegment s = (ModelSegment) matches.get(connection_index);
                        if (curr.segment.equals(s)) {
                            // The cache key stays in key because index is cleared before the route
                            // is stored.
                            curr.index = null;
                            localSet.put(key, curr);
                            matches.remove(connection_index);
                            size--;
                            // Only one matching target is removed per dequeued route, which keeps
                            // the loop index valid.
                            break;
                        }
                    }
                } else {
                    // no more candidates: mark the remaining targets as unreachable
                    for (connection_index = 0; connection_index < size; connection_index++) {
                        ModelSegment s = (ModelSegment) matches.get(connection_index);
                        // The shared EMPTY instance is cached for every unreachable target, so a
                        // later expand drops these targets at the start instead of searching
                        // again.
                        ModelRoute res = ModelRoute.EMPTY;
                        res.index = null;
                        localSet.put(new Edge(start.getKey(), s.getKey()), res);
                    }
                    break;
                }
            }
        }
    }

    // Example: lower 50, upper 200, maxdist 120 gives threshold 200, both caches suspended, true
    // returned. With either service missing nothing changes and false is returned.
    public final synchronized boolean updateState(double maxdist, double lower, double upper) {
        GeomCacheService l1 = observer;
        ExpiringCache l2 = graph;
        if (l1 == null || l2 == null) return false;
        aboveThreshold = maxdist > lower;
        threshold = aboveThreshold ? upper : lower;
        ((ExpiringCache) l1).setSuspended(aboveThreshold);
        l2.setSuspended(aboveThreshold);
        return aboveThreshold;
    }

    /// <summary>
    /// Get the route for the given transition aka edge
    /// </summary>
    public final ModelRoute getRoute(ModelPathPoint p) {
        ModelRoute route = p.route;
        if (route == null && p.parent != null) {
            if (p.segment != null && p.parent.segment != null
                    && (!p.segment.equals(p.parent.segment)
                    || p.getSegmentOffset() - p.parent.getSegmentOffset() <= -1)) {
                final ModelSegment s1 = p.parent.segment;
                final ModelSegment s2 = p.segment;

                ExpiringCache cache = graph;
                if (cache != null) {
                    Edge k = new Edge(s1.getKey(), s2.getKey());
                    //null indicates first lookup
                    route = (ModelRoute) cache.get(k);
                    if (route == null) {
                        ArrayList<ModelSegment> nb = new ArrayList<>(1);
                        nb.add(s2);
                        expand(s1, nb);
                        route = (ModelRoute) cache.get(k);
                    }
                    // EMPTY marks an unreachable target and is returned to callers as null.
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
        observer = null;
        store = null;
        graph = null;
    }

    public final void applyConfig(GeomContext context) {
        observer = context.geomCacheService;
        store = context.geomManager;
        graph = context.routeCacheService;
    }
}
