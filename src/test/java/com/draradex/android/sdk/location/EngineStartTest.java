/*
 * Starts the engine service under Robolectric through EngineHost. The first test checks that an
 * api call made before the service is bound is held, then handed to the service once host.run()
 * binds it. The second test round-trips a Client through a Parcel.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import activity.ActivityServiceController;
import app.clientstore.model.Client;
import app.geofence2.GeofenceController;
import app.location2.InVehicleLocationController;

import com.draradex.locationengine.apklib.LocationEngineService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    /**
     * Only its class is used here, as the target named in the activity request. Its onReceive
     * never runs in this test.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Test
    public void getInstanceStartsAndBindsTheServiceAndRunsCallsQueuedBeforeTheBind() {
        EngineHost host = new EngineHost();
        LocationEngineService service = host.createService();

        DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(host.app);
        api.requestActivityUpdates(Receiver.class);
        // The service is not bound yet, so the request waits as one entry in mHolders.
        assertEquals(1, api.mHolders.size());

        host.run();

        // This is an identity comparison, so the api must hold the very service instance that
        // EngineHost created.
        assertTrue(api.mLocationEngineService == service);
        assertTrue(api.mHolders.isEmpty());
        ActivityServiceController activity = (ActivityServiceController) service.getModule(ActivityServiceController.class);
        assertNotNull(service.getModule(GeofenceController.class));
        assertNotNull(service.getModule(InVehicleLocationController.class));
        // clientsByType maps a client type to a map of clients. One entry here means the queued
        // request reached the activity module exactly once.
        Map clients = (Map) activity.clientsByType.get("ActivityUpdate");
        assertEquals(1, clients.size());
        assertEquals(R.drawable.draradex, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
    }

    /** A client in a parcel keeps its type and tags, and the values written after it stay readable. */
    @Test
    public void aClientComesBackFromAParcelWhole() {
        Client client = new Client();
        client.packageName = "com.example";
        client.type = "Geofence";
        client.putTag("geofenceId", "a");
        Parcel parcel = Parcel.obtain();
        client.writeToParcel(parcel, 0);
        // This string is written after the client, so the final read fails if createFromParcel
        // reads more or fewer bytes than writeToParcel wrote.
        parcel.writeString("next");
        // Rewinds the parcel so that reading starts at the client's first byte.
        parcel.setDataPosition(0);

        Client copy = Client.CREATOR.createFromParcel(parcel);
        assertEquals(client.build(), copy.build());
        assertEquals(client, copy);
        assertEquals("next", parcel.readString());
    }
}
