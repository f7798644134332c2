/*
 * Turns proximity sensor readings into change notifications. It keeps the previous reading on the
 * service and, whenever a new reading differs from it, sends a tag-only message to the parent
 * channel of each queued detector.
 */
package app.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.channel.MessageChannel;
import app.location.detection.ProximityDetector;
import app.log.ErrorLogger;
import app.sensors2.BaseProximityDataService;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class ProximityListener implements SensorEventListener
{
    public ProximityDataService service;

    public ProximityListener(ProximityDataService service)
    {
        this.service = service;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        BaseProximityDataService service = this.service;

        if (service == null || event.sensor.getType() != Sensor.TYPE_PROXIMITY) return;

        float reading = event.values[0];

        ConcurrentLinkedQueue<ProximityDetector> listeners = service.listeners;

        if (listeners == null) return;

        Float lastValue = service.lastValue;

        // The first reading only seeds lastValue, since with no earlier value there is no change
        // to report.
        if (lastValue == null)
        {
            service.lastValue = reading;
            return;
        }

        // lastValue is unboxed here, so readings are compared by value: 5.0 followed by 5.0 sends
        // nothing, while 5.0 followed by 0.0 notifies every detector once.
        if (lastValue == reading) return;

        service.lastValue = reading;

        synchronized (listeners)
        {
            for (MessageChannel listener : listeners)
            {
                try
                {
                    MessageChannel target = listener.parent;
                    String tag = listener.tag;

                    if (target != null)
                    {
                        // The message carries no payload, so receivers learn of a change only
                        // through the detector and its tag.
                        target.dispatch(listener, tag, null);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ErrorLogger.logError("ProximityDataService", e);
                }
            }
        }
    }
}
