/*
 * Watches for the end of a stationary period. STATIONARY_START resets the throttle, the Wi-Fi
 * history and the location cluster, records the sender as parent, resumes endTimer and arms the
 * wake-up sources through startDetection. Relayed events then either re-arm detection or disarm it
 * and ask significantMotionSensor for a one-off motion check. A detected motion, a fix outside the
 * cluster or a motion timeout posts STATIONARY_END, which disarms everything, pauses the timer and
 * passes the command on through the sender. Commands are compared by reference, so only the same
 * interned string literals match.
 */
package motion.stationary;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.sensors2.SignificantMotionDataService;
import app.base.TimedThreadPool;
import app.channel.MessageChannel;
import app.clientstore.engine.EngineComponent;
import app.geo.TileMath;
import app.listeners.FixComparison;
import app.location.detection.PassiveLocationDetector;
import app.location.detection.ProximityDetector;
import app.location.detection.SignificantMotionDetector;
import app.location.detection.WifiScanDetector;
import app.location3.LocationData;
import app.location3.StringPair;
import app.sensors2.WakeLockDataService;

public final class StationaryDetector extends MessageChannel 
{
    /**
     * Networks of the previous Wi-Fi scan; each handled WIFI_SCAN_WAKEUP empties it, compares the
     * old entries with the new scan, and refills it with that scan.
     */
    public ConcurrentLinkedQueue<StringPair> scanQueue; 

    
	public WifiScanDetector wifiScanner;
	public ProximityDetector proximityDetector;
	public PassiveLocationDetector locationDetector;
	/**
	 * significantMotionWakeup is armed and disarmed together with the other sources, while
	 * significantMotionSensor only runs the one-off CHECK_SIGNIFICANT_MOTION check.
	 */
	public SignificantMotionDetector significantMotionSensor;
	public SignificantMotionDetector significantMotionWakeup;
	public SignificantMotionDataService significantMotionService;
	
	/**
	 * Used only when significant motion is unsupported: endTask is handed to it with a 60000 ms
	 * timeout on each startDetection, and it posts CHECK_STATIONARY_END.
	 */
	public TimedThreadPool endTimer;
    public StationaryEndTask endTask;

    // Time of the last handled event, used to throttle the checks
	public long lastEventTime;
    /**
     * lastPoint is the last accepted fix for the movement test; cluster is the merged position,
     * and the altitude fields of cluster and of each fix serve as the spread in the sigma test.
     */
    public LocationData lastPoint;
    public LocationData cluster;
    public WakeLockDataService wakeLock;

    /**
     * Does nothing unless every collaborator is set, so it is a no-op after onRelease. Proximity,
     * passive location and Wi-Fi are armed in both branches; the drain and reschedule sit under
     * the timer's monitor, so two starts cannot interleave between them.
     */
    public final void startDetection()
	{
		SignificantMotionDataService motionService = significantMotionService;
		SignificantMotionDetector sensorWakeup = significantMotionWakeup;
		TimedThreadPool timer = endTimer;
		StationaryEndTask endTaskTemp = endTask;
		ProximityDetector proximity = proximityDetector;
		PassiveLocationDetector locator = locationDetector;
		WifiScanDetector wifiDetector = wifiScanner;

		if (motionService != null && sensorWakeup != null && timer != null && endTaskTemp != null
				&& proximity != null && locator != null && wifiDetector != null)
		{
			if (motionService.isSupportedCached())
			{
				// Start motion detection
				sensorWakeup.enqueue(this, "CHECK_SIGNIFICANT_MOTION_WAKEUP", true);
			}
			else
			{
				// Set a 60 second timer to check for motion
				synchronized (timer)
				{
					timer.drain();
					timer.executeWithTimeout(endTaskTemp, 60000);
				}
			}
			
			proximity.enqueue(this, "CHECK_PROXIMITY_CHANGE", true);
			locator.enqueue(this, "PASSIVE_LOCATION_DETECTION", true);
			wifiDetector.enqueue(this, "WIFI_SCAN_WAKEUP", true);
		}
	}

