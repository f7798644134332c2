/*
 * Lifecycle tests for the engine under Robolectric, each built on a fresh EngineHost. They cover
 * shutting down with destroy, restarting after the process dies (by a boot broadcast or by a
 * passive location fix), alarm-driven task pools, network fix requests that expire, and a few
 * data-source and tolerant-equality rules. Process death is simulated with EngineHost.killProcess,
 * after which createService and run bring the service up again. Module state is read through
 * fields of the engine's controllers, so these tests depend on how those fields are shaped.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import activity.ActivityServiceController;
import app.base.LocationRunnable;
import app.base.TimedThreadPool;
import app.clientstore.engine.LocationEngine;
import app.listeners.FixComparison;
import app.location.AlarmRunner;
import app.location.DefaultNetworkLocationRunner;
import app.location3.LocationData;
import app.location3.SensorData;
import app.sensors.WifiScanService;
import app.sensors2.WifiScanCallback;
import app.clientstore.engine.EngineRequest;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.DefaultLocationEngineApplication;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.LocationEngineServiceHeartbeatBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class EngineLifecycleTest {

    /**
     * Raw map of the clients registered under "ActivityUpdate"; its size is the number of
     * activity-update clients the controller holds.
     */
    static Map activityUpdateClients(LocationEngineService service) {
        ActivityServiceController activity = (ActivityServiceController) service.getModule(ActivityServiceController.class);
        return (Map) activity.clientsByType.get("ActivityUpdate");
    }

    @Test
    public void destroyShutsTheEngineDownAndLaterCallsThrow() throws Exception {
        EngineHost host = new EngineHost();
        LocationEngineService service = host.createService();
        DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(host.app);
        api.requestActivityUpdates(EngineStartTest.Receiver.class);
        host.run();
        assertEquals(1, activityUpdateClients(service).size());
        // Kept across destroy so its session field can still be checked after the module is gone.
        EngineRequest session = ((ActivityServiceController) service.getModule(ActivityServiceController.class)).subscription;
        assertNotNull(session.session);
        // The boot receiver is enabled while a client is registered and disabled again by destroy.
        ComponentName boot = new ComponentName(host.app, DraradexLocationProviderApiBootCompletedReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, host.app.getPackageManager().getComponentEnabledSetting(boot));
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The client's registration leaves exactly one passive-provider request.
        assertEquals(1, shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).size());

        api.destroy();
        // Idling runs any work destroy left on the main looper before the checks.
        EngineHost.idle();

        // destroy undoes each part of the setup: the session is cleared, the module removed, the
        // service stopped by itself, the boot receiver disabled and the passive request removed.
        assertNull(session.session);
        assertNull(service.getModule(ActivityServiceController.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.app.getPackageManager().getComponentEnabledSetting(boot));
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).isEmpty());
        // The old instance stays unusable: calls on it throw "instance destroyed", while
        // getInstance hands out a fresh instance.
        try {
            api.requestActivityUpdates(EngineStartTest.Receiver.class);
            fail();
        } catch (DraradexSdkRuntimeException e) {
            assertEquals("instance destroyed", e.getMessage());
        }
        assertTrue(DraradexLocationProviderApi.getInstance(host.app) != api);
    }

    @Test
    public void afterARebootTheBootReceiverBringsTheEngineBackWithItsStoredClients() throws Exception {
        EngineHost host = new EngineHost();
        host.createService();
        DraradexLocationProviderApi.getInstance(host.app).requestActivityUpdates(EngineStartTest.Receiver.class);
        host.run();

        // Statics are cleared as after a reboot; only persisted state, such as the preferences
        // read below, outlives this.
        EngineHost.killProcess();
        // The receiver is called directly with a boot intent; any start request it makes is queued
        // and then delivered by the run below.
        new DraradexLocationProviderApiBootCompletedReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        LocationEngineService service = host.createService();
        host.run();

        assertEquals(1, activityUpdateClients(service).size());
        assertNotNull(((ActivityServiceController) service.getModule(ActivityServiceController.class)).subscription.session);
        // A boot restart records processKilled as "0", while the passive-fix restart in the next
        // test records "1".
        assertEquals("0", DefaultLocationEngineApplication.instance.engine.locationEngineSimpleDataStore.prefs.getString("processKilled", null));
    }

    @Test
    public void aPassiveFixAfterTheProcessWasKilledRestartsTheEngineMarkedKilled() throws Exception {
        EngineHost host = new EngineHost();
        host.createService();
        DraradexLocationProviderApi.getInstance(host.app).requestActivityUpdates(EngineStartTest.Receiver.class);
        host.run();
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).size());

        EngineHost.killProcess();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp is set as well, so the fix is current on both clocks.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The pending intent registered before the kill is sent with a GPS fix, the way a passive
        // update reaches the app after its process is gone.
        shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).get(0)
                .send(host.app, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        EngineHost.idle();
        // createService and run then bring up the service and deliver any start request the fix
        // produced.
        LocationEngineService service = host.createService();
        host.run();

        assertEquals(1, activityUpdateClients(service).size());
        assertEquals("1", DefaultLocationEngineApplication.instance.engine.locationEngineSimpleDataStore.prefs.getString("processKilled", null));
    }

    /** Fires the next alarm set on the given broadcast, failing if there is none. */
    static void fireAlarmOn(ShadowAlarmManager alarms, android.app.PendingIntent operation) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matched by identity, not by equals, so only the exact PendingIntent the runner holds
            // counts.
            if (alarm.operation == operation) {
                // Only the first matching alarm fires per call, and idling then runs what it
                // posted.
                alarms.fireAlarm(alarm);
                EngineHost.idle();
                return;
            }
        }
        fail("no alarm set");
    }

    @Test
    public void queuedTasksAndRequestsOutliveTheAlarmThatFirstFires() throws Exception {
        EngineHost host = new EngineHost();
        host.createService();
        host.run();
        LocationEngine engine = DefaultLocationEngineApplication.instance.engine;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));

        List<String> ran = new ArrayList<>();
        TimedThreadPool pool = engine.getRunners().timedPool("LifecycleTest");
        // Two tasks with a timeout of 0 ms are queued on one timed pool before any alarm fires.
        pool.executeWithTimeout(() -> ran.add("first"), 0L);
        pool.executeWithTimeout(() -> ran.add("second"), 0L);
        // Each firing of the pool's exact alarm runs one queued task in order, so two firings give
        // first then second; the second firing needs the alarm to have been set again after the
        // first.
        fireAlarmOn(alarms, ((AlarmRunner) pool.provider).exactPendingIntent);
        fireAlarmOn(alarms, ((AlarmRunner) pool.provider).exactPendingIntent);
        assertEquals(Arrays.asList("first", "second"), ran);

        DefaultNetworkLocationRunner network = (DefaultNetworkLocationRunner) engine.getRunners().orbitDetectPool().provider;
        List<String> served = new ArrayList<>();
        // A network fix request with a 120000 ms limit, where run is the no-fix path and
        // onLocation the fix path.
        network.createIntent(new LocationRunnable() {
            public void run() { served.add("no fix"); }
            public void onLocation(LocationData location) { served.add("fix"); }
        }, 120000L);
        // A provider-disabled notice serves nothing, and the request stays queued.
        network.pendingIntent.send(host.app, 0, new Intent().putExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
        EngineHost.idle();
        assertEquals(1, network.pendingRequests.size());
        // Moves the request's timestamp 120000 ms back, so it is exactly as old as its limit.
        network.pendingRequests.peek().timestamp -= 120000L;
        // A send with no extras then finds the aged request and answers it through run; onLocation
        // is never called.
        network.pendingIntent.send();
        EngineHost.idle();
        assertEquals(Collections.singletonList("no fix"), served);
    }

    @Test
    public void sourcesServeCoarseGrantsAndScanListenersAndTolerantEqualsHashAlike() throws Exception {
        EngineHost host = new EngineHost();
        host.createService();
        host.run();
        LocationEngine engine = DefaultLocationEngineApplication.instance.engine;

        // With fine location denied, the network source is still enabled under the coarse grant
        // alone.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(engine.networkLocationDataService.isEnabled());
        // Fine access is granted back before the rest of the test.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        List<Object> scans = new ArrayList<>();
        HashMap<String, String> type = new HashMap<>();
        type.put("type", "wifiScanData");
        // The scan service is started with type "wifiScanData" before a listener is added.
        engine.wifiScanDataService.start(type);
        engine.wifiScanDataService.scanListeners.add((WifiScanCallback) scans::addAll);
        ScanResult result = new ScanResult();
        result.SSID = "home";
        result.BSSID = "00:11:22:33:44:55";
        // One scan result is set, then the scan-results broadcast is handed straight to the
        // service's receiver, which passes the results on to the listener.
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(result));
        ((WifiScanService) engine.wifiScanDataService).scanSink.onReceive(host.app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(1, scans.size());

        LocationData fix = new LocationData();
        fix.latitude = 10.00005;
        LocationData near = new LocationData();
        near.latitude = 10.0001;
        // Latitudes 10.00005 and 10.0001 differ by 0.00005 yet compare equal, and the set of both
        // has size 1, so their hashes agree as well.
        assertEquals(fix, near);
        assertEquals(1, new HashSet<>(Arrays.asList(fix, near)).size());
        // SensorData values 0.00001 and 0.00005 collapse into one set entry the same way.
        assertEquals(1, new HashSet<>(Arrays.asList(new SensorData(1L, 0.00001, 0, 0), new SensorData(1L, 0.00005, 0, 0))).size());
        // Against a null previous fix, any fix counts as planar-different.
        assertTrue(FixComparison.isDifferentPlanar(fix, null));
    }
}
