package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import activity.ActivityServiceController;
import app.clientstore.engine.EngineRequest;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.DefaultLocationEngineApplication;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.LocationEngineServiceHeartbeatBroadcastReceiver;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineLifecycleTest {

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
        EngineRequest session = ((ActivityServiceController) service.getModule(ActivityServiceController.class)).subscription;
        assertNotNull(session.session);
        ComponentName boot = new ComponentName(host.app, DraradexLocationProviderApiBootCompletedReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, host.app.getPackageManager().getComponentEnabledSetting(boot));
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).size());

        api.destroy();
        EngineHost.idle();

        assertNull(session.session);
        assertNull(service.getModule(ActivityServiceController.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.app.getPackageManager().getComponentEnabledSetting(boot));
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).isEmpty());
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

        EngineHost.killProcess();
        new DraradexLocationProviderApiBootCompletedReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        LocationEngineService service = host.createService();
        host.run();

        assertEquals(1, activityUpdateClients(service).size());
        assertNotNull(((ActivityServiceController) service.getModule(ActivityServiceController.class)).subscription.session);
        assertEquals("0", DefaultLocationEngineApplication.instance.settings.locationEngineSimpleDataStore.prefs.getString("processKilled", null));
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
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).get(0)
                .send(host.app, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        EngineHost.idle();
        LocationEngineService service = host.createService();
        host.run();

        assertEquals(1, activityUpdateClients(service).size());
        assertEquals("1", DefaultLocationEngineApplication.instance.settings.locationEngineSimpleDataStore.prefs.getString("processKilled", null));
    }
}
