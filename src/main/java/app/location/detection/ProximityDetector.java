package app.location.detection;

import java.util.concurrent.ConcurrentLinkedQueue;

import app.channel.MessageChannel;
import app.clientstore.engine.EngineComponent;
import app.listeners.QueueUtil;
import app.sensors2.BaseProximityDataService;

/**
 * Turns proximity monitoring on and off for a parent channel. CHECK_PROXIMITY_CHANGE with true
 * adds this detector to the source's listener queue while holding its lock. It resets and starts
 * the source when the add succeeds and the detector is at the head of the queue. The same tag
 * relayed with false removes it, and onRelease removes it for good.
 */
public final class ProximityDetector extends MessageChannel {

    public BaseProximityDataService proximitySource;

    public ProximityDetector(EngineComponent component) {

        super(component);
        this.proximitySource = component.getProximityDataService();
    }

    @Override
    public final void onMessage(MessageChannel channel, String tag, Object data) {

        if (tag == "CHECK_PROXIMITY_CHANGE") {
            BaseProximityDataService proximitySource = this.proximitySource;
            // The data must be a non-null Boolean; false does nothing here.
            if (proximitySource != null && (Boolean) data) {
                ConcurrentLinkedQueue<MessageChannel> listeners = proximitySource.listeners;
                if (listeners != null) {
                    synchronized (listeners) {
                        // The first listener to register starts the source.
                        if (QueueUtil.addIfAbsent(listeners, this) && listeners.peek() == this) {
                            // Clearing lastValue before onStart means the source starts without a
                            // value left from an earlier run.
                            proximitySource.lastValue = null;
                            proximitySource.onStart(null);
                        }
                    }
                }
                // Parent and tag are stored even if the queue is null or the add did not start the
                // source.
                this.parent = channel;
                this.tag = tag;
            }
        }
    }

    @Override
    public final void onRelay(MessageChannel channel, String tag, Object data) {

        if (tag == "CHECK_PROXIMITY_CHANGE") {
            BaseProximityDataService proximitySource = this.proximitySource;
            if (proximitySource != null && !(Boolean) data) {
                proximitySource.removeListener(this);
                this.parent = null;
                this.tag = null;
            }
        }
    }

    @Override
    public final void onRelease() {

        BaseProximityDataService proximitySource = this.proximitySource;
        if (proximitySource != null) {
            proximitySource.removeListener(this);
            this.proximitySource = null;
        }
    }
}
