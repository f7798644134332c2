/*
 * Task that begins the next classification round for a LocationEngineActivityService. It takes the
 * service's wake lock again and posts event 0, the event the service's onMessage acts on.
 */
package app.activity2;

import app.sensors2.WakeLockDataService;

public final class ActivityServiceStarter implements Runnable {

	public final LocationEngineActivityService service;

	public ActivityServiceStarter(LocationEngineActivityService service) {
		super();
		this.service = service;
	}

	@Override
	public final void run() {
		final WakeLockDataService wakeLockDataService = service.wakeLock;
		// Does nothing once the service has dropped its wake lock.
		if (wakeLockDataService != null) {
			wakeLockDataService.acquire("LocationEngineActivityService");
			service.post(0, null);
		}
	}

}
