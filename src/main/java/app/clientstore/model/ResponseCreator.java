/*
 * Parcelable creator that rebuilds a Response from its parcel and makes Response arrays of the
 * requested size.
 */
package app.clientstore.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class ResponseCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel source)
	{
		return new Response(source);
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new Response[size];
	}
}
