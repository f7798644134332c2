/*
 * Supplies an AlarmRunner pool for each requested thread name, bound to the stored Android Context
 * and to an intent action built from that name. When no Context was given, it returns null.
 */
package app.location;

import android.content.Context;

import app.base.PoolProvider;
import app.base.ProviderSource;
import app.clientstore.engine.EngineContext;

public final class RunnerServiceFactory implements ProviderSource
{
    public final Context context;

    public RunnerServiceFactory(Context context)
    {
        this.context = context;
    }

    @Override
    public final PoolProvider findPool(EngineContext host, String threadName)
    {
        Context context;
        PoolProvider pool = null;

        if ((context = this.context)!=null) {

            // The thread name is placed in the middle of the action string, so each name gets its
            // own action.
            pool = new AlarmRunner(host, context,
                    "com.draradex.locationengine.apklib.concurrent.DefaultScheduledRunnerServiceFactory.intent.action." + threadName + "ScheduledRunnerService");
        }

        return pool;
    }
}
