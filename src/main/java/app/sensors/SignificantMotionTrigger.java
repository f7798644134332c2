/*
 * Handles a significant-motion firing by sending a tag-only message to the parent channel of each
 * wake-up detector queued on the service. It then re-arms the one-shot trigger if wake-up
 * detection is still active.
 */
package app.sensors;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import app.channel.MessageChannel;
import app.location.detection.SignificantMotionDetector;
import app.log.ErrorLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class SignificantMotionTrigger extends TriggerEventListener
{
    public SignificantMotionService service;

    public SignificantMotionTrigger(SignificantMotionService service)
    {
        this.service = service;
    }

    @Override
    public void onTrigger(TriggerEvent event)
    {
        SignificantMotionService service = this.service;
        AtomicInteger state = (service != null) ? service.triggerState : null;
        SensorManager sensorManager = (service != null) ? service.sensorManager : null;
        SignificantMotionTrigger trigger = (service != null) ? service.trigger : null;
        Sensor sensor = (service != null) ? service.significantMotionSensor : null;
        ConcurrentLinkedQueue<SignificantMotionDetector> listeners;

        // A missing service field, or a first event value other than 1.0, ends the call without
        // dispatching or re-arming, so the trigger stays disarmed until startWakeUpDetection is
        // called again.
        if (service == null || state == null || sensorManager == null || trigger == null ||
            sensor == null || event.values[0] != 1.0f)
        {
            return;
        }

        // When the wake-up queue is null, no detector is notified, but the trigger is still
        // re-armed below.
        listeners = service.wakeUpListeners;
        if (listeners != null)
        {
            synchronized (listeners)
            {
                for (MessageChannel messageSink : listeners)
                {
                    // An exception from one detector is logged and the loop continues, so the
                    // re-arm step is still reached.
                    try
                    {
                        MessageChannel target = messageSink.parent;
                        String tag = messageSink.tag;

                        if (target != null)
                        {
                            target.dispatch(messageSink, tag, null);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        ErrorLogger.logError("SignificantMotionDataService", e);
                    }
                }
            }
        }

        // re-arm the significant motion state,
        // so it can be fired again
        if (state.get() == 1)
        {
            // rearm the event
            sensorManager.requestTriggerSensor(trigger, sensor);
        }
    }
}
