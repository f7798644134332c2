package app.clientstore.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public final class Request implements Parcelable, Serializable
{
	public static final Parcelable.Creator<Request> CREATOR = new RequestCreator();

	public Serializable payload;

	public int priority = -1;

	public String label;

	public Request()
	{
	}

	public Request(Parcel parcel)
	{
		if (parcel.readInt() == 1)
		{
			this.priority = parcel.readInt();
		}

		if (parcel.readInt() == 1)
		{
			this.label = parcel.readString();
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
		if (this.priority != -1)
		{
			parcel.writeInt(1);
			parcel.writeInt(this.priority);
		}
		else
		{
			parcel.writeInt(0);
		}

		if (this.label != null)
		{
			parcel.writeInt(1);
			parcel.writeString(this.label);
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
