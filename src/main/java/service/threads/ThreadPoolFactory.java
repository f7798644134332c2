/*
 * Supplies handler-backed pools for three named purposes, each running on a newly started
 * HandlerThread whose looper drives a HandlerRunner tied to the parent context. Any other purpose,
 * or a null context, yields null.
 */
package service.threads;

import android.content.Context;
import android.os.HandlerThread;

import app.location.HandlerRunner;
import app.base.PoolProvider;
import app.base.ProviderSource;
import app.clientstore.engine.EngineContext;

public final class ThreadPoolFactory implements ProviderSource
{
	public final Context context;

	@Override
	public final PoolProvider findPool(EngineContext parent, String purpose)
	{
		if(context != null)
		{
			if("DefaultGeomCacheServicePurgeThreadPool".equals(purpose))
			{
				// Every call starts a fresh thread, named with the current time in milliseconds so
				// repeated requests get distinct names.
				HandlerThread handlerThread = new HandlerThread("DefaultGeomCacheServicePurgeThreadPoolThread" + System.currentTimeMillis());

				handlerThread.start();

				// The thread is started before its looper is read, since getLooper on an unstarted
				// HandlerThread returns null.
				return new HandlerRunner(parent, handlerThread.getLooper(), purpose);
			}

			if("DefaultRouteCacheServicePurgeThreadPool".equals(purpose))
			{
				HandlerThread handlerThread = new HandlerThread("DefaultRouteCacheServicePurgeThreadPoolThread" + System.currentTimeMillis());

				handlerThread.start();

				return new HandlerRunner(parent, handlerThread.getLooper(), purpose);
			}

			if("trackerUpdateThreadPool".equals(purpose))
			{
				HandlerThread handlerThread = new HandlerThread("trackerUpdateThreadPoolThread" + System.currentTimeMillis());

				handlerThread.start();

				return new HandlerRunner(parent, handlerThread.getLooper(), purpose);
			}
		}

		return null;
	}

	public ThreadPoolFactory(Context context)
	{
		this.context = context;
	}
}
