/*
 * Runs the SDK's three features together as an app would use them: activity updates, a geofence
 * named office, and in-vehicle locations. Each feature reports to a nested receiver that prints
 * what it gets. run() sets up the host with an accelerometer, GPS and the tile server URL, then
 * registers the requests. It then plays two scenes: a phone lying still, fed flat accelerometer
 * samples, and a drive east along the road past the office. deliver() is called after every step,
 * so the printed output follows the events in order.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.draradex.android.sdk.location.DraradexDetectedActivityEnum;
import com.draradex.android.sdk.location.DraradexGeofenceEvent;
import com.draradex.android.sdk.location.DraradexGeofenceEventsReceiver;
import com.draradex.android.sdk.location.DraradexInVehicleLocation;
import com.draradex.android.sdk.location.DraradexLocationProviderApi;
import com.draradex.android.sdk.location.EngineHost;
import com.draradex.locationengine.apklib.DefaultLocationEngineApplication;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import tilevendor.TileServer;

/**
 * A short example app, started under Robolectric with: mvn -q test -Dtest=ExampleApp
 * <p>
 * The app's part: its receivers and the calls an app makes. The host's part, as Android would do
 * it: EngineHost creates, binds and starts the service; this class delivers accelerometer events
 * and GPS fixes through Robolectric's shadows, lets time pass for the engine's alarms, and hands
 * each broadcast the engine sends to the receiver class it names. The stand-in tile server serves
 * the road the phone drives along.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    public static class ActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder s = new StringBuilder("activity:");
            // Each detected activity is a Bundle holding an int type and a double confidence,
            // printed to two decimals.
            for (Bundle activity : intent.<Bundle>getParcelableArrayListExtra("detectedActivities")) {
                s.append(String.format(" %s %.2f", DraradexDetectedActivityEnum.valueOf(activity.getInt("type")), activity.getDouble("confidence")));
            }
            System.out.println(s.append(", stationary ").append(intent.getBooleanExtra("stationary", false)));
        }
    }

    public static class GeofenceReceiver extends DraradexGeofenceEventsReceiver {
        @Override
        protected void onGeofenceEvents(Context context, List<DraradexGeofenceEvent> events) {
            for (DraradexGeofenceEvent event : events) {
                // Any event that is not an ingress prints as egress.
                System.out.println("geofence: " + event.getGeofenceId() + (event.isIngress() ? " ingress" : " egress"));
            }
        }
    }

    public static class InVehicleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (DraradexInVehicleLocation point : DraradexInVehicleLocation.fromIntent(intent).getPoints()) {
                System.out.println(String.format("in vehicle: %.6f, %.6f", point.getLatitude(), point.getLongitude()));
            }
        }
    }

    EngineHost host;
    /**
     * Index into the recorded broadcasts. Everything before it has already been handed to a
     * receiver.
     */
    int delivered;

    @Test
    public void run() throws Exception {
        TileServer tiles = new TileServer(Paths.get(getClass().getResource("/tilevendor/roads.txt").toURI()), 0);
        host = new EngineHost();
        // Set before the service is created, so the engine's alarms fire as the main looper's
        // clock is advanced.
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowSensorManager sensors = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before createService, so it is present when the service starts.
        sensors.addSensor(accelerometer);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.createService();
        DefaultLocationEngineApplication.instance.engine.locationEngineProperties.setProperty("in_vehicle_location_provider_url", tiles.url());

        // The app.
        DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(host.app);
        api.requestActivityUpdates(ActivityReceiver.class);
        api.addGeofence("office", 48.14, 11.5465, 100, GeofenceReceiver.class);
        api.requestInVehicleLocationUpdates(InVehicleReceiver.class);
        host.run();

        System.out.println("-- the phone lies still on a table");
        long start = System.currentTimeMillis();
        // Five seconds of looper time pass first, running any alarms that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        while (System.currentTimeMillis() - start < 4500) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 0, 9.81f}).setTimestamp(System.nanoTime()).build(), accelerometer);
            Thread.sleep(40);
            deliver();
        }

        System.out.println("-- it drives east along the road, past the office");
        for (int i = 0; i < 45; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.14007);
            // Each step is 0.0002° of longitude, about 15 m at this latitude, and 48.14007 is
            // about 8 m north of the road at 48.14. The office at 11.5465 is passed between fix 22
            // (11.5464) and fix 23 (11.5466).
            fix.setLongitude(11.542 + 0.0002 * i);
            fix.setAccuracy(10);
            fix.setSpeed(15);
            fix.setBearing(90);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            Thread.sleep(100);
            deliver();
            // The geofence rounds wait for the engine's alarms: let 16 s pass now and then.
            if (i % 20 == 19) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            }
        }

        api.destroy();
        // Delivers whatever the engine sent during destroy.
        deliver();
        System.out.println("-- destroyed");
        tiles.stop();
    }

    /** Android's part: each broadcast the engine sent to one of the app's receivers reaches it. */
    void deliver() throws Exception {
        EngineHost.idle();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (; delivered < sent.size(); delivered++) {
            Intent intent = sent.get(delivered);
            // Matching on the class-name prefix picks up the nested receivers, whose names begin
            // with example.ExampleApp$. Each is built through its public no-argument constructor,
            // the way Android instantiates a manifest receiver.
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith(ExampleApp.class.getName())) {
                ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(host.app, intent);
            }
        }
    }
}
