/*
 * Value key that pairs a client type with a package name. Equality and hashing both go through the
 * fields' text, so keys behave in hash maps.
 */
package app.clientstore.model;

import java.io.Serializable;

/**
 * Identifies one client: its type and package name. Used as a map key.
 */
public final class ClientKey implements Serializable {

	public final String type;

	public final String packageName;

	public ClientKey(String type, String packageName) {
		this.type = type;
		this.packageName = packageName;
	}

	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof ClientKey)) {
			return false;
		}
		ClientKey other = (ClientKey) obj;
		// String.valueOf turns a null field into "null", so two null fields compare equal, and a
		// null field also equals the literal text "null".
		return String.valueOf(type).equals(String.valueOf(other.type)) && String.valueOf(packageName).equals(String.valueOf(other.packageName));
	}

	@Override
	public final int hashCode() {
		// Equal keys always render the same toString text, so hashing that text stays consistent
		// with equals.
		return toString().hashCode();
	}

	@Override
	public final String toString() {
		return "ClientKey{type='" + type + "', packageName='" + packageName + "'}";
	}
}
