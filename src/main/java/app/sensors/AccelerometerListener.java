/*
 * Forwards accelerometer readings to the sample accumulator that the owning significant-motion
 * service currently holds. Readings are dropped while no service or no accumulator is attached.
 */
package app.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.sensors2.SampleAccumulator;

public final class AccelerometerListener implements SensorEventListener
{
    public SignificantMotionService service;

    public AccelerometerListener(SignificantMotionService service)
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
        // Both fields are read once into locals, so stopDetection clearing the accumulator cannot
        // null it between the check and the accumulate call.
        SignificantMotionService service = this.service;
        SampleAccumulator accumulator = (service != null) ? service.listener : null;

        try
        {
            if (service == null || accumulator == null) return;
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

            accumulator.accumulate(event.timestamp, event.values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
