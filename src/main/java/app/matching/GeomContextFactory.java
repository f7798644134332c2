/*
 * Creates a fresh TrackerStateMachine for each session; createSession assumes the engine component
 * it gets is a GeomContext and throws ClassCastException otherwise.
 */
package app.matching;

import app.channel.ListenerChannel;
import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.EngineRequest;
import app.tracker.TrackerStateMachine;

public final class GeomContextFactory extends EngineRequest {
    @Override
    public final ListenerChannel createSession(EngineComponent clientTransport) {
        GeomContext context = (GeomContext) clientTransport;
        return new TrackerStateMachine(context);
    }

    public GeomContextFactory(GeomContext context) {
        super(context);
    }
}
