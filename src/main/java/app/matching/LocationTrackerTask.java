/*
 * Runs one matching pass over the tracker's latest fix. It feeds the fix to the route matcher and
 * hands accepted results to buildTrace, updating the tracker's counters along the way. It always
 * ends by clearing the fix time, adding the elapsed time to totalLatency and calling flushPending.
 */
package app.matching;

import app.location3.LocationData;
import app.log.ErrorLogger;
import graph.ModelSamplePoint;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class LocationTrackerTask implements Runnable {
    public final LocationTrackerService service;

    public LocationTrackerTask(LocationTrackerService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        LocationTrackerService tracker = service;
        AtomicLong lastFixRef = tracker.lastFixTime;
        LocationData lastFix = tracker.lastFix;
        RouteMatcher matcher = tracker.matcher;
        AtomicLong lastUpdateRef = tracker.lastUpdateTime;

        // Nothing runs, not even a counter, unless the fix time, the fix, the matcher and the
        // update time are all set.
        if (lastFixRef != null && lastFix != null) {
            if (matcher != null && lastUpdateRef != null) {
                tracker.sampleCount = tracker.sampleCount + 1;
                long startTime = System.currentTimeMillis();
                // Marks a pass as in progress; the finally block resets this to 0 even if matching
                // throws.
                lastFixRef.set(startTime);

                try {
                    ModelSamplePoint point = new ModelSamplePoint(lastFix);
                    List results = matcher.updateLocation(point);

                    boolean shouldUpdate = results != null && results.size() > 0;
                    if (shouldUpdate) {
                        boolean replay = matcher.updateWindow > 0.0D;

                        // Results are accepted when the matcher has a positive update window, or
                        // when this pass started after the last update; for example, a start of
                        // 1500 against a last update of 1000 is traced, while a start of 900 is
                        // rejected.
                        boolean traced = replay || lastFixRef.get() > lastUpdateRef.get();
                        if (!traced) {
                            tracker.rejectCount = tracker.rejectCount + 1;
                        } else {
                            tracker.updateCount = tracker.updateCount + 1;

                            replay = matcher.updateWindow > 0.0;
                            if (!replay) {
                                // Without a window, only the first result is traced.
                                results = results.subList(0, 1);
                            }

                            tracker.buildTrace(results);
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.logError("LocationEngineTrackerService", ex);
                } finally {
                    lastFixRef.set(0);

                    long elapsed = System.currentTimeMillis() - startTime;
                    tracker.totalLatency = tracker.totalLatency + elapsed;

                    tracker.flushPending();
                }
            }
        }
    }
}
