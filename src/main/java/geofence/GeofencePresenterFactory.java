/*
 * Engine request that opens a GeofenceController session for a geofence context.
 */
package geofence;

import app.channel.ListenerChannel;
import geofence3.GeofenceController;
import app.clientstore.engine.EngineComponent;
import app.clientstore.engine.EngineRequest;
import org.jetbrains.annotations.NotNull;

public final class GeofencePresenterFactory
        extends EngineRequest {
    @Override
    @NotNull
    public final ListenerChannel createSession(
            @NotNull EngineComponent context) {

        // The cast throws a ClassCastException if the component passed in is not a
        // GeofenceContext.
        return new GeofenceController((GeofenceContext) context);
    }

    public GeofencePresenterFactory(@NotNull GeofenceContext context) {
        super(context);
    }
}
