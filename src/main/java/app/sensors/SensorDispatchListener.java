/*
 * Routes events from the sensors MultiSensorService registers it on to the accumulator stored for
 * each sensor type, passing the event's timestamp and value array unchanged. Events of a type that
 * has no accumulator, and events of any other type, are dropped.
 */
package app.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.sensors2.SampleAccumulator;

public final class SensorDispatchListener implements SensorEventListener
{
    public MultiSensorService service;

    public SensorDispatchListener(MultiSensorService service)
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
        MultiSensorService service = this.service;
        if (service == null) return;

        try
        {
            int type = event.sensor.getType();
            switch (type)
            {
                case Sensor.TYPE_ACCELEROMETER:
                {
                    // The field is read on every event, so setting it to null in
                    // MultiSensorService stops delivery for that type at once, even while the
                    // listener stays registered.
                    SampleAccumulator accumulator = service.accelerometerListener;
                    if (accumulator == null) break;

                    accumulator.accumulate(event.timestamp, event.values);

                    break;
                }
                case Sensor.TYPE_GRAVITY:
                {
                    SampleAccumulator accumulator = service.gravityListener;
                    if (accumulator == null) break;

                    accumulator.accumulate(event.timestamp, event.values);

                    break;
                }
                case Sensor.TYPE_GYROSCOPE:
                {
                    SampleAccumulator accumulator = service.gyroscopeListener;
                    if (accumulator == null) break;

                    accumulator.accumulate(event.timestamp, event.values);

                    break;
                }
            }
        }
        catch (Exception e)
        {
            // An exception from an accumulator is printed and swallowed, so it never propagates
            // into the sensor callback.
            e.printStackTrace();
        }
    }
}
