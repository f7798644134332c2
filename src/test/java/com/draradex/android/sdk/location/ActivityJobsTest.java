/*
 * Drives the activity side of the engine through the provider API under Robolectric and checks the
 * intents it broadcasts. Each test calls start to register fake sensors and build the service,
 * then registers a receiver and calls host.run so the start requests reach the service. It then
 * feeds synthetic Signal waveforms through round. Broadcasts are read with received, which sees
 * only those sent after the last next call, so a test marks a point with next before the step it
 * checks. The end of a session is shown by the sensor listener list going empty.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import app.model.ActivityFeatures;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The activity jobs end to end: real-time accelerometer (and gyroscope) events through
 * Robolectric's SensorManager, the engine's model and classifiers, broadcasts to the receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

    /**
     * Three distinct receiver classes let one test register several clients and tell their
     * broadcasts apart by component class name; the bodies are empty because only the sent intents
     * are inspected.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public static class OtherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public static class HoldingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A synthetic sensor waveform: at returns the x, y, z values for t seconds since the round
     * began.
     */
    interface Signal {
        float[] at(double t);
    }

    /**
     * Gravity in m/s², so a device at rest reads a vector of this length; HELD sums to nearly the
     * same, sqrt(1² + 3² + 9.28²) ≈ 9.80, so only its tilt and tremor set it apart from FLAT.
     */
    static final float G = 9.81f;
    /** Lying flat on a table: gravity only. */
    static final Signal FLAT = t -> new float[]{0, 0, G};
    /** Held in a hand, tilted towards the user, with a slight tremor. */
    static final Signal HELD = t -> new float[]{(float) (1 + 0.05 * Math.sin(13 * t)),
            (float) (3 + 0.05 * Math.sin(17 * t + 1)), (float) (9.28 + 0.1 * Math.sin(11 * t + 2))};
    /** Rocked to and fro by up to 0.8 rad, once every two seconds. */
    static final Signal TILT = t -> {
        // The angle swings between -0.8 and 0.8 rad, and sin(π t) repeats every 2 s.
        double angle = 0.8 * Math.sin(Math.PI * t);
        // Gravity is split between x and z, so the vector's length stays G while only its
        // direction moves; at angle 0.8, x ≈ 7.04 and z ≈ 6.83.
        return new float[]{(float) (G * Math.sin(angle)), 0, (float) (G * Math.cos(angle))};
    };
    /** Two steps a second. */
    static final Signal WALK = t -> new float[]{(float) (1.5 * Math.sin(2 * Math.PI * t)),
            (float) Math.sin(4 * Math.PI * t + 1), (float) (G + 3 * Math.sin(4 * Math.PI * t))};
    /**
     * Rotation rates in rad/s that pair with WALK: the 2 Hz terms match WALK's z bounce of 3
     * sin(4π t), which is two steps a second, and the 1 Hz term matches its x axis.
     */
    static final Signal WALK_GYRO = t -> new float[]{(float) (0.5 * Math.sin(4 * Math.PI * t)),
            (float) (0.8 * Math.sin(2 * Math.PI * t)), (float) (0.3 * Math.sin(4 * Math.PI * t + 2))};

    /**
     * Activity type codes as they appear under "type" in each detectedActivities bundle; only the
     * codes the tests compare against are listed.
     */
    static final int ON_FOOT = 1, STILL = 2, TILTING = 3, WALKING = 4, HOLDING = 5, UNKNOWN = 7;

    /**
     * Set by start, so each test calls start before touching these fields.
     */
    EngineHost host;
    DraradexLocationProviderApi api;
    ShadowSensorManager sensors;
    Sensor accelerometer;
    Sensor gyroscope;
    /**
     * Size of the app's broadcast list at the last next call; received looks only at broadcasts
     * from this index on.
     */
    int seen;

    /** The sensors must be there before the engine is built: it reads them once. */
    void start(boolean withGyroscope) {
        host = new EngineHost();
        // With auto scheduling, alarms the engine sets fire as the main looper's clock moves, so
        // idling through the pause in round starts the next round without firing alarms by hand.
        ShadowAlarmManager.setAutoSchedule(true);
        sensors = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        if (withGyroscope) {
            gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
            sensors.addSensor(gyroscope);
        }
        host.createService();
        api = DraradexLocationProviderApi.getInstance(host.app);
    }

    boolean nextRoundScheduled() {
        // An alarm tagged with the activity pool's name is taken as the sign that a round was
        // classified and the next one queued; alarms with a null tag are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            String tag = alarm.getTag();
            if (tag != null && tag.contains("activityDataUpdateThreadPool")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the 5 s pause before a round pass, then delivers events paced in real time (the engine
     * windows them by the wall clock) until the round of three one-second windows is classified.
     */
    void round(Signal accel, Signal gyro) throws InterruptedException {
        // Virtual time only: this moves the looper's clock 5 s and runs the due pause without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Real wall-clock start, used both for the 10 s cap and for t, because the engine windows
        // events by the wall clock.
        long start = System.currentTimeMillis();
        while (!nextRoundScheduled()) {
            // Fails the test if no round completes within 10 s of real time.
            assertTrue("no round finished", System.currentTimeMillis() - start < 10000);
            // Seconds since the round began (1500 ms gives 1.5), so the waveforms advance at their
            // real rates.
            double t = (System.currentTimeMillis() - start) / 1000.0;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(accel.at(t)).setTimestamp(System.nanoTime()).build(), accelerometer);
            if (gyro != null) {
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                        .setValues(gyro.at(t)).setTimestamp(System.nanoTime()).build(), gyroscope);
            }
            // At most about 25 events a second per sensor; each sleep also lets real time pass for
            // the wall-clock windows.
            Thread.sleep(40);
            // Runs whatever the engine posted to the main looper, so a classified round can
            // schedule its alarm before the loop checks again.
            EngineHost.idle();
        }
    }

    /** Broadcasts to the given receiver since the last call. */
    List<Intent> received(Class<?> receiver) {
        List<Intent> all = shadowOf(host.app).getBroadcastIntents();
        List<Intent> result = new ArrayList<>();
        // Starts at seen, so broadcasts sent before the last next call are ignored; received does
        // not move seen, so two calls without a next in between return the same intents.
        for (int i = seen; i < all.size(); i++) {
            Intent intent = all.get(i);
            // Only explicit intents match: one with no component is skipped, and the class name
            // must equal the receiver's exactly.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                result.add(intent);
            }
        }
        return result;
    }

    void next() {
        // Marks the current end of the broadcast list, so later received calls ignore everything
        // already sent.
        seen = shadowOf(host.app).getBroadcastIntents().size();
    }

    static ArrayList<Bundle> activities(Intent intent) {
        return intent.getParcelableArrayListExtra("detectedActivities");
    }

    static int leading(Intent intent) {
        // The first bundle is taken as the leading activity, so this relies on the list being sent
        // with the leading type first.
        return activities(intent).get(0).getInt("type");
    }

    static double confidence(Intent intent, int type) {
        for (Bundle b : activities(intent)) {
            if (b.getInt("type") == type) {
                return b.getDouble("confidence");
            }
        }
        // Returns -1 for a type not in the list, which is below every threshold the tests assert,
        // so an absent type fails those checks.
        return -1;
    }

    /** The session is over: the next round's alarm starts nothing and no sensor is listened to. */
    void assertSessionStopped() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void requestActivityUpdatesBroadcastsEveryRoundUntilRemoved() throws Exception {
        start(false);
        api.requestActivityUpdates(Receiver.class);
        host.run();

        // A phone flat on a table for one round gives exactly one broadcast, with STILL leading
        // and the stationary flag set.
        round(FLAT, null);
        List<Intent> got = received(Receiver.class);
        assertEquals(1, got.size());
        Intent intent = got.get(0);
        assertEquals(STILL, leading(intent));
        assertTrue(intent.getBooleanExtra("stationary", false));
        assertTrue(confidence(intent, STILL) > 0.9);
        // IN_VEHICLE, ON_FOOT, STILL, TILTING and the WALKING and HOLDING copies
        assertEquals(6, activities(intent).size());
        long now = System.currentTimeMillis();
        for (Bundle b : activities(intent)) {
            // Each activity's timestamp must lie within 10 s of the real clock, the same bound
            // round waits for.
            assertTrue(Math.abs(now - b.getLong("timestamp")) < 10000);
        }

        next();
        // A second identical round broadcasts again, because update clients are told every round
        // and not only on a change.
        round(FLAT, null);
        got = received(Receiver.class);
        assertEquals(1, got.size());
        assertEquals(STILL, leading(got.get(0)));

        next();
        api.removeActivityUpdates();
        host.run();
        // After removal no further broadcast reaches the receiver, even once the next round's
        // pause has passed.
        assertSessionStopped();
        assertTrue(received(Receiver.class).isEmpty());
    }

    @Test
    public void requestActivityChangesBroadcastsOnlyWhenTheLeadingActivityChanges() throws Exception {
        start(false);
        api.requestActivityChanges(Receiver.class);
        host.run();

        round(FLAT, null);
        List<Intent> got = received(Receiver.class);
        assertEquals(1, got.size());
        assertEquals(STILL, leading(got.get(0)));
        assertTrue(got.get(0).getBooleanExtra("stationary", false));

        next();
        // The activity is the same as before, so a change client gets nothing.
        round(FLAT, null);
        assertTrue(received(Receiver.class).isEmpty());

        // There is no next call here, so the received call below still counts from before the
        // second FLAT round; the single intent it expects shows that round sent nothing.
        round(TILT, null);
        got = received(Receiver.class);
        assertEquals(1, got.size());
        assertEquals(TILTING, leading(got.get(0)));
        // Rocking also scores above 0.9 as HOLDING, while TILTING leads.
        assertTrue(confidence(got.get(0), HOLDING) > 0.9);

        next();
        api.removeActivityChanges();
        host.run();
        assertSessionStopped();
        assertTrue(received(Receiver.class).isEmpty());
    }

    @Test
    public void requestDeviceHoldingTellsAPhoneOnATableFromOneInTheHand() throws Exception {
        start(false);
        api.requestDeviceHolding(Receiver.class);
        host.run();

        round(FLAT, null);
        List<Intent> got = received(Receiver.class);
        assertEquals(1, got.size());
        assertTrue(got.get(0).hasExtra("deviceHolding"));
        // Flat on a table, the holding flag is false while STILL leads.
        assertFalse(got.get(0).getBooleanExtra("deviceHolding", true));
        assertEquals(STILL, leading(got.get(0)));

        next();
        // HELD has about the same magnitude as FLAT, so only its tilt and tremor turn
        // deviceHolding true; the leading activity stays STILL.
        round(HELD, null);
        got = received(Receiver.class);
        assertEquals(1, got.size());
        assertTrue(got.get(0).getBooleanExtra("deviceHolding", false));
        assertEquals(STILL, leading(got.get(0)));

        next();
        api.removeDeviceHolding();
        host.run();
        assertSessionStopped();
        assertTrue(received(Receiver.class).isEmpty());
    }

    @Test
    public void walkingIsReportedOnlyOnceASecondRoundConfirmsIt() throws Exception {
        // accelerometer and gyroscope: the 18-feature model and the stricter on-foot threshold
        start(true);
        api.requestActivityUpdates(Receiver.class);
        host.run();

        // The first walking round leads with UNKNOWN at over 0.8 confidence, not ON_FOOT, and it
        // is already not stationary.
        round(WALK, WALK_GYRO);
        List<Intent> got = received(Receiver.class);
        assertEquals(1, got.size());
        assertEquals(UNKNOWN, leading(got.get(0)));
        assertTrue(confidence(got.get(0), UNKNOWN) > 0.8);
        assertFalse(got.get(0).getBooleanExtra("stationary", true));

        next();
        // The second round of the same gait confirms it, and ON_FOOT leads.
        round(WALK, WALK_GYRO);
        got = received(Receiver.class);
        assertEquals(1, got.size());
        assertEquals(ON_FOOT, leading(got.get(0)));
        // A delta of 0: WALKING carries exactly ON_FOOT's confidence, as a copy.
        assertEquals(confidence(got.get(0), ON_FOOT), confidence(got.get(0), WALKING), 0);
        assertFalse(got.get(0).getBooleanExtra("stationary", true));
    }

    @Test
    public void clientsJoiningGetTheLastResultLeavingOnesStopOnlyTheirOwnAndTheLastOneEndsTheSession() throws Exception {
        start(false);
        api.requestActivityUpdates(Receiver.class);
        host.run();
        // HELD first, so the stored last result is STILL with deviceHolding true.
        round(HELD, null);
        assertEquals(1, received(Receiver.class).size());

        next();
        api.requestActivityChanges(OtherReceiver.class);
        api.requestDeviceHolding(HoldingReceiver.class);
        // No round runs between registration and these checks: the two new clients get the stored
        // last result at once, and the existing client gets nothing new.
        host.run();
        List<Intent> got = received(OtherReceiver.class);
        assertEquals(1, got.size());
        assertEquals(STILL, leading(got.get(0)));
        assertTrue(got.get(0).getBooleanExtra("stationary", false));
        got = received(HoldingReceiver.class);
        assertEquals(1, got.size());
        assertEquals(STILL, leading(got.get(0)));
        // HoldingReceiver sees deviceHolding true, carried over from the HELD round.
        assertTrue(got.get(0).getBooleanExtra("deviceHolding", false));
        assertTrue(received(Receiver.class).isEmpty());

        next();
        api.removeActivityUpdates();
        api.removeDeviceHolding();
        host.run();
        // Only the change client is left, and the move from STILL to TILTING is a change, so it
        // alone is told.
        round(TILT, null);
        got = received(OtherReceiver.class);
        assertEquals(1, got.size());
        assertEquals(TILTING, leading(got.get(0)));
        assertTrue(received(Receiver.class).isEmpty());
        assertTrue(received(HoldingReceiver.class).isEmpty());

        next();
        api.removeActivityChanges();
        host.run();
        // Removing the last remaining client ends the session.
        assertSessionStopped();
        assertTrue(received(OtherReceiver.class).isEmpty());

        // a new first client starts a new session
        api.requestActivityUpdates(Receiver.class);
        host.run();
        // FLAT gives STILL in the new session, which shows that rounds run again.
        round(FLAT, null);
        got = received(Receiver.class);
        assertEquals(1, got.size());
        assertEquals(STILL, leading(got.get(0)));
    }

    @Test
    public void modelNodesThatCompareEqualWithinTheirTolerancesHashAlike() {
        // Thresholds 0.5 and 0.50005, and class values 0.2 and 0.2005, differ only within the
        // tolerance equals allows, so the nodes compare equal; the hash check confirms hashCode
        // agrees for such pairs, as hash-based collections need.
        ActivityFeatures a = new ActivityFeatures(), b = new ActivityFeatures();
        a.threshold = 0.5;
        b.threshold = 0.50005;
        a.classValues = new double[]{0.2, 0.8};
        b.classValues = new double[]{0.2005, 0.8};
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }
}
