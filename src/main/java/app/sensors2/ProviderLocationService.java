/*
 * Base for the passive location service. Listeners register through add and remove: the first
 * registration calls onStart, and removing the last calls onStop, both of which are defined
 * outside this class. initialize sets up a location manager, location listener, handler and error
 * callback on the PassiveLocationDataService subclass, provided that subclass holds a Context.
 * release empties and drops the listener queue and clears those fields, after which add and remove
 * do nothing.
 */
package app.sensors2;

import android.content.Context;
import android.location.LocationManager;

import app.clientstore.engine.BaseListener;
import app.clientstore.engine.EngineContext;
import app.listeners.QueueUtil;
import app.sensors.PassiveLocationDataService;
import app.sensors.PassiveLocationHandler;
import app.sensors.PassiveLocationListener;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ProviderLocationService extends BaseListener {

    public ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();

    /**
     * Drops the listener; stops location updates once no listener remains.
     */
    public final void removeLocationListener(ProviderLocationListener listener) {
        if (this.listeners != null) {
            synchronized (this.listeners) {
                // Example: with A and B registered, removing A leaves B at the head and nothing
                // stops. Removing B leaves the head null, so onStop runs while the lock is held. A
                // false result from removeIfPresent triggers nothing.
                if (QueueUtil.removeIfPresent(this.listeners, listener) && this.listeners.peek() == null) {
                    this.onStop(null);
                }
            }
        }
    }

    /**
     * Registers the listener; starts location updates when it is the first one.
     */
    public final void addLocationListener(ProviderLocationListener listener) {
        if (this.listeners != null) {
            synchronized (this.listeners) {
                // The head test means that adding A to an empty queue calls onStart, while adding
                // B afterwards does not, because A stays at the head. A false result from
                // addIfAbsent starts nothing.
                if (QueueUtil.addIfAbsent(this.listeners, listener) && this.listeners.peek() == listener) {
                    this.onStart(null);
                }
            }
        }
    }

    @Override
    public final void release() {
        if (this.listeners != null) {
            this.listeners.clear();
            this.listeners = null;
        }
        // The cast assumes the concrete object is a PassiveLocationDataService, and any other
        // subclass throws after the queue is already cleared.
        final PassiveLocationDataService passiveLocationDataService = (PassiveLocationDataService) this;
        passiveLocationDataService.context = null;
        passiveLocationDataService.callback = null;
        if (passiveLocationDataService.handler != null) {
            // Pending callbacks and messages are removed before the handler reference is cleared.
            passiveLocationDataService.handler.removeCallbacksAndMessages(null);
            passiveLocationDataService.handler = null;
        }
        if (passiveLocationDataService.listener != null) {
            // The listener's reference to this service is cut before the listener itself is
            // dropped.
            passiveLocationDataService.listener.service = null;
            passiveLocationDataService.listener = null;
        }
        passiveLocationDataService.locationManager = null;
    }

    public final void initialize(EngineContext context) {
        final PassiveLocationDataService passiveLocationDataService = (PassiveLocationDataService) this;
        // Without a Context, none of these fields are set and the error callback stays as it was.
        if (passiveLocationDataService.context != null) {
            passiveLocationDataService.locationManager = (LocationManager) passiveLocationDataService.context.getSystemService(Context.LOCATION_SERVICE);
            passiveLocationDataService.listener = new PassiveLocationListener(passiveLocationDataService);
            passiveLocationDataService.handler = new PassiveLocationHandler(passiveLocationDataService);
            passiveLocationDataService.callback = context.getErrorDataService();
        }
    }
}
