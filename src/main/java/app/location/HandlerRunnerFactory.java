/*
 * Creates a HandlerRunner on the calling thread's Looper for any pool key, or null without a
 * Context. Looper.myLooper() is null on a thread that has no looper.
 */
package app.location;

import android.content.Context;
import android.os.Looper;

import app.base.PoolProvider;
import app.base.ProviderSource;
import app.clientstore.engine.EngineContext;

public final class HandlerRunnerFactory implements ProviderSource {

    public final Context context;

    public HandlerRunnerFactory(Context context) {
        this.context = context;
    }

    @Override
    public final PoolProvider findPool(EngineContext engineContext, String poolKey) {
        if (context != null) {
            Looper looper = Looper.myLooper();
            return  new HandlerRunner(engineContext, looper, poolKey);
        }

        return null;
    }
}
