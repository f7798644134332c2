/*
 * Converts between platform Location objects and the app's LocationData records. fromLocation caps
 * both timestamps at the present and records the fix's age in milliseconds, while toLocation
 * copies the stored fields back and maps the provider through LocationData's name helpers.
 */
package app.db;

import android.location.Location;
import android.os.SystemClock;

import app.location3.LocationData;

public abstract class LocationConverter
{
	public static Location toLocation(LocationData locationData)
	{
		Location resultLocation = new Location(LocationData.providerName(locationData.provider));

		resultLocation.setLatitude(locationData.latitude);
		resultLocation.setLongitude(locationData.longitude);
		resultLocation.setAltitude(locationData.accuracy);
		resultLocation.setSpeed((float) locationData.speed);
		resultLocation.setBearing((float) locationData.bearing);
		resultLocation.setAccuracy((float) locationData.altitude);
		resultLocation.setTime(locationData.time);
		resultLocation.setElapsedRealtimeNanos(locationData.elapsedRealtime);

		return resultLocation;
	}

	public static LocationData fromLocation(Location location)
	{
		if(location != null)
		{
			long currentTimeMillis = System.currentTimeMillis();

			LocationData locationData = new LocationData();

			// A fix time later than the wall clock is clamped to now.
			locationData.time = Math.min(currentTimeMillis, location.getTime());
			locationData.provider = LocationData.providerFromName(location.getProvider());
			locationData.latitude = location.getLatitude();
			locationData.longitude = location.getLongitude();
			locationData.accuracy = location.getAltitude();
			locationData.speed = location.getSpeed();
			locationData.bearing = location.getBearing();
			locationData.altitude = location.getAccuracy();

			long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
			long fixElapsedRealtimeNanos = location.getElapsedRealtimeNanos();
			// A fix stamped ahead of the elapsed-realtime clock is treated as taken now, so
			// fixTime never goes negative; for example, a fix at 7.5 s with the clock at 10 s
			// gives a fixTime of 2500 ms.
			if (elapsedRealtimeNanos < fixElapsedRealtimeNanos)
			{
				fixElapsedRealtimeNanos = elapsedRealtimeNanos;
			}

			locationData.elapsedRealtime = fixElapsedRealtimeNanos;
			locationData.fixTime = (elapsedRealtimeNanos - fixElapsedRealtimeNanos) / 1000000;

			return locationData;
		}

		// A null location gives null.
		return null;
	}
}
