/*
 * Creates a DefaultNetworkLocationRunner for any pool key, or returns null when built without a
 * Context.
 */
package app.location;

import android.content.Context;

import app.base.PoolProvider;
import app.base.ProviderSource;
import app.clientstore.engine.EngineContext;

public final class DefaultNetworkLocationRunnerFactory implements ProviderSource {
    public final Context context;

    public DefaultNetworkLocationRunnerFactory(Context context) {
        this.context = context;
    }

    @Override
    public final PoolProvider findPool(EngineContext engineContext, String poolKey) {
        Context context = this.context;
        if (context != null) {
            // actionName:
            // used to identify a network location request
            String actionName = "com.example.locationengine.apklib.concurrent.DefaultNetworkLocationRunnerServiceFactory.intent.action." + poolKey + "NetworkLocationRunnerService";

            // The pool key makes each runner's action distinct, giving it its own receiver,
            // PendingIntent and wake-lock tag. Each call registers a new receiver, which the
            // runner's close unregisters.
            return new DefaultNetworkLocationRunner(engineContext, context, actionName);
        }

        return null;
    }
}
