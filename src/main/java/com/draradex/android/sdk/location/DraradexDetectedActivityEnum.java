package com.draradex.android.sdk.location;

/**
 * The supported Draradex detected activities.
 */
public enum DraradexDetectedActivityEnum {

    /**
     * Type codes must stay unique. valueOf returns the first constant whose code matches.
     */
    IN_VEHICLE(0),

    ON_FOOT(1),

    STILL(2),

    TILTING(3),

    WALKING(4),

    HOLDING(5),

    IN_VEHICLE_HOLDING(6),

    UNKNOWN(7);

    private int type;

    /**
     *
     * @param type the activity type
     * @return the constant with the given type
     */
    public static DraradexDetectedActivityEnum valueOf(int type) {
        // Linear scan over values(). An unknown code throws instead of returning null or UNKNOWN.
        for (final DraradexDetectedActivityEnum v : values()) {
            if (v.type == type) {
                return v;
            }
        }

        throw new IllegalArgumentException("type does not exist: " + type);
    }

    /**
     *
     * @param type represents the type of activity
     */
    DraradexDetectedActivityEnum(int type) {
        this.type = type;
    }
}
