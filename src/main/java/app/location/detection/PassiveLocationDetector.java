package app.location.detection;

import app.channel.MessageChannel;
import app.clientstore.engine.EngineComponent;
import app.location3.LocationData;
import app.sensors2.ProviderLocationListener;
import app.sensors2.ProviderLocationService;

/**
 * Relays every reading from the passive location source to the channel that turned it on, without
 * filtering. PASSIVE_LOCATION_DETECTION sent with true registers this detector and stores the
 * sender and tag. The same tag relayed with false unregisters and clears them, and onRelease
 * unregisters for good.
 */
public final class PassiveLocationDetector extends MessageChannel implements ProviderLocationListener {

    public ProviderLocationService passiveSource;

    public PassiveLocationDetector(EngineComponent component) {

        super(component);
        this.passiveSource = component.getPassiveLocationDataService();
    }

    @Override
    public final void onLocation(LocationData location) {

        MessageChannel parent = this.parent;
        String tag = this.tag;
        // Readings that arrive while no parent is set are discarded.
        if (parent != null) {
            parent.enqueue(this, tag, location);
        }
    }

    @Override
    public final void onMessage(MessageChannel channel, String key, Object data) {

        if (key == "PASSIVE_LOCATION_DETECTION") {
            ProviderLocationService passiveSource = this.passiveSource;
            // The data must be a non-null Boolean, because unboxing null throws
            // NullPointerException. A false value in onMessage does nothing.
            if (passiveSource != null && (Boolean) data) {
                passiveSource.addLocationListener(this);
                this.parent = channel;
                this.tag = key;
            }
        }
    }

    @Override
    public final void onRelay(MessageChannel channel, String key, Object data) {

        if (key == "PASSIVE_LOCATION_DETECTION") {
            ProviderLocationService passiveSource = this.passiveSource;
            // A true value relayed here leaves the registration in place.
            if (passiveSource != null && !(Boolean) data) {
                passiveSource.removeLocationListener(this);
                this.parent = null;
                this.tag = null;
            }
        }
    }

    @Override
    public final void onRelease() {

        ProviderLocationService passiveSource = this.passiveSource;
        if (passiveSource != null) {
            passiveSource.removeLocationListener(this);
            this.passiveSource = null;
        }
    }
}
