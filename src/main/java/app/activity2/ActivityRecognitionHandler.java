/*
 * Loads the activity-recognition model on event 0, at most once per successful parse. Each event 0
 * first clears the holder's recent log posteriors. Then, if holder.model is still null, it opens a
 * bundled resource chosen by holder.usesGyro, reads it as JSON and stores TimelineParser's result
 * in holder.model. Failures are printed and logged, not thrown. After onDetach drops the holder,
 * every event returns at once.
 */
package app.activity2;

import android.util.JsonReader;

import java.io.InputStreamReader;
import java.util.ArrayList;

import app.base.QueuedDispatcher;
import app.clientstore.engine.EngineContext;
import app.log.ErrorLogger;
import app.parser.TimelineParser;
import app.stream.BinaryInputStream;

public final class ActivityRecognitionHandler extends QueuedDispatcher {

	public ActivityRecognitionHolder holder;

	public ActivityRecognitionHandler(ActivityRecognitionHolder holder, EngineContext context) {
		super(context, "ActivityRecognitionHandler");
		this.holder = holder;
	}

	@Override
	public final void handle(int event, Object payload) {
		final ActivityRecognitionHolder holder = this.holder;
		// This is null for any event other than 0 and after the holder is detached, so those cases
		// do no work.
		final ArrayList recentLogPosteriors = holder != null && event == 0 ? holder.recentLogPosteriors : null;
		if (recentLogPosteriors == null) {
			return;
		}
		// The recent log posteriors are cleared on every event 0, even when the model is already
		// loaded.
		recentLogPosteriors.clear();
		if (holder.model != null) {
			return;
		}
		JsonReader reader = null;
		BinaryInputStream binaryInput = null;
		try {
			try {
				// The model file depends on holder.usesGyro, which is set in
				// ActivityRecognitionHolder.setup.
				String activityRecognitionPath = holder.usesGyro ? "/models/arm.bin" : "/models/armao.bin";
				binaryInput = new BinaryInputStream(ActivityRecognitionHolder.class.getResourceAsStream(activityRecognitionPath));
				reader = new JsonReader(new InputStreamReader(binaryInput));
				holder.model = TimelineParser.parseTimeline(reader);
			} finally {
				if (reader != null) {
					reader.close();
				}
				if (binaryInput != null) {
					binaryInput.close();
				}
			}
		} catch (Exception e) {
			// holder.model is assigned only after parsing succeeds, so after a failure it stays
			// null and the next event 0 tries the load again.
			e.printStackTrace();
			ErrorLogger.logError("ActivityRecognition", e);
		}
	}

	@Override
	public final void onDetach() {
		holder = null;
	}

}
