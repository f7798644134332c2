/*
 * Controls passive location updates. start resets the GPS time offset and posts a message to the
 * handler, which makes the actual subscription. stop checks the fine-location permission and then
 * removes the listener from the location manager, reporting failures through the error callback
 * instead of throwing. start does nothing without a handler, and stop does nothing unless the
 * context, location manager, listener and callback are all set.
 */
package app.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Process;

import app.location3.ErrorData;
import app.log.ErrorLogger;
import app.sensors2.ErrorDataService;
import app.sensors2.ProviderLocationService;

import java.util.Map;

public final class PassiveLocationDataService extends ProviderLocationService
{
    public PassiveLocationHandler handler;
    public PassiveLocationListener listener;
    public LocationManager locationManager;
    public Context context;
    public ErrorDataService callback;

    // offset between system time and the first GPS fix time,
    // Long.MIN_VALUE until it is known
    public long timeOffset;

    public PassiveLocationDataService(Context context)
    {
        this.context = context;
    }

    @Override
    public void start(Map parameters)
    {
        Handler handler;

        if ((handler = this.handler) != null)
        {
            // The offset is reset before the handler subscribes, so the first GPS fix after each
            // start sets it again in PassiveLocationListener.
            this.timeOffset = Long.MIN_VALUE;
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void stop(Map parameters)
    {
        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        PassiveLocationListener listener = this.listener;
        ErrorDataService callback = this.callback;

        String logTag = "DefaultPassiveLocationDataService";

        if (context != null && locationManager != null && listener != null && callback != null)
        {
            String permission = "android.permission.ACCESS_FINE_LOCATION";

            int permissionState = context.checkPermission(permission, Process.myPid(), Process.myUid());
            // A missing permission is reported through the callback rather than thrown, and
            // removeUpdates is then not called.
            if (permissionState != PackageManager.PERMISSION_GRANTED)
            {
                ErrorData error = new ErrorData("Permission not granted: " + permission);

                callback.dispatch(error);
                return;
            }

            try
            {
                locationManager.removeUpdates(listener);
            }
            catch (Exception e)
            {
                ErrorLogger.logError(logTag, e);

                ErrorData error = new ErrorData(e);
                callback.dispatch(error);
            }
        }
    }
}
