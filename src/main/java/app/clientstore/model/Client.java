/*
 * Holds a client record of package name, receiver class, type and string tags, and carries it
 * through Android parcels and Java serialization. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them: each string behind an int flag of 1 for present or
 * 0 for null, then tags as key/value pairs ended by a null key. build lazily turns type and
 * packageName into a cached ClientKey, and equals and hashCode both rest on the toString text.
 */
package app.clientstore.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class Client implements Parcelable, Serializable
{
	public static final Parcelable.Creator<Client> CREATOR = new ClientCreator();

	/**
	 * Set by the first successful build and reused after that; later changes to type or
	 * packageName do not refresh it, and it is never written to the parcel.
	 */
	public ClientKey cachedKey;

	public String packageName;

	public String receiverClass;

	public String type;

	/**
	 * The default comes first in the argument order. A tag "42" gives 42, while a missing, blank
	 * or non-numeric tag such as "4x" or " 42" gives the default, since the text is parsed
	 * untrimmed.
	 */
	public final int getIntTag(int defaultValue, String key)
	{
		String tag = getTag(key);
		if (tag != null && tag.trim().length() > 0)
		{
			try
			{
				defaultValue = Integer.parseInt(tag);
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		return defaultValue;
	}

	public final ClientKey build()
	{
		if (this.cachedKey == null)
		{
			// Type is checked before packageName, so with both missing the exception names type; a
			// blank packageName counts as missing.
			if (this.type != null)
			{
				String packageName = this.packageName;
				if (packageName == null || packageName.trim().length() == 0)
				{
					throw new NullPointerException("packageName");
				}
				this.cachedKey = new ClientKey(this.type, this.packageName);
			}
			else
			{
				throw new NullPointerException("type");
			}
		}
		return this.cachedKey;
	}

	public final String getTag(String key)
	{
		Map map = this.tags;
		if (map != null)
		{
			return (String) map.get(key);
		}
		return null;
	}

	public final void putTag(String key, String value)
	{
		if (this.tags == null)
		{
			this.tags = new HashMap();
		}
		this.tags.put(key, value);
	}

	/**
	 * Created by the first putTag; until then getTag returns null for every key.
	 */
	public Map tags;

	public Client()
	{
	}

	public Client(Parcel parcel)
	{
		String key;

		if (parcel.readInt() == 1) {
			this.packageName = parcel.readString();
		}

		if (parcel.readInt() == 1) {
			this.receiverClass = parcel.readString();
		}

		if (parcel.readInt() == 1) {
			this.type = parcel.readString();
		}

		if (parcel.readInt() == 1)
		{
			this.tags = new HashMap();
			// Key/value pairs up to the null key that ends them, so values written after the
			// client stay unread
			while (true) {
				key = parcel.readString();
				if (key == null) break;
				this.tags.put(key, parcel.readString());
			}
		}

	}

	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final boolean equals(Object obj)
	{
		// Equality compares the toString text, which covers packageName, receiverClass and tags
		// but neither type nor cachedKey.
		return obj instanceof Client && toString().equals(obj.toString());
	}

	@Override
	public final int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public final String toString()
	{
		return "Client{packageName='" + this.packageName + "', receiverClass='" + this.receiverClass + "', tags=" + this.tags + '}';
	}

	@Override
	public final void writeToParcel(Parcel parcel, int i)
	{
		if (this.packageName != null) {
			parcel.writeInt(1);
			parcel.writeString(this.packageName);
		} else { 
			parcel.writeInt(0);
		}

		if (this.receiverClass != null) {
			parcel.writeInt(1);
			parcel.writeString(this.receiverClass);
		} else {
			parcel.writeInt(0);
		}

		if (this.type != null) {
			parcel.writeInt(1);
			parcel.writeString(this.type);
		} else {
			parcel.writeInt(0);
		}

		if (this.tags != null)
		{
			parcel.writeInt(1);

			for (String key : (Set<String>) this.tags.keySet())
			{
				String value = (String) this.tags.get(key);
				// Null or blank values are skipped, so those keys come back absent after a parcel
				// round trip.
				if (value != null && value.trim().length() > 0) {
					parcel.writeString(key);
					parcel.writeString(value);
				}
			}
			parcel.writeString(null);

			return;
		}

		parcel.writeInt(0);
	}
}
