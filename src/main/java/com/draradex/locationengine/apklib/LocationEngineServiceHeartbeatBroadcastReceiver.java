/*
 * Restarts the location engine service when a broadcast arrives and this process has no engine
 * application instance.
 */
package com.draradex.locationengine.apklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the passive location updates that LocationEngineService requests. A fix that arrives
 * while no engine runs in this process means the process was killed, so the service is started
 * again and told so.
 */
public class LocationEngineServiceHeartbeatBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // While an instance exists the broadcast is ignored, so heartbeats during normal running
        // do nothing.
        if (DefaultLocationEngineApplication.instance == null) {
            // The true flag tells the service that the restart follows a process kill.
            LocationEngineService.startWithProcessKilled(context, true);
        }
    }
}
