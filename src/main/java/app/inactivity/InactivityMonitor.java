/*
 * Watches activity updates for a long still period and, after ten minutes of it, queues
 * ACTIVITY_END on its own channel. An ACTIVITY_START message registers the monitor in the engine
 * service's inactivityMonitors queue, starts that service and records the sender as parent.
 * onActivityData then forwards each non-empty update to the parent and times runs whose first
 * entry is STILL or TILTING. An ACTIVITY_END relay unregisters and stops the service, clears the
 * parent and passes the tag back to the sender.
 */
package app.inactivity;

import java.util.concurrent.ConcurrentLinkedQueue;

import app.activity2.ActivityServiceContext;
import app.activity2.ActivityType;
import app.activity2.LocationEngineActivityService;
import app.channel.MessageChannel;
import app.listeners.QueueUtil;
import app.model.ActivityData;
import app.model.ActivityDataArray;

public final class InactivityMonitor extends MessageChannel {

    public LocationEngineActivityService activitySource;

    /**
     * Wall-clock millis of the first STILL or TILTING update in the current run; 0 means no run is
     * in progress, and any other activity sets it back to 0.
     */
    public long stillSince;

    public void onActivityData(ActivityDataArray data) {
        // Nothing is forwarded or timed until ACTIVITY_START sets parent, and again after
        // ACTIVITY_END clears it.
        MessageChannel parentChannel = this.parent;
        if (parentChannel != null) {
            ActivityData current = null;
            if (data.activityDataSet != null && data.activityDataSet.size() > 0) {
                current = (ActivityData) data.activityDataSet.first();
            }
            if (current != null) {
                parentChannel.enqueue(this, "ACTIVITY_DATA_UPDATE", data);
                ActivityType currentActivity = current.detectedActivity;
                if (currentActivity == ActivityType.STILL || currentActivity == ActivityType.TILTING) {
                    long now = System.currentTimeMillis();
                    // Example: a run that started at 1,000,000 ms queues ACTIVITY_END on an update
                    // at 1,600,000 ms or later, since 10*60*1000 is 600,000 ms; an update at
                    // 1,599,999 ms does not.
                    long then = this.stillSince;
                    if (then == 0) { // the first still (or tilt) event
                        this.stillSince = now;
                    } else if (now - then >= 10 * 60 * 1000) {
                        // still (or tilting) for 10+ minutes
                        enqueue(this, "ACTIVITY_END", null);
                    }
                } else {
                    // a non-still (or tilt) event
                    this.stillSince = 0;
                }
            }
        }
    }

    @Override
    public final void onMessage(MessageChannel senderChannel, String tag, Object data) {
        if (tag == "ACTIVITY_START") {
            LocationEngineActivityService source = this.activitySource;
            if (source != null) {
                stillSince = 0;
                ConcurrentLinkedQueue queue = source.inactivityMonitors;
                if (queue != null) {
                    // Locking on the queue makes this update exclusive with the removal in
                    // onRelay.
                    synchronized (queue) {
                        QueueUtil.addIfAbsent(queue, this);
                    }
                }
                source.onStart(null);
                this.parent = senderChannel;
                this.tag = tag;
            }
        }
    }

    @Override
    public final void onRelay(MessageChannel senderChannel, String tag, Object data) {
        if (tag == "ACTIVITY_END") {
            LocationEngineActivityService source = this.activitySource;
            if (source != null) {
                ConcurrentLinkedQueue queue = source.inactivityMonitors;
                if (queue != null) {
                    synchronized (queue) {
                        QueueUtil.removeIfPresent(queue, this);
                    }
                }
                source.onStop(null);
                this.parent = null;
                this.tag = null;
                // Passes the same ACTIVITY_END tag on to the sender channel, with the sender as
                // source.
                senderChannel.enqueue(senderChannel, tag, null);
            }
        }
    }

    @Override
    public final void onRelease() {
        LocationEngineActivityService source = this.activitySource;
        if (source != null) {
            source.onStop(null);
            this.activitySource = null;
        }
    }

    public InactivityMonitor(ActivityServiceContext context) {
        super(context);
        this.activitySource = context.getEngineService();
    }
}
