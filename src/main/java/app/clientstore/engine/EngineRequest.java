/*
 * Ties one ListenerChannel session to an EngineComponent. startSession builds the session through
 * the subclass's createSession and starts it, and cancelSession releases it. close clears the
 * component before cancelling, so the request cannot be restarted.
 */
package app.clientstore.engine;

import app.channel.ListenerChannel;

public abstract class EngineRequest implements ResourceHolder {

    public ListenerChannel session;
    public EngineComponent component;

    public abstract ListenerChannel createSession(EngineComponent component);

    public void onCleared() {
    }

    /**
     * Synchronized with cancelSession, so the two never interleave. The session is stored only
     * after onStart returns, and a null from createSession leaves the field unchanged.
     */
    public final synchronized void startSession() {
        EngineComponent component = this.component;

        if (component != null) {
            ListenerChannel session = createSession(component);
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
        // The component is cleared first, so a startSession running after this finds null and opens
        // no new session.
        this.component = null;
        cancelSession();
        onCleared();
    }

    public EngineRequest(EngineComponent component) {
        this.component = component;
    }
}
