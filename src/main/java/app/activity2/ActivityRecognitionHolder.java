package app.activity2;

import java.util.ArrayList;

import app.model.SampleSeries;
import app.sensors2.BaseSensorDataService;

/**
 * Shared activity-recognition state. model holds the parsed model and is set only by the handler.
 */
public final class ActivityRecognitionHolder {

	public final ArrayList recentLogPosteriors = new ArrayList();

	public boolean usesGyro;
	public SampleSeries model;
	public ActivityRecognitionHandler handler;

	public final void setup(ActivityServiceContext context) {
		final BaseSensorDataService sensorDataService = context.engine.sensorDataService;
		// True only when both sensor features are enabled. It decides which model file the handler
		// loads.
		usesGyro = sensorDataService.isAccelerometerEnabled() && sensorDataService.isGyroscopeEnabled();
		handler = new ActivityRecognitionHandler(this, context);
	}

}
