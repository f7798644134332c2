/*
 * Tests in-vehicle updates end to end. A TileServer serving roads.txt is set as the engine's
 * provider URL, fix() feeds GPS fixes that can be backdated, and collect() turns each broadcast to
 * Receiver into a DraradexInVehicleLocation. driveUntil runs in real time, sending one fix per 100
 * ms with real sleeps until some received point passes a test. It returns the index of the next
 * fix so a test can continue the drive. The field seen records how far the broadcast list has been
 * read, and received holds everything found so far.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.DefaultLocationEngineApplication;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import tilevendor.TileServer;

/**
 * In-vehicle locations through the API: the stand-in tile server on localhost serves
 * tilevendor/roads.txt (a two-way road along latitude 48.14, nodes at longitude 11.54, 11.5465
 * and 11.553), GPS fixes 8 m north of it come back to the receiver snapped onto it.
 */
@RunWith(RobolectricTestRunner.class)
public class InVehicleLocationTest {

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * FIX_LAT is 0.000072° north of ROAD_LAT, about 8 m. JUNCTION_LON lies between lon(22) =
     * 11.546444 and lon(23) = 11.546646.
     */
    static final double ROAD_LAT = 48.14, FIX_LAT = 48.140072, JUNCTION_LON = 11.5465;

    EngineHost host;
    TileServer server;
    DraradexLocationProviderApi api;
    long start;
    int seen;
    double fixLat = FIX_LAT;
    /** Every broadcast to Receiver so far, through fromIntent. */
    final List<DraradexInVehicleLocation> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The road file is read from the test classpath.
        server = new TileServer(Paths.get(getClass().getResource("/tilevendor/roads.txt").toURI()), 0);
        host = new EngineHost();
        host.createService();
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Points the engine at the local tile server before any in-vehicle request is made.
        DefaultLocationEngineApplication.instance.engine.locationEngineProperties.setProperty("in_vehicle_location_provider_url", server.url());
        api = DraradexLocationProviderApi.getInstance(host.app);
        // All fix times are offsets from this value, so fix i is stamped start + i seconds.
        start = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static double lon(int i) {
        // 0.000202° of longitude at latitude 48.14 is about 15 m, so consecutive fixes are one
        // second and 15 m apart.
        return 11.542 + 0.000202 * i;
    }

