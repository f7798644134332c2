/*
 * Judges significant motion from averaged accelerometer samples. Each sample is appended to the
 * service's buffer, and when 15 have collected the per-axis peak-to-peak range is computed; any
 * axis above 0.7 counts as motion, and the result goes to every SignificantMotionListener. The
 * buffer is then dropped so the next window starts empty.
 */
package app.sensors2;

import app.base.DurableThreadPool;
import app.location3.SensorData;
import app.location3.SensorDataBuffer;
import app.log.ErrorLogger;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SignificantMotionDetector implements SampleListener {

    /**
     * Back link to the service, cleared by its release; samples that arrive afterwards are
     * ignored.
     */
    public SignificantMotionDataService service;

    public SignificantMotionDetector(SignificantMotionDataService svc) {
        service = svc;
    }

    @Override
    public final void onSample(SensorData sensorData) {
        SignificantMotionDataService svc = service;
        if (svc != null) {
            SensorDataBuffer bufferRef = svc.buffer;
            // Created lazily because the service nulls the buffer after each window and at start.
            if (bufferRef == null) {
                bufferRef = new SensorDataBuffer();
                svc.buffer = bufferRef;
            }
            bufferRef.add(sensorData);

            // With 66 ms accumulator buckets, 15 samples span about 990 ms.
            if (bufferRef.count == 15) {
                int size = bufferRef.count;
                double[] peakToPeak = new double[3];
                if (size > 1) {
                    double[] maxVals = new double[3];
                    double[] minVals = new double[3];
                    SensorData first = bufferRef.get(0);
                    minVals[0] = maxVals[0] = first.x;
                    minVals[1] = maxVals[1] = first.y;
                    minVals[2] = maxVals[2] = first.z;
                    for (int i = 1; i < size; i++) {
                        SensorData item = bufferRef.get(i);
                        double x = item.x, y = item.y, z = item.z;
                        maxVals[0] = Math.max(maxVals[0], x);
                        minVals[0] = Math.min(minVals[0], x);
                        maxVals[1] = Math.max(maxVals[1], y);
                        minVals[1] = Math.min(minVals[1], y);
                        maxVals[2] = Math.max(maxVals[2], z);
                        minVals[2] = Math.min(minVals[2], z);
                    }
                    // Example: x values ranging from -0.2 to 0.6 give 0.8, which is above 0.7, so
                    // motion is reported even if y and z stay flat.
                    peakToPeak[0] = maxVals[0] - minVals[0];
                    peakToPeak[1] = maxVals[1] - minVals[1];
                    peakToPeak[2] = maxVals[2] - minVals[2];
                }

                double pp0 = peakToPeak[0];
                double pp1 = peakToPeak[1];
                double pp2 = peakToPeak[2];
                boolean motionDetected = pp0 > 0.7 || pp1 > 0.7 || pp2 > 0.7;

                DurableThreadPool threadPool = svc.scheduler;
                ConcurrentLinkedQueue listenerList = svc.listeners;
                if (threadPool != null && listenerList != null) {
                    threadPool.drain();
                    // Listeners are told under the queue's lock, and one that throws is logged
                    // while the rest are still told; a listener may call removeListener from its
                    // callback because the lock is reentrant.
                    synchronized (listenerList) {
                        Iterator iter = listenerList.iterator();
                        while (iter.hasNext()) {
                            try {
                                SignificantMotionListener handler =
                                    (SignificantMotionListener) iter.next();
                                handler.onSignificantMotion(motionDetected);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                ErrorLogger.logError("SignificantMotionDataService", ex);
                            }
                        }
                    }
                }
                // The reset also happens when the pool or listener queue is gone, so the window
                // never grows past 15.
                svc.buffer = null;
            }
        }
    }
}
