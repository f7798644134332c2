/*
 * Joins GeofenceId entries into one string, each written as ["id"|"owner"] with commas between, in
 * the form EntryListParser reads back.
 */
package app.geofence.codec;

import app.geofence.model.GeofenceId;

import java.util.ArrayList;

public abstract class EntryListFormatter {
    public static String formatEntries(ArrayList entries) {
        int nEntries = entries != null ? entries.size() : 0;
        // A null or empty list gives null, not an empty string.
        if (nEntries <= 0) {
            return null;
        }
        StringBuilder w = new StringBuilder();
        for (int i = 0; i < nEntries; i++) {
            GeofenceId entry = (GeofenceId) entries.get(i);
            if (i > 0) {
                w.append(",");
            }
            String id = entry.id;
            // '|' separates id and owner, so it is escaped inside the id
            if (id.contains("|")) {
                id = id.replaceAll("\\|", "%7C");
            }
            // Only the id is escaped; the owner is written exactly as stored.
            w.append("[\"").append(id).append("\"|\"").append(entry.owner).append("\"]");
        }
        return w.toString();
    }
}
