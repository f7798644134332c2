/*
 * Fans each ErrorData out to every registered listener's onError. A listener that throws, or is
 * not an EngineListener, is logged and skipped. start and stop do nothing. release empties and
 * drops the queue, after which dispatch returns at once.
 */
package app.sensors2;

import app.clientstore.engine.BaseListener;
import app.clientstore.engine.EngineListener;
import app.location3.ErrorData;
import app.log.ErrorLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ErrorDataService extends BaseListener {

    public ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();

    public final void dispatch(ErrorData error) {
        if (this.listeners != null) {
            // The fan-out holds the queue's monitor, so it waits for other code synchronized on
            // this queue.
            synchronized (this.listeners) {
                for (final Object listener : this.listeners) {
                    try {
                        ((EngineListener) listener).onError(error);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ErrorLogger.logError("ErrorDataService", exception);
                    }
                }
            }
        }
    }

    /**
     * Nothing is started or stopped here, because errors arrive only through dispatch.
     */
    @Override
    public final void start(Map properties) {
    }

    @Override
    public final void stop(Map properties) {
    }

    @Override
    public final void release() {
        if (this.listeners != null) {
            this.listeners.clear();
            this.listeners = null;
        }
    }
}
