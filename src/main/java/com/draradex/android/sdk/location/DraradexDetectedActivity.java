package com.draradex.android.sdk.location;

import android.os.Bundle;

import java.io.Serializable;

/**
 * A Draradex detected activity.
 */
@SuppressWarnings("unused")
public class DraradexDetectedActivity implements Serializable {

    private static final long serialVersionUID = -1202658157141971576L;

    DraradexDetectedActivityEnum detectedActivity;

    double confidence;

    long timestamp;

    /**
     * Reads "type", "confidence" and "timestamp" from the bundle. A missing numeric key reads as
     * the Bundle default of 0, so a missing "type" maps to IN_VEHICLE. A type with no matching
     * constant makes valueOf throw IllegalArgumentException, so construction fails rather than
     * leaving a null activity.
     */
    DraradexDetectedActivity(Bundle data) {
        super();

        detectedActivity = DraradexDetectedActivityEnum.valueOf(data.getInt("type"));
        confidence = data.getDouble("confidence");
        timestamp = data.getLong("timestamp");
    }

    private DraradexDetectedActivity() {
        super();
    }

    /**
     *
     * @return the prediction confidence
     */
    public double getConfidence() {
        return confidence;
    }

    /**
     * Gets the detected activity type.
     *
     * @return the {@link DraradexDetectedActivityEnum} type
     */
    public DraradexDetectedActivityEnum getDetectedActivity() {
        return detectedActivity;
    }

    /**
     * Gets the time for when this activity was predicted.
     *
     * @return the time when this activity was predicted
     */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DraradexDetectedActivity [");
        sb.append("detectedActivity=").append(detectedActivity);
        sb.append(", confidence=").append(confidence);
        sb.append(", timestamp=").append(timestamp);
        sb.append(']');
        return sb.toString();
    }
}
