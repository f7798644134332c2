package app.location.detection;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.channel.MessageChannel;
import app.clientstore.engine.EngineComponent;
import app.listeners.QueueUtil;
import app.sensors2.SignificantMotionDataService;
import app.sensors2.SignificantMotionListener;
import app.sensors2.TimeoutListener;

/**
 * Handles two significant-motion modes for one parent channel. CHECK_SIGNIFICANT_MOTION registers
 * for motion and timeout callbacks through the source's add methods.
 * CHECK_SIGNIFICANT_MOTION_WAKEUP joins the source's wake-up queue and starts the source when this
 * detector is at the head. Motion results go to the stored parent under the stored tag. A timeout
 * is posted back to this detector's own channel, and onRelay's matching branch unregisters and
 * forwards it.
 */
public final class SignificantMotionDetector extends MessageChannel implements SignificantMotionListener, TimeoutListener {

    public SignificantMotionDataService significantMotionSource;

    public SignificantMotionDetector(EngineComponent component) {

        super(component);
        this.significantMotionSource = component.getSignificantMotionDataService();
    }

    @Override
    public final void onMessage(MessageChannel channel, String tag, Object data) {

        if (tag == "CHECK_SIGNIFICANT_MOTION") {
            SignificantMotionDataService significantMotionSource = this.significantMotionSource;
            if (significantMotionSource != null && (Boolean) data) {
                significantMotionSource.addListener(this);
                significantMotionSource.addTimeoutListener(this);
                this.parent = channel;
                this.tag = tag;
            }
        } else if (tag == "CHECK_SIGNIFICANT_MOTION_WAKEUP") {
            SignificantMotionDataService significantMotionSource = this.significantMotionSource;
            if (significantMotionSource != null && (Boolean) data) {
                ConcurrentLinkedQueue<MessageChannel> listeners = significantMotionSource.wakeUpListeners;
                if (listeners != null) {
                    synchronized (listeners) {
                        // The first wake-up listener to register starts the source.
                        if (QueueUtil.addIfAbsent(listeners, this) && listeners.peek() == this) {
                            HashMap<String, String> params = new HashMap<>(1);
                            params.put("type", "significantMotionWakeUp");
                            // The start parameters carry type significantMotionWakeUp.
                            significantMotionSource.start(params);
                        }
                    }
                }
                // Only one parent and tag are kept, so enabling the second mode sends all results
                // to the newer request while both registrations stay.
                this.parent = channel;
                this.tag = tag;
            }
        }
    }

    @Override
    public final void onSignificantMotion(boolean detected) {

        MessageChannel listener = this.parent;
        String tag = this.tag;
        if (listener != null) {
            // The boolean is boxed and passed on as the message data.
            listener.enqueue(this, tag, detected);
        }
    }

    @Override
    public final void onTimeout() {

        // Rather than acting inside the callback, posts the timeout to this detector's own
        // channel. onRelay has the branch for this tag.
        enqueue(this, "SIGNIFICANT_MOTION_TIMEOUT", null);
    }

    @Override
    public final void onRelay(MessageChannel channel, String key, Object data) {

        if (key == "CHECK_SIGNIFICANT_MOTION") {
            SignificantMotionDataService significantMotionSource = this.significantMotionSource;
            if (significantMotionSource != null && !(Boolean) data) {
                significantMotionSource.removeListener(this);
                significantMotionSource.removeTimeoutListener(this);
                this.parent = null;
                this.tag = null;
            }
        } else if (key == "CHECK_SIGNIFICANT_MOTION_WAKEUP") {
            SignificantMotionDataService significantMotionSource = this.significantMotionSource;
            // Turning off wake-up mode leaves only the wake-up queue; ordinary registrations are
            // untouched.
            if (significantMotionSource != null && !(Boolean) data) {
                significantMotionSource.removeWakeUpListener(this);
                this.parent = null;
                this.tag = null;
            }
        } else if (key == "SIGNIFICANT_MOTION_TIMEOUT") {
            SignificantMotionDataService significantMotionSource = this.significantMotionSource;
            if (significantMotionSource != null) {
                significantMotionSource.removeListener(this);
                significantMotionSource.removeTimeoutListener(this);
                this.parent = null;
                this.tag = null;
                channel.enqueue(channel, key, null);
            }
        }
    }

    @Override
    public final void onRelease() {

        // Release removes every registration, including wake-up, regardless of which mode was
        // active.
        SignificantMotionDataService significantMotionSource = this.significantMotionSource;
        if (significantMotionSource != null) {
            significantMotionSource.removeListener(this);
            significantMotionSource.removeWakeUpListener(this);
            significantMotionSource.removeTimeoutListener(this);
            this.significantMotionSource = null;
        }
    }
}
