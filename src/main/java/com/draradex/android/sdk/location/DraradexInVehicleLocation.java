/*
 * Builds a location from an intent's "location" extra and, when that location's extras hold
 * "numPoints", parses that many "p_<i>" strings into separate point locations attached to the
 * result. Each point string is split on "|" into eight quoted fields in a fixed order: latitude,
 * longitude, altitude, time, accuracy, speed, bearing and elapsed realtime nanos. A point is
 * skipped if its string does not have exactly eight fields or if a field has no double quote. Any
 * exception while parsing makes fromIntent log it and return null rather than a partial result.
 */
package com.draradex.android.sdk.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.location3.LocationData;

/**
 * Receives in-vehicle location data.
 * <p>
 * Use the {@link #fromIntent(android.content.Intent)} method to obtain the location data points.
 * <p>
 * <a href="http://developer.android.com/reference/android/location/Location.html" target="_blank">Location</a> provides detailed location data.
 * <br>
 * There may be multiple locations, which are contained in {@link #getPoints()}.
 *
 */
public class DraradexInVehicleLocation extends Location {

    /**
     * Log tag used when fromIntent catches a parsing exception.
     */
    static final String TAG = "DraradexInVehicleLocation";

    /**
     * Stays null until fromIntent finds "numPoints"; it then holds only the points that parsed
     * fully, so its size can be smaller than numPoints.
     */
    List<DraradexInVehicleLocation> points;

    /**
     * Used for each parsed point, which takes its provider name from LocationData rather than from
     * the carrying location.
     */
    private DraradexInVehicleLocation() {
        super(LocationData.providerName(3));
    }

    /**
     * Copies the carrying location so the returned object keeps its fields alongside the points.
     */
    private DraradexInVehicleLocation(Location location) {
        super(location);
    }

    /**
     * Creates a new location history data point from an intent.
     *
     * <p>
     *     Example: <code>Intent intent = data;</code>
     *
     * <p>
     *     Then, to get the in-vehicle activity event from the intent: <code>DraradexInVehicleLocation location = DraradexInVehicleLocation.fromIntent(intent);</code>
     *
     * @param data the intent object
     * @return an in-vehicle location
     */
    public static DraradexInVehicleLocation fromIntent(Intent data) {
        try {
            Location location = null;

            if (data != null) {
                location = data.getParcelableExtra("location");
            }

            if (location != null) {
                // Created before the extras are read, so a location with no extras or no
                // "numPoints" key is still returned, with points left null.
                DraradexInVehicleLocation draradexInVehicleLocation = new DraradexInVehicleLocation(location);
                Bundle extras = location.getExtras();

                if (extras != null) {
                    if (extras.containsKey("numPoints")) {
                        // The count is stored as a string; a non-numeric value throws, and a
                        // negative one makes the ArrayList constructor throw, so either way the
                        // call returns null. Zero gives an empty list.
                        int n = Integer.valueOf(extras.getString("numPoints"));
                        List<DraradexInVehicleLocation> points = new ArrayList<>(n);

                        for (int i = 0; i < n; i++) {
                            // A missing "p_<i>" key makes getString return null, and split then
                            // throws, so one absent point makes the whole call return null.
                            String[] result = extras.getString("p_" + i).split("\\|");

                            // Any field count other than eight skips this point silently and moves
                            // on to the next index.
                            if (result != null && result.length == 8) {
                                DraradexInVehicleLocation p = new DraradexInVehicleLocation();

                                String s0 = result[0];
                                int i0 = s0.lastIndexOf("\"");

                                if (i0 != -1) {
                                    // Each value runs up to the field's last double quote. The
                                    // first field skips two leading characters, for example
                                    // ["12.5" gives 12.5, while the later fields skip one, for
                                    // example "3.4" gives 3.4.
                                    p.setLatitude(Double.valueOf(s0.substring(2, i0)));

                                    String s1 = result[1];
                                    int i1 = s1.lastIndexOf("\"");

                                    if (i1 != -1) {
                                        p.setLongitude(Double.valueOf(s1.substring(1, i1)));

                                        String s2 = result[2];
                                        int i2 = s2.lastIndexOf("\"");

                                        if (i2 != -1) {
                                            p.setAltitude(Double.valueOf(s2.substring(1, i2)));

                                            String s3 = result[3];
                                            int i3 = s3.lastIndexOf("\"");

                                            if (i3 != -1) {
                                                p.setTime(Long.valueOf(s3.substring(1, i3)));

                                                String s4 = result[4];
                                                int i4 = s4.lastIndexOf("\"");

                                                if (i4 != -1) {
                                                    p.setAccuracy(Float.valueOf(s4.substring(1, i4)));

                                                    String s5 = result[5];
                                                    int i5 = s5.lastIndexOf("\"");

                                                    if (i5 != -1) {
                                                        p.setSpeed(Float.valueOf(s5.substring(1, i5)));

                                                        String s6 = result[6];
                                                        int i6 = s6.lastIndexOf("\"");

                                                        if (i6 != -1) {
                                                            p.setBearing(Float.valueOf(s6.substring(1, i6)));

                                                            String s7 = result[7];
                                                            int i7 = s7.lastIndexOf("\"");

                                                            if (i7 != -1) {
                                                                // The point is added only after this last field
                                                                // parses, so a point with any field missing its
                                                                // quote is dropped whole.
                                                                p.setElapsedRealtimeNanos(Long.valueOf(s7.substring(1, i7)));

                                                                points.add(p);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Set even when no point parsed, giving an empty list rather than null.
                        draradexInVehicleLocation.setPoints(points);
                    }
                }

                return draradexInVehicleLocation;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, null, e);
        }

        // Reached when the intent or its "location" extra is null, or after a caught exception.
        return null;
    }

    private void setPoints(List<DraradexInVehicleLocation> points) {
        this.points = points;
    }

    /**
     * Gets a list of location history data points.
     *
     * @return a list of {@link com.draradex.android.sdk.location.DraradexInVehicleLocation}
     */
    public List<DraradexInVehicleLocation> getPoints() {
        return points;
    }

    @Override
    public String toString() {
        // Prints the points list first, then the Location's own string for the carrying location.
        final StringBuilder sb = new StringBuilder("DraradexInVehicleLocation{");
        sb.append("points=").append(points);
        sb.append("} ");
        sb.append(super.toString());
        return sb.toString();
    }
}