	/**
	 * Mirror of startDetection with false as the flag; it does not need endTask, and its drain is
	 * not taken under the timer's monitor.
	 */
	public final void stopDetection()
	{
		SignificantMotionDataService motionService = significantMotionService;
		SignificantMotionDetector sensorWakeup = significantMotionWakeup;
		TimedThreadPool timer = endTimer;
		ProximityDetector proximity = proximityDetector;
		PassiveLocationDetector locator = locationDetector;
		WifiScanDetector wifiDetector = wifiScanner;

		if (motionService != null && sensorWakeup != null && timer != null
				&& proximity != null && locator != null && wifiDetector != null)
		{
			if (motionService.isSupportedCached())
			{
				// Stop motion detection
				sensorWakeup.enqueue(this, "CHECK_SIGNIFICANT_MOTION_WAKEUP", false);
			}
			else
			{
				// Cancel motion detection timer
				timer.drain();
			}
			
			proximity.enqueue(this, "CHECK_PROXIMITY_CHANGE", false);
			locator.enqueue(this, "PASSIVE_LOCATION_DETECTION", false);
			wifiDetector.enqueue(this, "WIFI_SCAN_WAKEUP", false);
		}
	}

    /**
     * Only STATIONARY_START is handled, and only while scanQueue and endTimer exist; setting
     * lastEventTime to 0 lets the first relayed event pass the 32-second throttle at once.
     */
    @Override
    public final void onMessage(MessageChannel sender, String command, Object data) {
        ConcurrentLinkedQueue<StringPair> scanQueue = this.scanQueue;
        if (command == "STATIONARY_START" && scanQueue != null)
        {
        	TimedThreadPool endTimer = this.endTimer;
        	if (endTimer != null)
        	{
	            this.lastEventTime = 0L;
	            scanQueue.clear();
	            this.lastPoint = null;
	            this.cluster = null;
	            this.parent = sender;
	            this.tag = command; 
	            
	            endTimer.resume();
	
	            startDetection();
	        }
        }
    }
    
