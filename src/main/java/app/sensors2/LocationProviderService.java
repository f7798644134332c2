/*
 * Base for the ground truth location service, whose own state is only a pending queue. initialize
 * builds a location manager, location listener and handler on the GroundTruthLocationService
 * subclass, and only when that subclass already holds a Context. It also takes the error listener
 * from the engine context. release undoes all of this: it empties the queue, cancels queued
 * handler work and cuts the listener's back reference. Both methods cast this to
 * GroundTruthLocationService, so any other subclass fails with ClassCastException.
 */
package app.sensors2;

import android.content.Context;
import android.location.LocationManager;

import app.clientstore.engine.BaseListener;
import app.clientstore.engine.EngineContext;
import app.sensors.GroundTruthHandler;
import app.sensors.GroundTruthLocationListener;
import app.sensors.GroundTruthLocationService;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class LocationProviderService extends BaseListener {

    public ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();

    @Override
    public final void release() {
        if (this.pendingQueue != null) {
            this.pendingQueue.clear();
            this.pendingQueue = null;
        }
        final GroundTruthLocationService groundTruthLocationService = (GroundTruthLocationService) this;
        groundTruthLocationService.context = null;
        groundTruthLocationService.errorListener = null;
        if (groundTruthLocationService.handler != null) {
            // Pending callbacks and messages are removed before the handler reference is dropped.
            groundTruthLocationService.handler.removeCallbacksAndMessages(null);
            groundTruthLocationService.handler = null;
        }
        if (groundTruthLocationService.locationListener != null) {
            // The listener keeps no reference to this service once it is released.
            groundTruthLocationService.locationListener.service = null;
            groundTruthLocationService.locationListener = null;
        }
        groundTruthLocationService.locationManager = null;
    }

    public final void initialize(EngineContext context) {
        final GroundTruthLocationService groundTruthLocationService = (GroundTruthLocationService) this;
        // With a null Context, initialize leaves every field unchanged.
        if (groundTruthLocationService.context != null) {
            groundTruthLocationService.locationManager = (LocationManager) groundTruthLocationService.context.getSystemService(Context.LOCATION_SERVICE);
            groundTruthLocationService.locationListener = new GroundTruthLocationListener(groundTruthLocationService);
            groundTruthLocationService.handler = new GroundTruthHandler(groundTruthLocationService);
            groundTruthLocationService.errorListener = context.getErrorDataService();
        }
    }
}
