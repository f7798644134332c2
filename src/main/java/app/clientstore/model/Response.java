/*
 * Result record that crosses process boundaries as a Parcel and holds an int code, a text message
 * and a Serializable payload.
 */
package app.clientstore.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public final class Response implements Parcelable, Serializable
{
	public static final Parcelable.Creator<Response> CREATOR = new ResponseCreator();

	public Serializable payload;

	public int code = -1;

	public String message;

	public Response()
	{
	}

	public Response(Parcel parcel)
	{
		// A flag int comes before each field: 1 means a value follows, and any other flag leaves
		// the field at its default.
		if (parcel.readInt() == 1)
		{
			this.code = parcel.readInt();
		}

		if (parcel.readInt() == 1)
		{
			this.message = parcel.readString();
		}

		if (parcel.readInt() == 1)
		{
			this.payload = parcel.readSerializable();
		}
	}

	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel parcel, int i)
	{
		// A code of -1 is written as absent and read back as the default -1, so the value still
		// arrives as -1.
		if (this.code != -1)
		{
			parcel.writeInt(1);
			parcel.writeInt(this.code);
		}
		else
		{
			parcel.writeInt(0);
		}

		if (this.message != null)
		{
			parcel.writeInt(1);
			parcel.writeString(this.message);
		}
		else
		{
			parcel.writeInt(0);
		}

		if (this.payload != null)
		{
			parcel.writeInt(1);
			parcel.writeSerializable(this.payload);
		}
		else
		{
			parcel.writeInt(0);
		}
	}
}
