/*
 * Rebuilds GeofenceId objects from EntryListFormatter output by splitting at each ']' and slicing
 * every piece at fixed offsets around its first '|'.
 */
package app.geofence.codec;

import app.geofence.model.GeofenceId;

import java.util.ArrayList;

/* Parses entries of the form ["id"|"owner"] joined by commas; a '|' inside an id is escaped as %7C. */
public abstract class EntryListParser {
    public static ArrayList parseEntries(String data) {
        ArrayList entries = null;
        // For ["a"|"o"],["b"|"x"] the pieces are ["a"|"o" and ,["b"|"x"; in the first, '|' is at
        // index 4, so the id is substring(2, 3) = a and the owner is substring(6, 7) = o.
        String[] items = data.split("]");
        int nItems = items != null ? items.length : 0;
        if (nItems > 0) {
            entries = new ArrayList(nItems);
            int i = 0;
            while (i < nItems) {
                int iPos = items[i].indexOf(124);
                // Pieces without '|' are skipped, so "" returns an empty list while "]" splits to
                // nothing and returns null.
                if (iPos != -1) {
                    entries.add(new GeofenceId(items[i].substring(items[i].startsWith(",") ? 3 : 2, iPos - 1).contains("%7C") ? items[i].substring(items[i].startsWith(",") ? 3 : 2, iPos - 1).replaceAll("%7C", "|") : items[i].substring(items[i].startsWith(",") ? 3 : 2, iPos - 1), items[i].substring(iPos + 2, items[i].length() - 1)));
                }
                i++;
            }
        }
        return entries;
    }
}
