/*
 * Derives route costs from graph segments: the initial compass bearing of a segment, travel time
 * from its great-circle length and speed, and a penalty for the turn between two consecutive
 * segments, graded by the turn's size and side.
 */
package geo;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import graph.ModelLatLng;
import graph.ModelSegment;

public abstract class GeoBearing
{
	public static double bearing(ModelSegment segment)
	{
		// Node coordinates are read in radians; the result runs from -π to π, with 0 at north and
		// positive values clockwise.
		ModelLatLng startNode = segment.startNode;
		ModelLatLng endNode = segment.endNode;

		double deltaLng = endNode.lngRad - startNode.lngRad;

		double y = sin(deltaLng) * cos(endNode.latRad);
		double x = cos(startNode.latRad) * sin(endNode.latRad) - sin(startNode.latRad) * cos(endNode.latRad) * cos(deltaLng);
		// Bearing in radians
		return atan2(y, x);
	}

	public static double getTravelTime(ModelSegment segment)
	{
		// Travel cost = distance / speed
		double speed = segment.speed;

		// A zero or negative speed yields 0 instead of a division.
		if(speed > 0)
		{
			double distance = GeoDistance.haversineDistance(segment.endNode, segment.startNode);
			return distance / speed;
		}

		return 0;
	}

	public static double getTurnWeight(ModelSegment seg1, ModelSegment seg2)
	{
		// For example, bearings of 170° and then -170° differ by -340°, which wraps to +20° and
		// weighs 0.
		double turnAngle = bearing(seg2) - bearing(seg1);

		// Bring the turn angle within the range of -PI and PI
		if(turnAngle > Math.PI)
		{
			turnAngle -= (2 * Math.PI);
		}
		else if(turnAngle < -Math.PI)
		{
			turnAngle += (2 * Math.PI);
		}

		final double angle = Math.abs(turnAngle);

		if(angle < 0.5236)
		{
			// |   angle  | < (30°) -> 0.0
			return 0.0;
		}
		if(angle < 1.0472)
		{
			// (30°) <= |   angle  | < (60°) -> 1.0
			return 1.0;
		}
		if(angle > 2.0944)
		{
			// |   angle  | > (120°) -> 20.0
			return 20.0;
		}

		// Turns between 60° and 120° inclusive are scored by side: a positive, clockwise angle
		// gives 5 and any other gives 10.
		if (turnAngle > 0)
		{
			// Right turn
			return 5.0;
		}

		return 10.0;
	}
}
