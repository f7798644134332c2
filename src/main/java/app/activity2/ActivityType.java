/*
 * Activity labels, each with a code equal to its position in declaration order, from 0 to 7.
 */
package app.activity2;

public enum ActivityType {

	IN_VEHICLE(0), ON_FOOT(1), STILL(2), TILTING(3), WALKING(4), HOLDING(5), IN_VEHICLE_HOLDING(6), UNKNOWN(7);

	public final int code;

	private ActivityType(int code) {
		this.code = code;
	}

}
