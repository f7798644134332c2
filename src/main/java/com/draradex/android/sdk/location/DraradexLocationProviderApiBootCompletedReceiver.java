/*
 * Broadcast receiver that starts the location engine service again whenever it receives a
 * broadcast.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draradex.locationengine.apklib.LocationEngineService;

/**
 * Starts the location engine again after the device boots. DraradexLocationProviderApi enables
 * this receiver when it is created and disables it when it is destroyed.
 */
public class DraradexLocationProviderApiBootCompletedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The intent's action is never checked, so any broadcast delivered here starts the engine.
        LocationEngineService.start(context);
    }
}
