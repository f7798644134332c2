/*
 * Builds a feature vector from the accelerometer window (8 values) or from accelerometer plus
 * gyroscope (18 values), runs it through every tree of recognition.model, and turns the mean tree
 * distribution into log posteriors that are averaged with earlier windows held in the shared
 * recentLogPosteriors list. The normalised result becomes one ActivityData per ActivityType inside
 * an ActivityDataArray that also carries the three input buffers. The caller must set the buffer
 * fields before the task runs; run clears them when it re-queues itself, and close cuts it off
 * from owner so it is dropped.
 */
package activity.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.activity2.ActivityRecognitionHolder;
import app.activity2.ActivityType;
import app.activity2.LocationEngineActivityService;
import app.base.DurableThreadPool;
import app.clientstore.engine.ResourceHolder;
import app.listeners.TrackStatistics;
import app.location3.SensorDataBuffer;
import app.log.ErrorLogger;
import app.model.ActivityData;
import app.model.ActivityDataArray;
import app.model.FeatureVector;
import app.model.SampleList;
import app.model.SampleSeries;
import app.parser.TreeEvaluator;

/**
 * Pooled task that classifies one window of sensor buffers with a tree ensemble. It smooths the
 * result over the last three windows, delivers it to the updateListeners and then returns
 * itself to idleTasks.
 */
public final class ActivityRecognizer implements Runnable, ResourceHolder {

	/**
	 * Windows for one run: accelSamples is always required, gyroSamples only when
	 * recognition.usesGyro is set, and gravitySamples is not used for features but passed on to
	 * listeners.
	 */
	public SensorDataBuffer accelSamples;
	public SensorDataBuffer gravitySamples;
	public SensorDataBuffer gyroSamples;
	/**
	 * Tracker supplying model, executor, listeners and idle pool; run reads it twice, at the start
	 * and before re-queueing, so a close between the two stops the re-queue.
	 */
	public ActivityTracker owner;


