/*
 * Takes a service out of the foreground after a short delay on its own handler thread, holding a
 * partial wake lock until then, and tears both down in release. The constructor starts the thread
 * and creates the lock; once release has cleared the fields, scheduleStopForeground does nothing.
 */
package app.db;

import android.app.Service;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

public final class ForegroundController
{
	public Service service;

	public String tag;

	public Handler handler;

	public PowerManager.WakeLock wakeLock;

	public HandlerThread thread;

	public final void release()
	{
		this.service = null;
		this.tag = null;

		if(this.wakeLock != null)
		{
			if(this.wakeLock.isHeld())
			{
				this.wakeLock.release();
			}

			this.wakeLock = null;
		}

		if(this.handler != null)
		{
			// Drops any pending delayed stop, so the service is not taken out of the foreground
			// after release.
			this.handler.removeCallbacksAndMessages(null);

			this.handler = null;
		}

		if(this.thread != null)
		{
			this.thread.quit();

			this.thread = null;
		}
	}

	public final void scheduleStopForeground()
	{
		PowerManager.WakeLock wakeLock = this.wakeLock;
		Handler handler = this.handler;
		Service service = this.service;

		if(wakeLock != null && handler != null && service != null)
		{
			long delay = 1000;

			// The 1000 ms delay is clamped to between 1 and 10 seconds, here staying 1000, and the
			// lock timeout adds one more second for 2000 ms, so the lock lapses even if the posted
			// stop never runs.
			long duration = Math.min(Math.max(1000L, delay), 10000L);
			long expiry = 1000 + duration;

			if(wakeLock.isHeld())
			{
				wakeLock.release();
			}

			// Keep the device awake until the delayed stop has run
			wakeLock.acquire(expiry);

			handler.postDelayed(() ->
			{
				try
				{
					service.stopForeground(true);
				}
				finally
				{
					wakeLock.release();
				}
			}, duration);
		}
	}

	public ForegroundController(Service service)
	{
		this.service  = service;
		this.tag      = "LocationEngineService";
		this.thread   = new HandlerThread(this.tag + "StopForegroundTimerHandlerThread");

		this.thread.start();

		this.handler  = new Handler(this.thread.getLooper());
		this.wakeLock = ((PowerManager) this.service.getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.tag + "StopForegroundTimerWakeLock");

		// Not reference counted, so a single release ends the hold however many times acquire ran.
		this.wakeLock.setReferenceCounted(false);
	}
}
