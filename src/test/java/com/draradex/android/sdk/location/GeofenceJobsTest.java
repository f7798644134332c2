/*
 * Drives the engine's geofence module through the public api. Each test starts a service via
 * EngineHost, adds geofences, feeds GPS fixes through the LocationManager shadow and reads the
 * resulting broadcasts back as events. The helpers share the host, service and api fields that
 * startEngine sets, so every test must call startEngine first. Time moves only when advance idles
 * the main looper. sent drains the recorded broadcasts, so each check sees only what happened
 * since the previous one.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.geofence2.GeofenceController;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.LocationEngineService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The geofence jobs through the api. Fixes come through the LocationManager shadow; rounds after
 * the first wait for AlarmManager alarms, which fire as the main looper's clock is advanced.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceJobsTest {

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Records each batch as it is delivered, so a test can check how events were grouped into
     * broadcasts.
     */
    public static class EventsReceiver extends DraradexGeofenceEventsReceiver {
        final List<List<DraradexGeofenceEvent>> received = new ArrayList<>();

        @Override
        protected void onGeofenceEvents(Context context, List<DraradexGeofenceEvent> events) {
            received.add(events);
        }
    }

    // A at (LAT, LNG), B 1.1 km north of it, both 100 m.
    static final double LAT = 37.0, LNG = -122.0, B_LAT = 37.01;

    EngineHost host;
    LocationEngineService service;
    DraradexLocationProviderApi api;

    LocationManager locationManager() {
        return (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    }

    void startEngine() {
        // Auto-scheduling is switched on before the service starts. This lets alarms the engine
        // sets fire when the looper clock passes them, rather than having to be fired by hand.
        ShadowAlarmManager.setAutoSchedule(true);
        host = new EngineHost();
        // GPS is enabled before the service is created, so the engine finds the provider available
        // from the start.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = host.createService();
        api = DraradexLocationProviderApi.getInstance(host.app);
    }

    GeofenceController geofences() {
        return (GeofenceController) service.getModule(GeofenceController.class);
    }

    /** A GPS fix with 10 m accuracy, then the engine's round takes it. */
    void fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix is
        // fresh by either clock.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
        EngineHost.idle();
    }

    /** Time passes: due alarms fire, so the next round opens. */
    static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Broadcasts sent to the receiver class since the last call. */
    List<Intent> sent(Class<?> receiver) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Broadcasts without an explicit component, or aimed at another class, are skipped.
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                intents.add(intent);
            }
        }
        // This clears every recorded broadcast, not just the matching ones. Broadcasts sent to
        // other receivers since the last call are therefore lost as well.
        shadowOf(host.app).clearBroadcastIntents();
        return intents;
    }

    /** One event per broadcast, as "id ingress|egress". */
    List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : sent(Receiver.class)) {
            DraradexGeofenceEvent event = DraradexGeofenceEvent.fromIntent(intent);
            // A geofence event prints as, for example, "a ingress". An event carrying both flags
            // would read "a ingress egress".
            events.add(event.getGeofenceId() + (event.isIngress() ? " ingress" : "") + (event.isEgress() ? " egress" : ""));
        }
        return events;
    }

    /** Whether the engine still opens rounds: the next one would have opened after 15 s. */
    boolean roundsGoOn() {
        advance(16);
        // Returns true only if some listener is still registered with LocationManager 16 s later,
        // meaning a round has asked for fixes again.
        return !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty();
    }

    Map<String, Boolean> monitoring(String... ids) {
        final Map<String, Boolean> answers = new HashMap<>();
        for (String id : ids) {
            // Each callback stores its answer under the id it reports. The map is returned after
            // EngineHost.idle(), by which point the callbacks have filled it, as the assertions on
            // it show.
            api.monitoringGeofence(id, (geofenceId, exists) -> answers.put(geofenceId, exists));
        }
        EngineHost.idle();
        return answers;
    }

    @Test
    public void addGeofenceReportsEnteringAndLeavingToTheReceiver() throws Exception {
        startEngine();
        api.addGeofence("a", LAT, LNG, 100, Receiver.class);
        api.addGeofence("b", B_LAT, LNG, 100, DraradexGeofenceEventEnum.INGRESS, Receiver.class);
        host.run();

        // 0.0003° of latitude is about 33 m north of a's centre, inside its 100 m radius and over
        // 1 km from b. So only a's ingress is sent.
        fix(LAT + 0.0003, LNG);
        List<Intent> intents = sent(Receiver.class);
        assertEquals(1, intents.size());
        DraradexGeofenceEvent event = DraradexGeofenceEvent.fromIntent(intents.get(0));
        assertEquals("a", event.getGeofenceId());
        assertTrue(event.isIngress());
        assertFalse(event.isEgress());
        assertEquals(LAT, event.getLatitude(), 0);
        assertEquals(LNG, event.getLongitude(), 0);
        assertEquals(100, event.getRadius());
        assertEquals(0, event.getEvent());
        assertEquals(LAT + 0.0003, event.getLocation().getLatitude(), 1e-9);
        assertEquals(10, event.getLocation().getAccuracy(), 0);

        advance(16);
        fix(LAT + 0.0003, LNG);
        // This is the same spot 16 s later, still inside a, so no new event is sent.
        assertEquals(List.of(), events());

        // No passive fix this time: after the 20 s motion window the round asks GPS itself.
        advance(16 + 21);
        // 0.004° north is about 445 m from a's centre, outside its radius, so a reports egress. b,
        // about 670 m away, stays outside and was added for ingress only.
        fix(LAT + 0.004, LNG);
        assertEquals(List.of("a egress"), events());
    }

    @Test
    public void removeGeofenceStopsItsEventsAndTheLastOneTakesTheClient() throws Exception {
        startEngine();
        api.addGeofence("a", LAT, LNG, 100, Receiver.class);
        api.addGeofence("b", B_LAT, LNG, 100, Receiver.class);
        host.run();
        api.removeGeofence("a");
        EngineHost.idle();

        // This fix is at a's centre, but a has been removed and b is 1.1 km away, so nothing is
        // sent.
        fix(LAT, LNG);
        assertEquals(List.of(), events());
        advance(16);
        fix(B_LAT, LNG);
        assertEquals(List.of("b ingress"), events());
        // While b is still monitored, the engine keeps opening rounds.
        assertTrue(roundsGoOn());

        api.removeGeofence("b");
        EngineHost.idle();
        // Removing the last geofence also drops the package's client from the module, and after
        // that the rounds stop.
        assertTrue(geofences().clientsByType.isEmpty());
        assertFalse(roundsGoOn());
        assertEquals(Map.of("a", false, "b", false), monitoring("a", "b"));
    }

    @Test
    public void removeGeofencesDropsAllOfThePackageAndStopsTracking() throws Exception {
        startEngine();
        api.addGeofence("a", LAT, LNG, 100, Receiver.class);
        api.addGeofence("b", B_LAT, LNG, 100, Receiver.class);
        host.run();
        fix(LAT, LNG);
        assertEquals(List.of("a ingress"), events());

        api.removeGeofences();
        EngineHost.idle();
        assertTrue(geofences().clientsByType.isEmpty());
        assertFalse(roundsGoOn());
        assertEquals(Map.of("a", false, "b", false), monitoring("a", "b"));
    }

    @Test
    public void monitoringAnswersWhetherTheIdIsStoredAndASmallRadiusIsRefused() throws Exception {
        startEngine();
        api.addGeofence("a", LAT, LNG, 100, Receiver.class);
        host.run();
        try {
            // 49 m is one below the smallest accepted radius. The call throws before anything is
            // stored, as the monitoring answer for "small" shows.
            api.addGeofence("small", LAT, LNG, 49, Receiver.class);
            fail();
        } catch (DraradexSdkRuntimeException e) {
            assertEquals("radius cannot be less than 50m", e.getMessage());
        }
        assertEquals(Map.of("a", true, "small", false), monitoring("a", "small"));
    }

    /** Each geofence reports only the events it was added for; an events receiver gets them in one broadcast. */
    @Test
    public void theEventFilterPassesOnlyTheChosenDirections() throws Exception {
        startEngine();
        api.addGeofence("in", LAT, LNG, 100, DraradexGeofenceEventEnum.INGRESS, EventsReceiver.class);
        api.addGeofence("out", LAT, LNG, 100, DraradexGeofenceEventEnum.EGRESS, EventsReceiver.class);
        api.addGeofence("both", LAT, LNG, 100, DraradexGeofenceEventEnum.INGRESS_EGRESS, EventsReceiver.class);
        host.run();
        EventsReceiver receiver = new EventsReceiver();

        // All three geofences share one centre, so this fix enters all of them and the later fix
        // 445 m north leaves all of them. The event filter decides which ids appear in each batch.
        fix(LAT, LNG);
        advance(16);
        fix(LAT + 0.004, LNG);
        // Both rounds' broadcasts are collected together and handed to the receiver in order, and
        // the receiver unpacks each one into a single list.
        for (Intent intent : sent(EventsReceiver.class)) {
            receiver.onReceive(host.app, intent);
        }

        assertEquals(2, receiver.received.size());
        assertEquals("in both ingress", describe(receiver.received.get(0)));
        assertEquals("out both egress", describe(receiver.received.get(1)));
    }

    /**
     * Geofences, their client and the geofences the device is in outlive the process: after a
     * sticky restart the new engine reports leaving a geofence entered before the kill.
     */
    @Test
    public void aGeofenceEnteredBeforeTheProcessDiedReportsItsEgressAfterTheRestart() throws Exception {
        startEngine();
        api.addGeofence("a", LAT, LNG, 100, Receiver.class);
        host.run();
        fix(LAT, LNG);
        assertEquals(List.of("a ingress"), events());

        EngineHost.killProcess();
        // Mimics the system's cleanup of a dead process before the new service instance is
        // created.
        processCallbacksDie();
        service = host.createService();
        // The system restarts a START_STICKY service with a null intent.
        service.onStartCommand(null, 0, 1);
        EngineHost.idle();

        fix(LAT + 0.004, LNG);
        // The new engine never saw the ingress fix, so this egress can only come from geofence
        // state that survived the kill.
        assertEquals(List.of("a egress"), events());
    }

    /** What the system drops with a dead process: its location listeners, listener alarms and receivers. */
    void processCallbacksDie() {
        for (LocationListener listener : shadowOf(locationManager()).getLocationUpdateListeners()) {
            locationManager().removeUpdates(listener);
        }
        AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Only listener alarms are cancelled. Alarms holding a PendingIntent stay scheduled, as
        // those outlive a process on Android.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.onAlarmListener != null) {
                alarmManager.cancel(alarm.onAlarmListener);
            }
        }
        shadowOf(host.app).clearRegisteredReceivers();
    }

    static String describe(List<DraradexGeofenceEvent> events) {
        StringBuilder s = new StringBuilder();
        for (DraradexGeofenceEvent event : events) {
            s.append(event.getGeofenceId()).append(' ');
        }
        DraradexGeofenceEvent first = events.get(0);
        // The direction is read from the first event only, so each batch is taken to hold events
        // of one direction.
        return s.append(first.isIngress() ? "ingress" : "").append(first.isEgress() ? "egress" : "").toString();
    }
}
