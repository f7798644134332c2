/*
 * Runnable that tears down an ActivityTracker's listener state in two passes, first over
 * updateListeners and then over pendingRounds, each under that queue's own monitor. It does
 * nothing when either host queue is null, and it never removes entries from pendingRounds itself.
 */
package activity.data;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.activity2.ActivityServiceStarter;
import app.activity2.LocationEngineActivityService;
import app.base.DurableThreadPool;
import app.base.TimedThreadPool;
import app.log.ErrorLogger;
import app.sensors2.WakeLockDataService;

/**
 * For every listener in updateListeners, calls host.removeUpdateListener. Each service in
 * pendingRounds is then unregistered, its sample count is reset, its timeout task is scheduled in
 * 5 seconds and its wake lock tag is released.
 */
public final class ActivityFlushTask implements Runnable 
{
	/**
	 * Source of both queues; the fields are read again on every run, so queues replaced on the
	 * tracker are picked up.
	 */
	public final ActivityTracker host;

	@Override
	public final void run() 
    {
        ConcurrentLinkedQueue<LocationEngineActivityService> updateListeners = host.updateListeners;
        
        ConcurrentLinkedQueue<LocationEngineActivityService> pendingRounds = host.pendingRounds;
        if(updateListeners != null && pendingRounds != null) 
        {
            LocationEngineActivityService listener;
            synchronized(updateListeners) 
            {
                // If removeUpdateListener edits this queue, the weakly consistent
                // ConcurrentLinkedQueue iterator does not throw.
                for (Iterator<LocationEngineActivityService> itr = updateListeners.iterator(); itr.hasNext(); ) 
                {
                	listener = itr.next();
                	host.removeUpdateListener(listener);
                }
            }
			synchronized(pendingRounds)
			{
				// The try sits inside the loop, so one failing service is logged and the remaining
				// services are still handled.
				for (Iterator<LocationEngineActivityService> itr = pendingRounds.iterator(); itr.hasNext(); ) 
				try 
				{
					listener = itr.next();
					listener.unregisterFromDataService();
					TimedThreadPool timeoutPool = listener.updateThreadPool;
					DurableThreadPool executor = listener.updateNowThreadPool;
					ActivityServiceStarter timeoutTask = listener.updateTask;
					WakeLockDataService wakeLock = listener.wakeLock;
					// A service missing any of these four fields is only unregistered.
					if (timeoutPool != null && executor != null && timeoutTask != null && wakeLock != null)
					{
						listener.sampleCount = 0;
						timeoutPool.executeWithTimeout(timeoutTask, 5000L);
						wakeLock.release("LocationEngineActivityService");
					}
				} catch (Exception exception)
				{
					exception.printStackTrace();
					ErrorLogger.logError("ActivityDataService", exception);
				}
			}
		}
    }
    
    public ActivityFlushTask(ActivityTracker host) {
        this.host = host;
    }
}
