/*
 * Value key that pairs a geofence id with its owning package. Equality and hashing both use the
 * fields' text form, so keys work in hash maps.
 */
package app.geofence.model;

import java.io.Serializable;

/**
 * Identifies one geofence: its id and the package that owns it. Used as a map key.
 */
public final class GeofenceId implements Serializable {

	public final String id;

	public final String owner;

	public GeofenceId(String id, String owner) {
		this.id = id;
		this.owner = owner;
	}

	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof GeofenceId)) {
			return false;
		}
		GeofenceId other = (GeofenceId) obj;
		// String.valueOf maps a null field to "null", so two null ids match, and a null id also
		// matches the text "null".
		return String.valueOf(id).equals(String.valueOf(other.id)) && String.valueOf(owner).equals(String.valueOf(other.owner));
	}

	@Override
	public final int hashCode() {
		// Equal keys always produce the same toString text, so this hash agrees with equals.
		return toString().hashCode();
	}

	@Override
	public final String toString() {
		return "GeofenceId{id='" + id + "', owner='" + owner + "'}";
	}
}
