package app.clientstore.engine;

import app.channel.ListenerChannel;

/**
 * Holds a component and, while started, the session channel created for it. Start and cancel are
 * synchronized so they do not interleave.
 */
public abstract class EngineRequest implements Listener {

    public ListenerChannel session;
    public EngineComponent request;

    public abstract ListenerChannel createSession(EngineComponent request);

    public void onCleared() {
    }

    public final synchronized void startSession() {
        EngineComponent request = this.request;

        if (request != null) {
            ListenerChannel session = createSession(request);
            // When createSession returns null, nothing is started and session stays as it was.
            if (session != null) {
                session.onStart();

                this.session = session;
            }
        }
    }

    public final synchronized void cancelSession() {
        if (session != null) {
            session.onRelease();
            this.session = null;
        }

    }

    @Override
    public final void close() {
        // The request is cleared first, so a startSession running after this finds null and opens
        // no new session.
        this.request = null;
        cancelSession();
        onCleared();
    }

    public EngineRequest(EngineComponent request) {
        this.request = request;
    }
}
