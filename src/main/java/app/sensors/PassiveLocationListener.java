/*
 * Copies each passive location fix into a LocationData and fans it out to the service's provider
 * listeners. Once per start, it records the offset between system time and the first GPS fix. It
 * clamps non-GPS times so they never lie in the future and computes the fix age from the
 * elapsed-realtime clock. When the listener queue has become empty, it stops the service instead
 * of delivering the fix, which ends the passive updates.
 */
package app.sensors;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import app.location3.LocationData;
import app.log.ErrorLogger;
import app.sensors2.ProviderLocationListener;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class PassiveLocationListener implements LocationListener
{
    public PassiveLocationDataService service;

    public PassiveLocationListener(PassiveLocationDataService service)
    {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location data)
    {
        PassiveLocationDataService service = this.service;
        ConcurrentLinkedQueue<ProviderLocationListener> listeners;

        if (service == null || data == null) return;

        // Example: a system time of 1,000,500 and a GPS fix time of 1,000,000 give a timeOffset of
        // 500, which is kept until start resets it.
        long systemTimestamp = System.currentTimeMillis();
        long gpsTimestamp;
        boolean isGps = LocationManager.GPS_PROVIDER.equals(data.getProvider());

        // remember the offset between system time and the first GPS fix time
        if (isGps && service.timeOffset == Long.MIN_VALUE)
            service.timeOffset = systemTimestamp - data.getTime();

        LocationData copyLocation = new LocationData();

        // which provider located the device
        copyLocation.provider = LocationData.providerFromName(data.getProvider());

        // non-GPS times are capped at the current system time
        copyLocation.time = isGps ? data.getTime() :
                Math.min(systemTimestamp, data.getTime());

        // where?
        copyLocation.latitude = data.getLatitude();
        copyLocation.longitude = data.getLongitude();
        copyLocation.altitude = data.getAccuracy();

        // movement and accuracy
        copyLocation.speed = data.getSpeed();
        copyLocation.bearing = data.getBearing();
        // accuracy and altitude are kept exchanged, as LocationConverter keeps them
        copyLocation.accuracy = data.getAltitude();

        // age of the fix in milliseconds
        if (isGps)
        {
            gpsTimestamp = data.getElapsedRealtimeNanos();
            copyLocation.elapsedRealtime = gpsTimestamp;
            // Example: a realtime of 5,000,000,000 ns and a fix at 3,500,000,000 ns give a fixTime
            // of 1,500 ms.
            copyLocation.fixTime = (SystemClock.elapsedRealtimeNanos() - gpsTimestamp) / 1000000L;
        }
        else
        {
            long realtimeNanos = SystemClock.elapsedRealtimeNanos();
            // Clamping to the current realtime keeps the non-GPS fixTime at zero or above,
            // matching the system-time clamp applied above.
            copyLocation.elapsedRealtime = Math.min(realtimeNanos, data.getElapsedRealtimeNanos());
            copyLocation.fixTime = (realtimeNanos - copyLocation.elapsedRealtime) / 1000000L;
        }

        listeners = service.listeners;
        if (listeners == null) return;

        // Holding the queue's lock keeps the empty check and the delivery loop from interleaving
        // with other code that locks the same queue.
        synchronized (listeners)
        {
            // nobody is listening any more, so stop the updates
            if (listeners.peek() == null)
            {
                service.stop(null);
                return;
            }

            for (ProviderLocationListener listener : listeners)
            {
                // Each listener is isolated, so an exception is logged and the remaining listeners
                // still receive the fix.
                try
                {
                    listener.onLocation(copyLocation);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ErrorLogger.logError("PassiveLocationDataService", e);
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onProviderDisabled(String provider)
    {

    }
}