    @Override
    public final void onRelay(MessageChannel sender, String command, Object data) {
        // Shares the 32000 ms throttle with location and Wi-Fi events through lastEventTime: with
        // lastEventTime at 100000, an event at 120000 is ignored and one at 133000 is handled.
        if(command == "CHECK_SIGNIFICANT_MOTION_WAKEUP" || command == "CHECK_PROXIMITY_CHANGE") 
        {
        	SignificantMotionDetector sensor = significantMotionSensor;
        	if (sensor != null)
        	{
	        	// Wait 32 seconds in between motion checks
				long now = System.currentTimeMillis();
	            if(now - lastEventTime > 32000) 
	            {
	                lastEventTime = now;
	                // Stop motion detection
	                stopDetection();
	                
	                // Start single check for motion
	                sensor.enqueue(this, "CHECK_SIGNIFICANT_MOTION", true);
	            }
        	}
        } else if (command == "CHECK_STATIONARY_END")
        {
        	SignificantMotionDetector sensor = significantMotionSensor;
        	if (sensor != null)
        	{
        		stopDetection();
	        	sensor.enqueue(this, "CHECK_SIGNIFICANT_MOTION", true);
        	}
	        
        } else if (command == "CHECK_SIGNIFICANT_MOTION")
        {
        	SignificantMotionDetector sensor = significantMotionSensor;
        	WakeLockDataService wakeLock = this.wakeLock;
        	if (sensor != null && wakeLock != null)
        	{
        		sensor.enqueue(this, "CHECK_SIGNIFICANT_MOTION", false);
	            boolean motionDetected = ((Boolean)data).booleanValue();
	            if(!motionDetected) {
	                startDetection();
	                
                    //Let the device go to sleep
                    wakeLock.release("DetectTerminationStationary");
	            } else {
	            	// Motion was detected
	            	enqueue(this, "STATIONARY_END", null);
	            }
        	}
        } else if (command == "SIGNIFICANT_MOTION_TIMEOUT")
        {
        	enqueue(this, "STATIONARY_END", null);
        } else if (command == "PASSIVE_LOCATION_DETECTION") {
        	LocationData point, last;
            long time = System.currentTimeMillis();
            long delta =  time - lastEventTime;
            if(delta > 32000) {
            	
                lastEventTime = time;
                
                point = (LocationData)data;
                last = lastPoint;
                // The first fix after a start has no lastPoint and skips the movement test.
                if (last != null && !FixComparison.isSignificantMove(last, point, 32000L))
                {
                    //Discard the location. It is not sufficiently different from the last point.
                    return;
                }
        
                //This value pertains to elapsed time since the last reading
                delta = point.time - (last == null? 0 : last.time);
                // For the first fix, delta equals point.time. The filter drops fixes not newer
                // than lastPoint, an altitude above 450 or NaN (since !(altitude <= 450) is true
                // for NaN), and a fixTime above 20000.
                double altitude = point.altitude;
                long fixTime = point.fixTime;
                
                // Discard bad fixes
                if (delta <= 0 || !(altitude <= 450) || fixTime > 20000)
                	return;
                
	            // Stop motion detection
	            stopDetection();
	
                LocationData c = cluster;
                if (!(c == null))
                {
	                double distance = TileMath.distance(c.latitude, c.longitude, point.latitude, point.longitude);
	                double s1 = c.altitude;
	                s1 *= s1;
	                
	                double s2 = point.altitude;
	                s2 *= s2;
	                
	                // Distance in units of the combined spread: spreads 30 and 40 give an rss of
	                // 50, so a distance of 60 (sigma 1.2) ends the period and a distance of 25
	                // (sigma 0.5) merges. On the ending path detection stays stopped and lastPoint
	                // is not updated.
	                double rss = Math.sqrt(s1 + s2);
	                double sigma = distance / rss;
	                if (sigma >= 1) 
	                {
	                    //The device has moved away from the cluster
	                	enqueue(this, "STATIONARY_END", null);
	                    return;
	                } else
	                {
		            	// Merge the two positions so we can limit the size of the theoretical error
		                double mergedSigma = Math.sqrt(s1 * s2 / (s1 + s2));
		                double w1 = (mergedSigma * mergedSigma) / s1;
		                double w2 = (mergedSigma * mergedSigma) / s2;
		                c.latitude = c.latitude * w1 + point.latitude * w2;
		                c.longitude = c.longitude * w1 + point.longitude * w2;
		                c.altitude = mergedSigma;
	                }
                } else
                {
                	// cluster takes the fix object itself, so later merges write into that object.
                	cluster = point;
                }
                
                lastPoint = point;

                // Start motion detection
                startDetection();
            }
        }
        else if(command == "WIFI_SCAN_WAKEUP") 
        {
        	ConcurrentLinkedQueue<StringPair> scanQueue = this.scanQueue;
        	SignificantMotionDetector sensor = significantMotionSensor;
        	if (scanQueue != null && sensor != null)
        	{
	        	// Wait 32 seconds in between motion checks
				long now = System.currentTimeMillis();
	            if(now - lastEventTime > 32000) 
	            {
		            lastEventTime = now;
		            
		            int k = 0, same = 0, count = 0;
		            StringPair queued, scanned;
		
	                // data must be a List of StringPair. A network's key is second, or first when
	                // second is blank; queued entries with no key add to count but never to same.
	                List<StringPair> scans = (List<StringPair>)data;
		            int scanCount = scans.size();
		            
		            synchronized(scanQueue) {
		                for (Iterator<StringPair> iterator = scanQueue.iterator(); iterator.hasNext();)
		            	{
		            		queued = iterator.next();
		            		if (scanCount > 0)
		            		{
				                String queuedKey = queued.second;
				                if(queuedKey == null || queuedKey.trim().length() == 0)
				                    queuedKey = queued.first;
				                if(queuedKey != null && queuedKey.trim().length() > 0)
				                {
				                    for (k = 0; k < scanCount; k++)
				                    {
				                        scanned = scans.get(k);
				                        String scannedKey = scanned.second;
				                        if(scannedKey == null || scannedKey.trim().length() == 0)
				                            scannedKey = scanned.first;
				                        if(queuedKey.equals(scannedKey)) 
				                        {
				                            same++;
				                            break;
				                        }
				                    }
				                }
		            		}
			                iterator.remove();
			                count++;
		                }
		                
		                //Populate queue with updated scan items
		                for(k = 0; k < scanCount; k++)
		                    scanQueue.add(scans.get(k));
		            }
		            
	                // Share of old networks seen again: 2 of 4 gives 0.5, which still triggers the
	                // motion check, while 3 of 4 (0.75) does not. An empty old list (count 0), as
	                // on the first scan after a start, or an empty new scan also triggers it.
	                double seenAgainShare = count == 0? 0 : (same * 1.0) / count;
	                
	            	//Threshold for the share of previously seen networks that indicates a change
	                if(count == 0 || seenAgainShare <= 0.5) 
	                {
	                    // Stop motion detection
	                    stopDetection();
	                    
	                    // Start single check for motion
	                    sensor.enqueue(this, "CHECK_SIGNIFICANT_MOTION", true);
	                }
	            }
            }
        }
        else if(command == "STATIONARY_END") 
        {
        	TimedThreadPool endTimer = this.endTimer;
        	WakeLockDataService wakeLock = this.wakeLock;
        	// Ignored after onRelease, when endTimer and wakeLock are null. The command and data
        	// are passed to sender.enqueue, and the wake lock is released last.
        	if (endTimer != null && wakeLock != null)
        	{
        		stopDetection();
        		endTimer.pause();
        		this.parent = null;
        		this.tag = null;
        		sender.enqueue(sender, command, data);
        		wakeLock.release("DetectTerminationStationary");
        	}
        }
    }
    
