/*
 * Returns a HandlerRunner on a newly started HandlerThread for either of two pool keys. Any other
 * key, or a null Context, gets null. Each call starts a separate thread named with the current
 * time in milliseconds.
 */
package app.activity;

import android.content.Context;
import android.os.HandlerThread;

import app.base.PoolProvider;
import app.base.ProviderSource;
import app.clientstore.engine.EngineContext;
import app.location.HandlerRunner;

public final class ThreadHandlerFactory implements ProviderSource {

    public final Context context;

    public ThreadHandlerFactory(Context context) {
        this.context = context;
    }

    @Override
    public final PoolProvider findPool(EngineContext engineContext, String poolKey) {
        if (context == null)
            return null;

        if ("ActivityRecognitionHandler".equals(poolKey)) {
            HandlerThread thread = new HandlerThread("activityRecognitionHandlerThread" + System.currentTimeMillis());
            // The thread must be started before getLooper, which waits for the running thread's
            // looper.
            thread.start();
            return new HandlerRunner(engineContext, thread.getLooper(), poolKey);
        }

        if ("activityDataUpdateNowThreadPool".equals(poolKey)) {
            HandlerThread thread = new HandlerThread("activityDataUpdateNowThreadPoolThread" + System.currentTimeMillis());
            thread.start();
            return new HandlerRunner(engineContext, thread.getLooper(), poolKey);
        }

        return null;
    }
}
