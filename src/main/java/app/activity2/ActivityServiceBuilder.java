/*
 * Gathers the parts of an ActivityServiceContext through chained with* setters. build() then hands
 * the builder itself to the context constructor, which reads each part back through the getters.
 * The base engine, tracker, recognition holder and engine service are required: their getters
 * throw NullPointerException carrying the field name when unset, so a missing part fails inside
 * build(). The config is optional, and its getter may return null.
 */
package app.activity2;

import activity.data.ActivityTracker;
import app.activity.ThreadHandlerFactory;
import app.base.ProviderSource;
import app.clientstore.engine.LocationEngine;

public final class ActivityServiceBuilder {

	public final LocationEngine baseContext;
	public LocationEngineActivityService locationEngineActivityService;
	public ActivityTracker activityDataService;
	public ActivityRecognitionHolder activityRecognition;
	public ProviderSource config;

	public ActivityServiceBuilder(LocationEngine baseContext) {
		super();
		this.baseContext = baseContext;
	}

	/**
	 * Each call makes a fresh context, and that constructor attaches the tracker, holder and
	 * service to it again.
	 */
	public final ActivityServiceContext build() {
		return new ActivityServiceContext(this);
	}

	// getters

	public final ActivityTracker getDataService() {
		final ActivityTracker activityDataService = this.activityDataService;
		if (activityDataService == null) {
			throw new NullPointerException("activityDataService");
		}
		return activityDataService;
	}

	public final ActivityRecognitionHolder getActivityRecognition() {
		final ActivityRecognitionHolder activityRecognition = this.activityRecognition;
		if (activityRecognition == null) {
			throw new NullPointerException("activityRecognition");
		}
		return activityRecognition;
	}

	public final LocationEngine getBaseContext() {
		final LocationEngine baseContext = this.baseContext;
		if (baseContext == null) {
			throw new NullPointerException("baseContext");
		}
		return baseContext;
	}

	public final LocationEngineActivityService getEngineService() {
		final LocationEngineActivityService locationEngineActivityService = this.locationEngineActivityService;
		if (locationEngineActivityService == null) {
			throw new NullPointerException("locationEngineActivityService");
		}
		return locationEngineActivityService;
	}

	/**
	 * Unlike the other getters, this returns null when withConfig was never called, and the
	 * context then skips provider registration.
	 */
	public final ProviderSource getConfig() {
		return config;
	}

	// builders

	public final ActivityServiceBuilder withDataService(ActivityTracker activityDataService) {
		this.activityDataService = activityDataService;
		return this;
	}

	public final ActivityServiceBuilder withActivityRecognition(ActivityRecognitionHolder activityRecognition) {
		this.activityRecognition = activityRecognition;
		return this;
	}

	public final ActivityServiceBuilder withEngineService(LocationEngineActivityService locationEngineActivityService) {
		this.locationEngineActivityService = locationEngineActivityService;
		return this;
	}

	/**
	 * The ThreadHandlerFactory is stored as a ProviderSource, the type that getConfig returns.
	 */
	public final ActivityServiceBuilder withConfig(ThreadHandlerFactory config) {
		this.config = config;
		return this;
	}

}
