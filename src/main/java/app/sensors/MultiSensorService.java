/*
 * Shares one dispatch listener among the accelerometer, gravity and gyroscope, and keeps one
 * sample accumulator per sensor type so that listener can route each event. Each support check
 * asks the sensor manager whether any sensor of that type exists. The matching register call
 * subscribes the dispatcher to the default sensor of that type and stores the accumulator only
 * when registration succeeds, so events of a type are forwarded only after a successful register.
 * unregisterIfUnused detaches the dispatcher once all three accumulator fields are null.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.sensors2.BaseSensorDataService;
import app.sensors2.SampleAccumulator;

import java.util.List;

public final class MultiSensorService extends BaseSensorDataService
{
    /**
     * SensorDispatchListener reads this field on every event, and a null value means events of
     * this type are ignored.
     */
    public SampleAccumulator accelerometerListener;
    public SampleAccumulator gravityListener;
    public SampleAccumulator gyroscopeListener;

    public SensorDispatchListener dispatcher;

    public SensorManager sensorManager;

    public MultiSensorService(Context context)
    {
        this.dispatcher = new SensorDispatchListener(this);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public boolean supportsAccelerometer()
    {
        SensorManager sensorManager = this.sensorManager;
        if (sensorManager == null) return false;

        int type = Sensor.TYPE_ACCELEROMETER;
        // A null or empty list is reported as unsupported.
        List<Sensor> sensors = sensorManager.getSensorList(type);

        return sensors != null && sensors.size() > 0;
    }

    @Override
    public boolean registerAccelerometer(SampleAccumulator accelerometer)
    {
        SensorManager sensorManager = this.sensorManager;
        SensorDispatchListener listener = this.dispatcher;

        if ((sensorManager != null) & (listener != null))
        {
            int type = Sensor.TYPE_ACCELEROMETER;
            Sensor sensor = sensorManager.getDefaultSensor(type);

            // SENSOR_DELAY_UI asks for a faster rate than the SENSOR_DELAY_NORMAL used for
            // gravity.
            int rate = SensorManager.SENSOR_DELAY_UI;
            boolean installed = sensorManager.registerListener(listener, sensor, rate);

            // The accumulator is stored only on success, so a failed registration leaves the
            // previous accumulator, or null, in place and routes nothing to the new one.
            if (installed)
            {
                this.accelerometerListener = accelerometer;
            }

            return installed;
        }

        return false;
    }

    @Override
    public boolean supportsGravity()
    {
        SensorManager sensorManager = this.sensorManager;
        if (sensorManager == null) return false;

        int type = Sensor.TYPE_GRAVITY;
        List<Sensor> sensors = sensorManager.getSensorList(type);

        return sensors != null && sensors.size() > 0;
    }

    @Override
    public boolean registerGravity(SampleAccumulator gravity)
    {
        SensorManager sensorManager = this.sensorManager;
        SensorDispatchListener listener = this.dispatcher;

        if ((sensorManager != null) & (listener != null))
        {
            int type = Sensor.TYPE_GRAVITY;
            Sensor sensor = sensorManager.getDefaultSensor(type);
            // Gravity is sampled at the slower normal rate, unlike the accelerometer and
            // gyroscope.
            int rate = SensorManager.SENSOR_DELAY_NORMAL;

            boolean installed = sensorManager.registerListener(listener, sensor, rate);

            if (installed)
            {
                this.gravityListener = gravity;
            }

            return installed;
        }

        return false;
    }

    @Override
    public boolean supportsGyroscope()
    {
        SensorManager sensorManager = this.sensorManager;
        if (sensorManager == null) return false;

        int type = Sensor.TYPE_GYROSCOPE;
        List<Sensor> sensors = sensorManager.getSensorList(type);

        return sensors != null && sensors.size() > 0;
    }

    @Override
    public boolean registerGyroscope(SampleAccumulator gyroscope)
    {
        SensorManager sensorManager = this.sensorManager;
        SensorDispatchListener listener = this.dispatcher;

        if ((sensorManager != null) & (listener != null))
        {
            int type = Sensor.TYPE_GYROSCOPE;
            Sensor sensor = sensorManager.getDefaultSensor(type);
            int rate = SensorManager.SENSOR_DELAY_UI;

            boolean installed = sensorManager.registerListener(listener, sensor, rate);

            if (installed)
            {
                this.gyroscopeListener = gyroscope;
            }

            return installed;
        }

        return false;
    }

    // drops the sensor listener once no accumulator is attached
    public void unregisterIfUnused()
    {
        // Callers must null the accumulator fields themselves, because this method never clears
        // them. Unregistering the dispatcher removes it from every sensor at once, which is why a
        // single non-null field keeps all registrations.
        SensorManager sensorManager = this.sensorManager;
        SensorDispatchListener listener = this.dispatcher;
        SampleAccumulator accelerometer = this.accelerometerListener;
        SampleAccumulator gravity = this.gravityListener;
        SampleAccumulator gyroscope = this.gyroscopeListener;

        if (sensorManager == null || listener == null) return;
        // Example: with only gravityListener set, the method returns here and the accelerometer,
        // gravity and gyroscope registrations all stay active.
        if (accelerometer != null || gravity != null || gyroscope != null) return;

        sensorManager.unregisterListener(listener);
    }
}