    @Override
	public final void run()
	{
    	// Stays null when the guard below fails, and then no listener is called.
    	double[] activityProbs = null;
		ActivityTracker ds = owner;
		ActivityRecognitionHolder recognition = ds != null ? ds.recognition : null;
		
		SensorDataBuffer accS = accelSamples;
		
		if (ds != null && recognition != null && accS != null)
		{
			SensorDataBuffer gyroS = gyroSamples;
			SensorDataBuffer grS = gravitySamples;
			
	        SampleSeries rfClass = recognition.model;
	        ArrayList<double[]> logs = recognition.recentLogPosteriors;

			// Needs at least 3 samples in accelSamples, and in gyroSamples as well when
			// recognition.usesGyro is set. Otherwise nothing is delivered, but the task is still
			// pooled again.
			if (rfClass != null && logs != null && accS.count >= 3 && (!recognition.usesGyro || (gyroS != null && gyroS.count >= 3))) 
			{
				// Sized 4 because result[0..3] is copied in; the window check below makes four the
				// only class count that works.
				activityProbs = new double[4];
                double[] features = null;
                
                // The arrays are passed by position to TreeEvaluator.evaluate, so changing the
                // order changes what each tree reads; the gyro vector starts with the same 8
                // accelerometer values in the same order and adds 10 from gyroS.
                if (!recognition.usesGyro)
                {
                	double LOG_ANGULAR_SPREAD_mn = 0; 
                	double RADIUS_STD_DEV_mn = 0; 
                	double MIN_RADIUS_mn = 0; 
                	double MEAN_RADIUS_mn = 0; 
                	double MAX_RADIUS_mn = 0;
                	double WEIGHTED_CENTROID_NORM_mn = 0;
                	double LOG_RADIAL_DISPERSION_mn= 0; 
                	double LOG_ANGULAR_TURN_mn = 0; 
                    
                    LOG_ANGULAR_SPREAD_mn = TrackStatistics.logAngularSpread(accS);
	                RADIUS_STD_DEV_mn = TrackStatistics.radiusStdDev(accS);
	                MIN_RADIUS_mn = TrackStatistics.minRadius(accS);
	                if (accS.count > 0)
	                {
	                	// The mean radius is the plain average of the per-sample radii, e.g. radii
	                	// 1, 2 and 3 give 2.
	                	double[] radii = TrackStatistics.radii(accS);
		                for (int t = 0; t < radii.length; t++) 
		                {
		                	MEAN_RADIUS_mn += radii[t];
						}
	                	MEAN_RADIUS_mn /= radii.length;
	                }
	                MAX_RADIUS_mn = TrackStatistics.maxRadius(accS);

	                WEIGHTED_CENTROID_NORM_mn = TrackStatistics.weightedCentroidNorm(accS);
	                LOG_RADIAL_DISPERSION_mn = TrackStatistics.logRadialDispersion(accS);
	                LOG_ANGULAR_TURN_mn = TrackStatistics.logAngularTurn(accS);
                
	                features = new double[] 
				    { 
				    		LOG_ANGULAR_SPREAD_mn, RADIUS_STD_DEV_mn, MIN_RADIUS_mn, MEAN_RADIUS_mn, MAX_RADIUS_mn, WEIGHTED_CENTROID_NORM_mn, LOG_RADIAL_DISPERSION_mn, LOG_ANGULAR_TURN_mn
				    };
                } else
                {
					double LOG_ANGULAR_SPREAD_cs = 0; 
                	double RADIUS_STD_DEV_cs= 0; 
                	double MIN_RADIUS_cs = 0; 
                	double MEAN_RADIUS_cs = 0; 
                	double MAX_RADIUS_cs = 0; 
                	double WEIGHTED_CENTROID_NORM_cs = 0; 
                	double LOG_RADIAL_DISPERSION_cs = 0; 
                	double LOG_ANGULAR_TURN_cs = 0; 
                	
                	double LOG_ANGULAR_SPREAD_gy = 0;
                	double CENTROID_X_gy = 0, CENTROID_Y_gy = 0, CENTROID_Z_gy = 0; 
                	double RADIUS_STD_DEV_gy = 0; 
                	double MIN_RADIUS_gy = 0; 
                	double MEAN_RADIUS_gy = 0; 
                	double MAX_RADIUS_gy = 0; 
                	double LOG_RADIAL_DISPERSION_gy = 0;
                	double LOG_ANGULAR_TURN_gy = 0;

                    LOG_ANGULAR_SPREAD_cs = TrackStatistics.logAngularSpread(accS);
	                RADIUS_STD_DEV_cs = TrackStatistics.radiusStdDev(accS);
	                MIN_RADIUS_cs = TrackStatistics.minRadius(accS);
	                if (accS.count > 0)
	                {
	                	double[] radii = TrackStatistics.radii(accS);
		                for (int t = 0; t < radii.length; t++) 
		                {
		                	MEAN_RADIUS_cs += radii[t];
						}
	                	MEAN_RADIUS_cs /= radii.length;
	                }
	                MAX_RADIUS_cs = TrackStatistics.maxRadius(accS);
	                WEIGHTED_CENTROID_NORM_cs = TrackStatistics.weightedCentroidNorm(accS);
	                LOG_RADIAL_DISPERSION_cs = TrackStatistics.logRadialDispersion(accS);
	                LOG_ANGULAR_TURN_cs = TrackStatistics.logAngularTurn(accS);
                    
	                LOG_ANGULAR_SPREAD_gy = TrackStatistics.logAngularSpread(gyroS);
	                // Elements 0, 1 and 2 of the centroid become separate features; the gyroscope
	                // set has no weighted centroid norm.
	                double[] center = TrackStatistics.centroid(gyroS);
	                CENTROID_X_gy = center[0];
	                CENTROID_Y_gy = center[1];
	                CENTROID_Z_gy = center[2];
	                RADIUS_STD_DEV_gy = TrackStatistics.radiusStdDev(gyroS);
	                MIN_RADIUS_gy = TrackStatistics.minRadius(gyroS);
	                if (gyroS != null && gyroS.count > 0)
	                {
	                	double[] radii = TrackStatistics.radii(gyroS);
		                for (int t = 0; t < radii.length; t++) 
		                {
		                	MEAN_RADIUS_gy += radii[t];
						}
		                MEAN_RADIUS_gy /= radii.length;
		            }
	                MAX_RADIUS_gy = TrackStatistics.maxRadius(gyroS);
	                LOG_RADIAL_DISPERSION_gy = TrackStatistics.logRadialDispersion(gyroS);
	                LOG_ANGULAR_TURN_gy = TrackStatistics.logAngularTurn(gyroS);
                    
	                features = new double[] 
				    { 
				    		LOG_ANGULAR_SPREAD_cs, RADIUS_STD_DEV_cs, MIN_RADIUS_cs, MEAN_RADIUS_cs, MAX_RADIUS_cs, WEIGHTED_CENTROID_NORM_cs, LOG_RADIAL_DISPERSION_cs, LOG_ANGULAR_TURN_cs,
				    		LOG_ANGULAR_SPREAD_gy, CENTROID_X_gy, CENTROID_Y_gy, CENTROID_Z_gy, RADIUS_STD_DEV_gy, MIN_RADIUS_gy, MEAN_RADIUS_gy, MAX_RADIUS_gy, LOG_RADIAL_DISPERSION_gy, LOG_ANGULAR_TURN_gy
				    };
                }

                // classCount is the number of classes; every tree.index must be below it and
                // tree.values must have at least that many entries.
                int classCount = rfClass.classCount;
                
                SampleList treeS;
                FeatureVector tree;
                // Each tree adds one vote to the class in tree.index and values[j] divided by
                // treeCount to sum[j], so sum ends as the mean of the tree distributions; with 10
                // trees, a tree giving 0.8 to class 2 adds 0.08 to sum[2].
                double[] votes = new double[classCount]; 
                double max = 0;
				int predictedClass = -1;
                
  	            double[] sum = new double[classCount]; //averaged class probabilities
                
            	int treeCount = rfClass.items.size();
            	for (int i = 0; i < treeCount; i++) 
            	{
            		 // Every entry of rfClass.items is cast to SampleList, so each must be one.
            		 treeS = (SampleList) rfClass.items.get(i);
            		 tree = TreeEvaluator.evaluate(treeS, 0, features);
            		 
	            	 votes[tree.index] += 1;

	                 // update sum
	  	             for(int j = 0; j < classCount; j++) 
	  	             {
	  	            	 sum[j] += tree.values[j]/ treeCount;
	  	             }
            	}
            	
			     // Plain majority vote; a later class replaces the current one only with strictly
			     // more votes, so ties go to the lowest index.
			     for (int j = 0 ; j < classCount; j++) 
			     {
			         if (predictedClass == -1 || votes[j] > max) 
			         {
			             predictedClass = j;
			             max = votes[j];
			         }
			     }
				
				 // The tiny constant keeps Math.log finite for classes no tree supported:
				 // ln(1e-10) is about -23 instead of negative infinity. With no trees at all, this
				 // window adds the same value to every class and so does not shift their ranking.
				 double smooth = 0.0000000001;
				 // Perform Laplace smoothing
				 
				 double[] posteriors = new double[classCount];
				 
				 for (int j = 0; j < posteriors.length; j++) 
				 {
					 posteriors[j] = sum[j] + smooth;
				 }
				 
				 double[] logPosteriors = new double[classCount];
                 for (int t = 0; t< posteriors.length; t++) 
                 {
                     logPosteriors[t] = Math.log(posteriors[t]);
                 }

                 // Keep the log posteriors of the last three windows
                 logs.add(logPosteriors);
                 // The list belongs to the recognition holder, so the history is shared by every
                 // task that uses that holder.
                 while (logs.size() > 3) 
                 {
                	 logs.remove(0);
             	 }
                 
                 double[] total = new double[4];
                 for (int window = 0 ; window < logs.size(); window++) 
                 {
                     double[] actualX = logs.get(window);
	
                     // A stored window of any length other than 4, i.e. from a model whose
                     // classCount is not 4, throws here; the exception leaves run, nothing is
                     // delivered and the task is not put back in idleTasks.
                     if (total.length != actualX.length) 
                     {
                         throw new IllegalArgumentException("x and y are not the same length");
                     }
                     
                     double[] added = new double[total.length];
                     for (int t = 0; t < added.length; t++) 
                     {
                     	added[t] = total[t] + actualX[t];
                     }
                     total = added;
                 }
	
                 // Average the log posteriors and turn them back into probabilities
                 double size = logs.size();
                 double[] newX = new double[total.length];
                 for (int t = 0; t < newX.length; t++) 
                 {
                 	// Averaging the logs and exponentiating gives each class's geometric mean over
                 	// the windows: 0.8 and 0.2 give exp((ln 0.8 + ln 0.2) / 2) = 0.4. size is at
                 	// least 1 here, since a window was just added.
                 	newX[t] = total[t] / (size > 0 ? size : 0.0000000001);
                 }
                     
                 double[] result = new double[newX.length];
                 for (int t = 0; t < result.length; t++) 
                 {
                 	result[t] = Math.exp(newX[t]);
                 }
                 double probabilitySum = 0;
                 for (int t = 0; t < result.length; t++) 
                 {
                 	probabilitySum += result[t];
                 }
                 for (int t = 0; t < result.length; t++) 
                 {
             		// Rescales to sum 1: geometric means 0.4, 0.2, 0.1 and 0.1 (sum 0.8) become
             		// 0.5, 0.25, 0.125 and 0.125.
             		result[t] /= probabilitySum > 0 ? probabilitySum : 0.0000000001;
                 }
                 
                 activityProbs[0] = result[0];
                 activityProbs[1] = result[1];
                 activityProbs[2] = result[2];
                 activityProbs[3] = result[3];
                 
             	 // activityProbs already holds these normalised values, so this second pass only
             	 // absorbs rounding.
             	 probabilitySum = 0;
             	 for (int t = 0; t < activityProbs.length; t++) 
             	 {
             		 probabilitySum += activityProbs[t];
             	 }
                 for (int t = 0; t < activityProbs.length; t++) 
                 {
             		activityProbs[t] /= probabilitySum > 0 ? probabilitySum : 0.0000000001;
                 }
			}

			// One timestamp is shared by every entry and is taken after classification.
			long now = System.currentTimeMillis();
            if (activityProbs != null)
            {
                TreeSet<ActivityData> activities = new TreeSet<ActivityData>();
                // Types are visited in declaration order, and the loop stops at the first code of
                // 4 or more, so later types get no entry; where entries land in the TreeSet, and
                // which are kept when two compare equal, follow ActivityData's ordering.
                for(ActivityType at : ActivityType.values()) 
                {
                	int code = at.code;
                	if (code >= activityProbs.length)
                		break;
                	double confidence = activityProbs[code];
                	ActivityData data = new ActivityData();
                    data.detectedActivity = at;
                    data.confidence = confidence;
                    data.timestamp = now;
                    activities.add(data);
                }
                
                // Listeners get the original buffer objects; run later nulls only its own fields,
                // not the buffers.
                ActivityDataArray data = new ActivityDataArray();
                data.activityDataSet = activities;
                data.accel = accS;
                data.gyro = gyroS;
                data.gravity = grS;
                
                DurableThreadPool execService = ds.timeoutExecutor;
                ConcurrentLinkedQueue<LocationEngineActivityService> updateQueue = ds.updateListeners;
                
                // Delivery needs both the executor and the listener queue; timeoutExecutor is
                // drained first, then each listener receives the same ActivityDataArray, and a
                // listener's exception is logged without stopping the rest.
                if (execService != null && updateQueue != null)
                {
                	execService.drain();
                	
		            LocationEngineActivityService listener;
		            synchronized(updateQueue)
		            {
	                    for(Iterator<LocationEngineActivityService> itr = updateQueue.iterator(); itr.hasNext(); ) 
	                       try 
	                        {
	                            listener = itr.next();
	                            listener.onSample(data);
	                        } catch(Exception exception) 
	                        {
	                        	exception.printStackTrace();
	                            ErrorLogger.logError("ActivityDataService", exception);
			                }
	                }
                }
            }

	        // Tidy up
	        ActivityTracker dataService = owner;
	        // After close the owner is null, so the task is not returned to the pool; when the
	        // required fields were null at the start, run skips this step as well.
	        Queue<ActivityRecognizer> taskQueue = dataService != null ? dataService.idleTasks : null;
	        if (taskQueue != null)
	        {
				// The buffers are cleared before add, because once the task is back in idleTasks
				// it can be handed out again and given new windows.
				accelSamples = null;
				gravitySamples = null;
				gyroSamples = null;
		        taskQueue.add(this);
	        }
        }
        
	}
	
	/**
	 * A run in progress still finishes and delivers but reads null at the re-queue step, and any
	 * later run returns at once.
	 */
	@Override
	public final void close()
	{
		owner = null;
		accelSamples = null;
		gravitySamples = null;
		gyroSamples = null;
	}

	public ActivityRecognizer(ActivityTracker parent)
	{
        owner = parent;
	}
}
