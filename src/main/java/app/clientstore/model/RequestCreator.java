package app.clientstore.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class RequestCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel source)
	{
		return new Request(source);
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new Request[size];
	}
}
