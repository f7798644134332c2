/*
 * Subscribes the service's listener to the passive location provider when a message arrives. The
 * message content is ignored, so PassiveLocationDataService.start only sends an empty one, and the
 * request runs on the thread whose looper the handler was created on.
 */
package app.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import app.location3.ErrorData;
import app.log.ErrorLogger;
import app.sensors2.ErrorDataService;

public final class PassiveLocationHandler extends Handler
{
    public final PassiveLocationDataService service;

    public PassiveLocationHandler(PassiveLocationDataService service)
    {
        this.service = service;
    }

    @Override
    public void handleMessage(Message message)
    {
        // Nothing happens unless all four service fields are set. A missing permission or a
        // failing request goes to the callback instead of being thrown.
        Context context = service.context;
        LocationManager locationManager = service.locationManager;
        PassiveLocationListener listener = service.listener;
        ErrorDataService callback = service.callback;

        String logTag = "DefaultPassiveLocationDataService";

        if (context != null && locationManager != null && listener != null && callback != null)
        {
            String permission = "android.permission.ACCESS_FINE_LOCATION";

            int permissionState = context.checkPermission(permission, Process.myPid(), Process.myUid());
            if (permissionState != PackageManager.PERMISSION_GRANTED)
            {
                ErrorData error = new ErrorData("Permission not granted: " + permission);

                callback.dispatch(error);
                return;
            }

            try
            {
                // A zero minimum time and zero minimum distance ask for every fix the passive
                // provider delivers, since that provider receives fixes that other requests
                // produce rather than starting any of its own.
                long updateTime = 0;
                float updateDistance = 0f;

                String provider = LocationManager.PASSIVE_PROVIDER;

                locationManager.requestLocationUpdates(provider, updateTime, updateDistance, listener);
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
