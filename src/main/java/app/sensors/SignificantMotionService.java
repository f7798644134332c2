/*
 * Manages two kinds of motion sensing. The first is a one-shot significant-motion trigger, which
 * is re-armed after each firing while wake-up detection is on. The second is continuous
 * accelerometer sampling fed into a sample accumulator. triggerState is 1 between
 * startWakeUpDetection and stopWakeUpDetection and 0 otherwise, and SignificantMotionTrigger reads
 * it to decide whether to re-arm. processSample registers the accelerometer listener and stores
 * the accumulator it feeds, and stopDetection unregisters that listener and clears the
 * accumulator.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.sensors2.SampleAccumulator;
import app.sensors2.SignificantMotionDataService;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class SignificantMotionService extends SignificantMotionDataService
{
    public AtomicInteger triggerState;
    public Sensor significantMotionSensor;
    public SensorManager sensorManager;
    public SignificantMotionTrigger trigger;
    public AccelerometerListener accelerometerListener;
    /**
     * AccelerometerListener feeds this accumulator, which is set only by a successful
     * processSample and cleared by stopDetection.
     */
    public SampleAccumulator listener;

    public SignificantMotionService(Context context)
    {
        AtomicInteger triggerState = new AtomicInteger(0);

        int type = Sensor.TYPE_SIGNIFICANT_MOTION;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(type);

        this.accelerometerListener = new AccelerometerListener(this);
        this.triggerState = triggerState;
        this.sensorManager = sensorManager;
        this.significantMotionSensor = sensor;
    }

    @Override
    public boolean isSupported()
    {
        return sensorManager != null && significantMotionSensor != null;
    }

    @Override
    public boolean isEnabled()
    {
        SensorManager sensorManager = this.sensorManager;
        if (sensorManager == null) return false;

        int type = Sensor.TYPE_ACCELEROMETER;
        List<Sensor> sensors = sensorManager.getSensorList(type);

        // Reports whether an accelerometer exists, which processSample needs; it does not check
        // the significant-motion sensor.
        return sensors != null && sensors.size() > 0;
    }

    @Override
    public boolean processSample(SampleAccumulator accumulator)
    {
        SensorManager sensorManager = this.sensorManager;
        AccelerometerListener listener = this.accelerometerListener;

        if ((sensorManager != null) & (listener != null))
        {
            int type = Sensor.TYPE_ACCELEROMETER;
            Sensor sensor = sensorManager.getDefaultSensor(type);

            int rate = SensorManager.SENSOR_DELAY_NORMAL;

            boolean registered = sensorManager.registerListener(listener, sensor, rate);
            if (registered)
            {
                // As in MultiSensorService, a failed registration leaves the previous accumulator
                // in place.
                this.listener = accumulator;
            }

            return registered;
        }

        return false;
    }

    @Override
    public void startWakeUpDetection()
    {
        AtomicInteger state = this.triggerState;
        SensorManager sensorManager = this.sensorManager;
        Sensor sensor = this.significantMotionSensor;

        if (state == null || sensorManager == null || sensor == null) return;

        // The state is set before the trigger is requested, so a firing that arrives immediately
        // already sees 1 and re-arms.
        state.set(1);

        SignificantMotionTrigger listener = this.trigger;
        // The trigger object is created once and reused, so cancelTriggerSensor in
        // stopWakeUpDetection receives the same instance that was requested.
        if (listener == null)
        {
            listener = new SignificantMotionTrigger(this);
            this.trigger = listener;

        }

        sensorManager.requestTriggerSensor(listener, sensor);
    }

    @Override
    public void stopWakeUpDetection()
    {
        AtomicInteger state = this.triggerState;
        SensorManager sensorManager = this.sensorManager;
        SignificantMotionTrigger listener = this.trigger;
        Sensor sensor = this.significantMotionSensor;

        if (state == null || sensorManager == null || listener == null || sensor == null) return;

        // Clearing the state before cancelling keeps SignificantMotionTrigger from re-arming the
        // sensor after this call.
        state.set(0);

        sensorManager.cancelTriggerSensor(listener, sensor);
    }

    @Override
    public void stopDetection()
    {
        SensorManager sensorManager = this.sensorManager;
        AccelerometerListener listener = this.accelerometerListener;

        if ((sensorManager != null) & (listener != null))
        {
            sensorManager.unregisterListener(listener);
            this.listener = null;
        }
    }
}
