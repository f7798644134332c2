/*
 * Test helper standing in for the Android system around LocationEngineService. Its constructor
 * prepares the device (permissions, location on, a battery state) and clears the engine's statics.
 * createService then builds the service, and run plays the queued start requests into it and
 * drains the main looper. Tests call createService before run, because run hands intents to the
 * controller that createService sets.
 */
package com.draradex.android.sdk.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import app.clientstore.ClientStore;
import app.geofence2.GeofenceStore;
import app.location2.GeomDatabase;

import com.draradex.locationengine.apklib.DefaultLocationEngineApplication;
import com.draradex.locationengine.apklib.LocationEngineService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the engine under Robolectric: grants the app its permissions, creates
 * LocationEngineService when the app starts or binds it, hands out its binder, delivers the start
 * requests in the order Android does (start before bind), and forgets the process's statics when
 * the process dies.
 */
public final class EngineHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<LocationEngineService> controller;
    /**
     * Counts the start requests delivered, so each startCommand gets the next id, 1 for the first.
     */
    int startId;

    public EngineHost() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // The broadcast is sticky, so anything that registers for battery changes later still
        // reads the discharging state at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Clears statics left by an earlier test in the same JVM; Robolectric resets Android state
        // between tests but not these fields.
        killProcess();
    }

    /** The system creates the service and keeps its binder for bindService calls. */
    public LocationEngineService createService() {
        controller = Robolectric.buildService(LocationEngineService.class).create();
        // Registering the binder lets a bindService call for this component connect to this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationEngineService.class), controller.get().onBind(null));
        return controller.get();
    }

    /** Runs every start request made so far, then lets the main looper deliver binds and posts. */
    public void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Start requests for other components are taken off the queue and dropped.
            if (LocationEngineService.class.getName().equals(intent.getComponent().getClassName())) {
                // Calls startCommand with flags 0 and the next start id.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The process dies: every static the engine keeps is gone. */
    public static void killProcess() {
        DefaultLocationEngineApplication.instance = null;
        DraradexLocationProviderApi.sInstance = null;
        ClientStore.instance = null;
        GeofenceStore.instance = null;
        GeomDatabase.instance = null;
    }
}
