package com.draradex.android.sdk.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;

/**
 * A geofence ingress or egress event, read from the <a href="http://developer.android.com/reference/android/location/Location.html" target="_blank">Location</a> carried by an <a href="http://developer.android.com/reference/android/content/Intent.html" target="_blank">Intent</a>.
 * <p>
 * The event data is transported in the location's <a href="http://developer.android.com/reference/android/os/Bundle.html" target="_blank">Bundle</a> extras.
 *
 */
public class DraradexGeofenceEvent implements Serializable {

    private static final long serialVersionUID = -8324847736283931602L;

    static final String TAG = "DraradexGeofenceEvent";

    boolean egress;

    int event;

    String geofenceId;

    boolean ingress;

    double latitude;

    Location location;

    double longitude;

    int radius;

    /**
     * Private, so instances come only from fromLocation and are fully populated before they
     * escape.
     */
    private DraradexGeofenceEvent() {
        super();
    }

    /**
     * Creates a new event from an intent.
     *
     * <p>
     *     Example: <code>Intent intent = data;</code>
     *
     * <p>
     *     Then, to get the geofence event from the intent: <code>DraradexGeofenceEvent event = DraradexGeofenceEvent.fromIntent(intent);</code>
     *
     * @param data the intent object
     * @return a geofence event
     */
    public static DraradexGeofenceEvent fromIntent(Intent data) {
        // Always reads index 0, so only the first geofence of a multi-geofence broadcast is
        // returned. May return null when the data cannot be parsed.
        return fromLocation((Location) data.getParcelableExtra("location"), 0);
    }

    /**
     * Parses the "g_<index>" extra as '|'-separated quoted fields: id, latitude, longitude,
     * radius, event. Returns null if the location is null, there are fewer than five fields, or
     * any field lacks a quote. Any exception, such as missing extras, a missing key or a malformed
     * number, is logged and also yields null.
     */
    static DraradexGeofenceEvent fromLocation(Location location, int index) {
        try {
            if (location != null) {
                final Bundle extras = location.getExtras();
                // Only the exact values "ingress" and "egress" set a flag. Any other or missing
                // context leaves both flags false.
                final String context = extras.getString("context");
                DraradexGeofenceEvent draradexGeofenceEvent = null;
                // A missing "g_<index>" key gives null here, and split then throws. The catch
                // below turns that into a null result.
                String[] result = extras.getString("g_" + index).split("\\|");

                if (result != null && result.length > 4) {
                    draradexGeofenceEvent = new DraradexGeofenceEvent();
                    draradexGeofenceEvent.setIngress("ingress".equals(context));
                    draradexGeofenceEvent.setEgress("egress".equals(context));

                    String s0 = result[0];
                    int i0 = s0.lastIndexOf("\"");

                    if (i0 != -1) {
                        // The id starts at offset 2, while the other fields start at offset 1.
                        // Each field ends at its last quote. For example, the field x"a%7Cb"
                        // yields a%7Cb, and then a|b.
                        String g = s0.substring(2, i0);

                        // Restores the '|' that arrives as %7C. This happens only after the split,
                        // so an id containing '|' does not shift the other fields.
                        if (g.indexOf("%7C") != -1) {
                            g = g.replaceAll("%7C", "|");
                        }

                        draradexGeofenceEvent.setGeofenceId(g);

                        String s1 = result[1];
                        int i1 = s1.lastIndexOf("\"");

                        if (i1 != -1) {
                            draradexGeofenceEvent.setLatitude(Double.valueOf(s1.substring(1, i1)));

                            String s2 = result[2];
                            int i2 = s2.lastIndexOf("\"");

                            if (i2 != -1) {
                                draradexGeofenceEvent.setLongitude(Double.valueOf(s2.substring(1, i2)));

                                String s3 = result[3];
                                int i3 = s3.lastIndexOf("\"");

                                if (i3 != -1) {
                                    // The radius must be an integer string. A value such as 10.5
                                    // throws and yields null.
                                    draradexGeofenceEvent.setRadius(Integer.valueOf(s3.substring(1, i3)));

                                    String s4 = result[4];
                                    int i4 = s4.lastIndexOf("\"");

                                    if (i4 != -1) {
                                        draradexGeofenceEvent.setEvent(Integer.valueOf(s4.substring(1, i4)));
                                        // The location is attached only after all five fields are
                                        // parsed, so a partially filled event is never returned.
                                        draradexGeofenceEvent.setLocation(location);

                                        return draradexGeofenceEvent;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // The exception is printed and logged, then swallowed. Callers see only the null
            // return.
            e.printStackTrace();
            Log.e(TAG, null, e);
        }

        return null;
    }

    private void setEgress(boolean egress) {
        this.egress = egress;
    }

    private void setEvent(int event) {
        this.event = event;
    }

    private void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    private void setIngress(boolean ingress) {
        this.ingress = ingress;
    }

    private void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    private void setLocation(Location location) {
        this.location = location;
    }

    private void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    private void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Gets the geofence event code.
     * @return the event code representing a geofence event
     */
    public int getEvent() {
        return event;
    }

    /**
     * Gets the geofence id.
     *
     * @return a geofence id
     */
    public String getGeofenceId() {
        return geofenceId;
    }

    /**
     * Gets the latitude of a geofence.
     *
     * @return a geofence latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Gets the location of the geofence event.
     *
     * @return a valid <a href="http://developer.android.com/reference/android/location/Location.html" target="_blank">Location</a>
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Gets the longitude of a geofence.
     *
     * @return the geofence longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Gets the radius of a geofence.
     *
     * @return the geofence radius
     */
    public int getRadius() {
        return radius;
    }

    /**
     * Checks if a geofence event is a egress event.
     *
     * @return boolean, true if the geofence event is an egress event
     */
    public boolean isEgress() {
        return egress;
    }

    /**
     * Checks if a geofence event is a ingress event.
     *
     * @return boolean, true if the geofence event is an ingress event
     */
    public boolean isIngress() {
        return ingress;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DraradexGeofenceEvent{");
        sb.append("ingress=").append(ingress);
        sb.append(", egress=").append(egress);
        sb.append(", geofenceId='").append(geofenceId).append('\'');
        sb.append(", latitude=").append(latitude);
        sb.append(", longitude=").append(longitude);
        sb.append(", radius=").append(radius);
        sb.append(", event=").append(event);
        sb.append(", location=").append(location);
        sb.append('}');
        return sb.toString();
    }
}