    /**
     * Closes the owned detectors and endTimer and drops every reference, which turns later start,
     * stop and message handling into no-ops; significantMotionService and wakeLock are only
     * dropped, not closed.
     */
    @Override
    public final void onRelease()
	{
		lastPoint = null;
		cluster = null;
		
		PassiveLocationDetector locator = locationDetector;
		if (locator != null)
		{
			locator.close();
			locationDetector = null;
		}
		
		ProximityDetector proximity = proximityDetector;
		if (proximity != null)
		{
			proximity.close();
			proximityDetector = null;
		}
		
		ConcurrentLinkedQueue<StringPair> queue = scanQueue;
		if (queue != null)
		{
			queue.clear();
			scanQueue = null;
		}
		
		endTask = null;
		
		TimedThreadPool pool = endTimer;
		if (pool != null)
		{
			pool.close();
			endTimer = null;
		}
		
		SignificantMotionDetector sensor = significantMotionSensor;
		if (sensor != null)
		{
			sensor.close();
			significantMotionSensor = null;
		}
		
		SignificantMotionDetector sensorWakeup = significantMotionWakeup;
		if (sensorWakeup != null)
		{
			sensorWakeup.close();
			significantMotionWakeup = null;
		}
		
		significantMotionService = null;
		wakeLock = null;
		
		WifiScanDetector wifiDetector = wifiScanner;
		if (wifiDetector != null)
		{
			wifiDetector.close();
			wifiScanner = null;
		}
	}
    
    /**
     * The engine supplies the timed pool and the motion and wake lock services; two
     * SignificantMotionDetector instances let the wake-up source and the one-off check be enqueued
     * separately.
     */
    public StationaryDetector(EngineComponent engine) 
    {
    	super(engine);
    	
    	scanQueue = new ConcurrentLinkedQueue<StringPair>();
    	
        endTimer = engine.getRunners().timedPool("stationaryEndDetectThreadPool");
        endTask = new StationaryEndTask(this);
        
        //Register passive location detection
        locationDetector = new PassiveLocationDetector(engine); 
        
        //Register for proximity sensor
        proximityDetector = new ProximityDetector(engine);
        
        //Register for significant motion detection
        significantMotionSensor = new SignificantMotionDetector(engine);
        significantMotionWakeup = new SignificantMotionDetector(engine);
        
        //Register for wifi scans
        wifiScanner = new WifiScanDetector(engine);
        
        //Sensor state 
        significantMotionService = engine.getSignificantMotionDataService();

        //Wake lock service
        wakeLock = engine.getWakeLockDataService();
    }
}
