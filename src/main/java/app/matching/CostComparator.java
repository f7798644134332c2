/*
 * Orders path points by the cost that the held RouteMatcher computes for each one, with the
 * highest cost first.
 */
package app.matching;

import java.util.Comparator;

import graph.ModelPathPoint;

public final class CostComparator implements Comparator {

	/**
	 * May be null. compare then reports every pair as equal and leaves the order unchanged.
	 */
	public final RouteMatcher matcher;
	
	
	@Override
	public final int compare(Object o1, Object o2){
		ModelPathPoint p1 = (ModelPathPoint)o1;
		ModelPathPoint p2 = (ModelPathPoint)o2;
		int result;
		// Read once into a local, so the null check and both cost calls use the same matcher.
		RouteMatcher matcher = this.matcher;
		if (matcher != null){
			// p2 is compared first, so points sort by descending cost; with no matcher, all points
			// compare equal.
			result = Double.compare(matcher.computeCost(p2), matcher.computeCost(p1));
		}
		else result = 0;
		return result;
	}
	
	
	public CostComparator(RouteMatcher matcher){
		this.matcher = matcher;
	}
}
