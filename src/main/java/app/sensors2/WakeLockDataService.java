/*
 * Reference-counts wake-lock holds by tag, calling start when the first tag arrives and stop when
 * the last one is gone. acquire stores a one-element int array per tag as a mutable counter, and a
 * new tag that brings the map size to one runs onStart. release(tag) decrements that counter,
 * removes the tag at zero, and runs onStop once the map is empty; onStop clears the map and calls
 * stop. All changes to the map happen under the map's own lock. release() drops the map and queue
 * and casts to WakeLockService to clear its platform fields.
 */
package app.sensors2;

import app.clientstore.engine.BaseListener;
import app.log.ErrorLogger;
import app.sensors.WakeLockService;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class WakeLockDataService extends BaseListener {

    /**
     * Maps each tag to an int[1] hold count, so the count changes in place without another put.
     */
    public ConcurrentHashMap holdCounts = new ConcurrentHashMap();
    public ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();

    public final void acquire(String tag) {
        ConcurrentHashMap counts = holdCounts;
        if (counts != null) {
            Set tagSet = counts.keySet();
            synchronized (counts) {
                Iterator iter = tagSet.iterator();
                boolean foundExisting = false;
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    // A null tag never matches here and then fails in put, because
                    // ConcurrentHashMap rejects null keys.
                    if (key.equals(tag)) {
                        foundExisting = true;
                        break;
                    }
                }
                if (foundExisting) {
                    int[] holdCount = (int[]) counts.get(tag);
                    holdCount[0] += 1;
                } else {
                    counts.put(tag, new int[]{1});
                    // Example: acquiring tags A then B, A brings the size to 1 and runs onStart
                    // while B only adds a key; a second acquire of A raises its count to 2.
                    if (counts.size() == 1) {
                        this.onStart(null);
                    }
                }
            }
        }
    }

    @Override
    public final void onStart(Map params) {
        ConcurrentLinkedQueue listenerList = listeners;
        if (listenerList != null) {
            start(null);
            synchronized (listenerList) {
                Iterator iter = listenerList.iterator();
                while (iter.hasNext()) {
                    try {
                        // No handler type is kept for this queue; every entry fails and is logged
                        if (iter.next() == null) {
                            throw null;
                        }
                        throw new ClassCastException();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorLogger.logError("WakeLockDataService", ex);
                    }
                }
            }
        }
    }

    @Override
    public final void onStop(Map params) {
        ConcurrentHashMap counts = holdCounts;
        ConcurrentLinkedQueue listenerList = listeners;
        if (counts != null && listenerList != null) {
            // The map is cleared before stop, so every tag's count is discarded, also when onStop
            // is called directly.
            counts.clear();
            stop(null);
            synchronized (listenerList) {
                Iterator iter = listenerList.iterator();
                while (iter.hasNext()) {
                    try {
                        // No handler type is kept for this queue; every entry fails and is logged
                        if (iter.next() == null) {
                            throw null;
                        }
                        throw new ClassCastException();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorLogger.logError("WakeLockDataService", ex);
                    }
                }
            }
        }
    }

    public final void release(String tag) {
        ConcurrentHashMap counts = holdCounts;
        if (counts != null) {
            Set tagSet = counts.keySet();
            synchronized (counts) {
                Iterator iter = tagSet.iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    if (!key.equals(tag)) {
                        continue;
                    }
                    int[] holdCount = (int[]) counts.get(key);
                    // Clamped at zero: with a count of 2, one release leaves 1 and keeps the tag,
                    // and a second release removes it through the iterator.
                    int newVal = Math.max(holdCount[0] - 1, 0);
                    holdCount[0] = newVal;
                    if (newVal == 0) {
                        iter.remove();
                        break;
                    }
                }
                // Checked even when the tag was unknown, so releasing an absent tag while the map
                // is empty still runs onStop.
                if (counts.size() == 0) {
                    this.onStop(null);
                }
            }
        }
    }

    @Override
    public final void release() {
        ConcurrentHashMap counts = holdCounts;
        if (counts != null) {
            counts.clear();
            holdCounts = null;
        }
        ConcurrentLinkedQueue listenerList = listeners;
        if (listenerList != null) {
            listenerList.clear();
            listeners = null;
        }
        // The cast requires the concrete object to be a WakeLockService.
        WakeLockService svc = (WakeLockService) this;
        svc.powerManager = null;
        svc.wakeLock = null;
        svc.usageStatsManager = null;
    }
}
