/*
 * Secondary foreground service, driven by intent actions. A heartbeat action moves it into the
 * foreground with the notification from the application's factory and then forwards the heartbeat,
 * with its process-killed flag copied, to LocationEngineService. A shutdown action either stops
 * the service at once or passes the work to a HeartbeatHandler running on a new thread. It does
 * nothing until the application singleton exists, and it refuses every bind.
 */
package com.draradex.locationengine.apklib;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;

import app.clientstore.DefaultNotificationFactory;
import app.clientstore.HeartbeatHandler;

/**
 * The Draradex Location Engine secondary foreground service<br>
 */
public class LocationEngineHeartbeatService extends Service {

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        
        DefaultLocationEngineApplication application = DefaultLocationEngineApplication.instance;

        DefaultNotificationFactory notificationFactory = application != null ? application.notificationFactory : null;

        // Every path returns START_NOT_STICKY, so the system does not restart this service on its
        // own after it is killed.
        if (application == null || notificationFactory == null) return START_NOT_STICKY;

        String action = intent != null ? intent.getAction() : null;

        // A null intent gives a null action, which matches neither branch and falls through to the
        // return.
        if ("LocationEngineServiceaction.HEARTBEAT".equals(action)) {

            Notification notification = notificationFactory.createLocationEngineNotification(this);

            // A null notification skips both the foreground promotion and the forwarded heartbeat.
            if (notification != null) {

                int id = notificationFactory.createLocationEngineNotificationId(this);

                startForeground(id, notification);

                Intent start = new Intent(this, LocationEngineService.class);

                start.setAction("LocationEngineServiceaction.HEARTBEAT");
                // The flag defaults to false when the incoming intent lacks it.
                start.putExtra("LocationEngineServiceextra.PROCESS_KILLED", intent.getBooleanExtra("LocationEngineServiceextra.PROCESS_KILLED", false));

                startService(start);
            }

        } else if ("LocationEngineServiceaction.SHUTDOWN".equals(action)) {

            if (intent.getBooleanExtra("LocationEngineServiceextra.NOW", false)) {

                stopForeground(true);
                stopSelf();

            } else {

                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

                String primaryClassName = LocationEngineService.class.getName();
                String secondaryClassName = LocationEngineHeartbeatService.class.getName();

                String packageName = getPackageName();

                // The start time goes to the handler and also makes the thread name differ for
                // each millisecond.
                long startTime = System.currentTimeMillis();

                HandlerThread thread = new HandlerThread("LocationEngineHeartbeatServiceShutdownThread" + startTime);

                thread.start();

                // The handler receives the thread as well as its looper. Message 0 starts the
                // shutdown work.
                new HeartbeatHandler(this, thread.getLooper(), activityManager, packageName, primaryClassName, secondaryClassName, startTime, thread).sendEmptyMessage(0);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {

        // Returning null means binding is not supported.
        return null;
    }
}
