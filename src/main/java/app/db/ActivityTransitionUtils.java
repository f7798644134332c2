/*
 * Checks whether Google Play services location features can be used, and turns activity transition
 * results into the app's own records. Each availability check first probes for a class by name,
 * then asks Play services for a SUCCESS status, then probes for the location class, so a missing
 * library yields false instead of a crash. toTransitionRecord converts every event through
 * toActivityTypeRecord and stamps the batch with the newest event's wall-clock time.
 */
package app.db;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import app.location3.ActivityTransitionEventData;
import app.location3.ActivityTransitionEventDataArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class ActivityTransitionUtils
{
	public static boolean isActivityRecognitionAvailable(Context context)
	{
		try
		{
			// Only ClassNotFoundException is caught, so a missing library gives false; any status
			// other than SUCCESS also falls through to false.
			Class.forName("com.google.android.gms.common.GoogleApiAvailability");

			if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
			{
				Class.forName("com.google.android.gms.location.ActivityRecognition");

				return true;
			}
		}
		catch(ClassNotFoundException ignored)
		{
		}

		return false;
	}

	public static boolean isLocationServicesAvailable(Context context)
	{
		try
		{
			Class.forName("com.google.android.gms.common.GoogleApiAvailability");

			if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
			{
				Class.forName("com.google.android.gms.location.LocationServices");

				return true;
			}
		}
		catch(ClassNotFoundException ignored)
		{
		}

		return false;
	}

	public static ActivityTransitionEventData toActivityTypeRecord(ActivityTransitionEvent activityTransitionEvent)
	{
		// Sets at most one activity flag and at most one of enter or exit; an activity or
		// transition type not listed leaves those flags false.
		ActivityTransitionEventData activityTypeRecord = new ActivityTransitionEventData();

		switch(activityTransitionEvent.getActivityType())
		{
		case DetectedActivity.IN_VEHICLE:
			activityTypeRecord.inVehicle = true;
			break;
		case DetectedActivity.ON_BICYCLE:
			activityTypeRecord.onBicycle = true;
			break;
		case DetectedActivity.ON_FOOT:
			activityTypeRecord.onFoot = true;
			break;
		case DetectedActivity.STILL:
			activityTypeRecord.still = true;
			break;
		case DetectedActivity.UNKNOWN:
			activityTypeRecord.unknown = true;
			break;
		case DetectedActivity.TILTING:
			activityTypeRecord.tilting = true;
			break;
		case DetectedActivity.WALKING:
			activityTypeRecord.walking = true;
			break;
		case DetectedActivity.RUNNING:
			activityTypeRecord.running = true;
			break;
		}

		switch(activityTransitionEvent.getTransitionType())
		{
		case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
			activityTypeRecord.enter = true;
			break;
		case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
			activityTypeRecord.exit = true;
			break;
		}

		return activityTypeRecord;
	}

	public static ActivityTransitionEventDataArray toTransitionRecord(ActivityTransitionResult activityTransitionResult)
	{
		if(activityTransitionResult != null)
		{
			List<ActivityTransitionEvent> transitionEvents = activityTransitionResult.getTransitionEvents();

			int size = transitionEvents != null ? transitionEvents.size() : 0;

			if(size > 0)
			{
				ArrayList<ActivityTransitionEventData> activityTypeList = new ArrayList();

				long latestTime = 0;
				// Both clocks are read once before the loop, so every event is converted against
				// the same reference point.
				long time = System.currentTimeMillis();
				long elapsedRealTimeNanos = SystemClock.elapsedRealtimeNanos();

				for(int i = 0; i < size; i++)
				{
					ActivityTransitionEvent activityTransitionEvent = transitionEvents.get(i);

					// Wall-clock time of the event
					long eventTimeMillis = time - TimeUnit.NANOSECONDS.toMillis(elapsedRealTimeNanos - activityTransitionEvent.getElapsedRealTimeNanos());

					// For example, with wall time 1,000,000 ms, elapsed time now at 50 s and an
					// event at 47 s, the event lies 3,000 ms back, at 997,000; the largest such
					// value becomes the batch timestamp.
					if(latestTime == 0 || latestTime < eventTimeMillis)
					{
						latestTime = eventTimeMillis;
					}

					activityTypeList.add(toActivityTypeRecord(transitionEvents.get(i)));
				}

				ActivityTransitionEventDataArray transitionRecord = new ActivityTransitionEventDataArray();
				transitionRecord.activityTransitionEventDataList = activityTypeList;
				transitionRecord.timestamp = latestTime;

				return transitionRecord;
			}
		}

		// A null result, a null event list or an empty one all give null rather than an empty
		// record.
		return null;
	}
}
