/*
 * Engine component that holds the activity tracker, recognition holder and engine service taken
 * from an ActivityServiceBuilder, and wires them up in its constructor.
 */
package app.activity2;

import activity.data.ActivityTracker;
import app.base.PoolRegistry;
import app.base.ProviderSource;
import app.clientstore.engine.EngineComponent;

public final class ActivityServiceContext extends EngineComponent {

	public final ActivityTracker dataService;
	public final ActivityRecognitionHolder activityRecognition;
	public final LocationEngineActivityService engineService;

	public ActivityServiceContext(ActivityServiceBuilder builder) {
		super(builder.getBaseContext());
		this.dataService = builder.getDataService();
		this.activityRecognition = builder.getActivityRecognition();
		this.engineService = builder.getEngineService();

		final PoolRegistry engine = builder.getBaseContext().getRunners();
		final ProviderSource config = builder.getConfig();
		// The config is registered before any part is attached, so it is already in place when the
		// parts receive this context.
		if (config != null) {
			engine.addFirstProvider(config);
		}

		// All three fields are assigned before these calls, because each part is handed this
		// context and may read them.
		dataService.attach(this);
		activityRecognition.setup(this);
		engineService.attach(this);
	}

	public final LocationEngineActivityService getEngineService() {
		return engineService;
	}

}