    /** The GPS fix of second i of the drive: at fixLat (8 m north of the road), heading east at 15 m/s. */
    void fix(int i, long ageNanos) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(fixLat);
        l.setLongitude(lon(i));
        l.setAccuracy(10);
        l.setAltitude(500);
        l.setSpeed(15);
        l.setBearing(90);
        l.setTime(start + 1000L * i);
        // A positive ageNanos backdates only the elapsed-realtime stamp. The wall-clock time stays
        // at start + i s.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageNanos);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Drives on from fix i, one fix every 100 ms, until a received point passes the test. */
    int driveUntil(int i, Predicate<DraradexInVehicleLocation> test) throws InterruptedException {
        // The loop has a 20 s wall-clock budget. The sleeps are real, so the test takes as long as
        // the drive.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; i++) {
            fix(i, 0);
            Thread.sleep(100);
            collect();
            for (DraradexInVehicleLocation broadcast : received) {
                for (DraradexInVehicleLocation p : broadcast.getPoints()) {
                    // Every broadcast received so far is searched, not just the new ones, so a
                    // match found earlier returns at once.
                    if (test.test(p)) return i + 1;
                }
            }
        }
        fail("no such point in " + received.size() + " broadcasts");
        return i;
    }

    void collect() {
        EngineHost.idle();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // seen is never reset, so each broadcast is converted only once across all calls.
        for (; seen < sent.size(); seen++) {
            Intent intent = sent.get(seen);
            if (new ComponentName(host.app, Receiver.class).equals(intent.getComponent())) {
                received.add(DraradexInVehicleLocation.fromIntent(intent));
            }
        }
    }

    static boolean onRoad(DraradexInVehicleLocation p) {
        // 1e-7° is about a centimetre. Only points placed exactly on the road latitude pass, while
        // raw fixes sit 8 m off.
        return Math.abs(p.getLatitude() - ROAD_LAT) < 1e-7;
    }

    static boolean atJunction(DraradexInVehicleLocation p) {
        return Math.abs(p.getLongitude() - JUNCTION_LON) < 1e-7;
    }

    @Test
    public void gpsFixesComeBackSnappedOntoTheRoad() throws Exception {
        api.requestInVehicleLocationUpdates(Receiver.class);
        host.run();
        // A fix more than 15 s old is dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        fix(-1, 16_000_000_000L);

        driveUntil(0, InVehicleLocationTest::onRoad);

        // The first fix comes back raw, as no tile is loaded yet.
        DraradexInVehicleLocation first = received.get(0).getPoints().get(0);
        assertEquals(FIX_LAT, first.getLatitude(), 1e-9);
        assertEquals(lon(0), first.getLongitude(), 1e-9);
        assertEquals(start, first.getTime());
        for (DraradexInVehicleLocation broadcast : received) {
            List<DraradexInVehicleLocation> points = broadcast.getPoints();
            DraradexInVehicleLocation last = points.get(points.size() - 1);
            // The location carrying the points is the last of them.
            assertEquals(last.getLongitude(), broadcast.getLongitude(), 1e-9);
            assertEquals(last.getLatitude(), broadcast.getLatitude(), 1e-9);
            for (DraradexInVehicleLocation p : points) {
                // lon(-1) is the stale fix's longitude. Every point lying east of it shows that
                // the stale fix never came through.
                assertTrue(p.toString(), p.getLongitude() > lon(-1) + 1e-7);
                if (onRoad(p) && !atJunction(p)) {
                    // Snapped straight south of its fix, with the fix's time, altitude, speed
                    // and bearing; its accuracy is the 8 m it moved.
                    int i = (int) ((p.getTime() - start) / 1000);
                    assertEquals(start + 1000L * i, p.getTime());
                    assertEquals(lon(i), p.getLongitude(), 1e-7);
                    assertEquals(500, p.getAltitude(), 1e-9);
                    assertEquals(8.0, p.getAccuracy(), 0.1);
                    assertEquals(15, p.getSpeed(), 1e-6);
                    assertEquals(90, p.getBearing(), 1e-6);
                }
            }
        }
    }

    @Test
    public void withLatencyTheDriveFollowsTheRoadThroughTheJunctionUntilRemoved() throws Exception {
        api.requestInVehicleLocationUpdates(300, Receiver.class);
        host.run();

        int next = driveUntil(0, p -> onRoad(p) && atJunction(p));

        // The route from fix 22's segment to fix 23's passes the junction node: a point on it,
        // in the broadcast of fix 23 and just before it, timed between the two, at the
        // segments' 13.9 m/s.
        int b = received.size() - 1, k = -1;
        List<DraradexInVehicleLocation> points = null;
        // Walks back from the newest broadcast. driveUntil only returned because some broadcast
        // holds such a point, so this loop ends.
        while (k < 0) {
            points = received.get(b--).getPoints();
            for (int j = 0; j < points.size() && k < 0; j++) {
                if (atJunction(points.get(j)) && onRoad(points.get(j))) k = j;
            }
        }
        DraradexInVehicleLocation junction = points.get(k);
        // The point after the junction point is fix 23 on the road, at lon(23) = 11.546646.
        assertEquals(lon(23), points.get(k + 1).getLongitude(), 1e-7);
        assertTrue(junction.getTime() > start + 22000 && junction.getTime() < start + 23000);
        assertEquals(13.9, junction.getSpeed(), 1e-3);

        api.removeInVehicleLocationUpdates();
        host.run();
        // Waits for anything still in flight, and collect() counts it before the baseline is
        // taken.
        Thread.sleep(1000);
        collect();
        int before = received.size();
        for (int i = next; i < next + 10; i++) {
            fix(i, 0);
            Thread.sleep(100);
        }
        collect();
        // No new broadcast may arrive for the ten fixes sent after removal.
        assertEquals(before, received.size());
    }

    @Test
    public void withLatencyLeavingTheRoadStillReportsTheLastFixOnIt() throws Exception {
        api.requestInVehicleLocationUpdates(300, Receiver.class);
        host.run();
        int last = driveUntil(0, InVehicleLocationTest::onRoad);
        // Two fixes 1 km north of the road match nothing; the second miss reports what was
        // still held back, the last fix on the road, before the raw fix.
        for (int i = last; i <= last + 2; i++) {
            // Fix last stays on the road. The next two are at 48.15, about 1.1 km north.
            fixLat = i > last ? 48.15 : FIX_LAT;
            fix(i, 0);
            EngineHost.idle();
            Thread.sleep(1000);
            collect();
        }
        List<DraradexInVehicleLocation> points = received.get(received.size() - 1).getPoints();
        // The final broadcast holds the held-back on-road fix first, then the raw off-road fix.
        assertEquals(2, points.size());
        assertTrue(onRoad(points.get(0)));
        assertEquals(start + 1000L * last, points.get(0).getTime());
        assertEquals(48.15, points.get(1).getLatitude(), 1e-9);
    }

    @Test
    public void aMaxLatencyOver300SecondsIsRefused() {
        DraradexSdkRuntimeException e = assertThrows(DraradexSdkRuntimeException.class,
                () -> api.requestInVehicleLocationUpdates(301, Receiver.class));
        assertEquals(500, e.getCode());
        assertEquals("maxLatency must be between 0 and 300 s", e.getMessage());
        // The refused request is not queued, so nothing is left waiting for the bind.
        assertTrue(api.mHolders.isEmpty());
    }
}
