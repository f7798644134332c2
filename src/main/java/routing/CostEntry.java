/*
 * Priority entry for PathRouter's route search; the order number keeps equal-length routes
 * distinct, because a TreeSet drops elements that compare as equal.
 */
package routing;

import graph.ModelRoute;

// orders routes by length, ties broken by insertion order
public final class CostEntry implements Comparable {

    public final ModelRoute route;
    /**
     * Must differ for each entry; PathRouter increments it for every candidate.
     */
    public final int order;

    @Override
    public final int compareTo(Object obj) {
        CostEntry e = (CostEntry) obj;
        int cmp = Double.compare(route.length, e.route.length);
        if (cmp == 0) cmp = Integer.compare(order, e.order);
        return cmp;
    }

    public CostEntry(ModelRoute route, int order) {
        this.route = route;
        this.order = order;
    }
}
