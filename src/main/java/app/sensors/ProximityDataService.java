/*
 * Registers a single, lazily created proximity listener on the device's default proximity sensor
 * in start and removes it in stop. The listener then notifies the detectors queued on the service.
 * The sensor is looked up once in the constructor, so start does nothing when no proximity sensor
 * is present.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.sensors2.BaseProximityDataService;

import java.util.Map;

public final class ProximityDataService extends BaseProximityDataService
{
    public SensorManager sensorManager;
    public Sensor sensor;
    public ProximityListener listener;

    public ProximityDataService(Context context)
    {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        int type = Sensor.TYPE_PROXIMITY;

        this.sensorManager = sensorManager;
        this.sensor = sensorManager.getDefaultSensor(type);
    }

    @Override
    public void start(Map parameters)
    {
        SensorManager sensorManager = this.sensorManager;
        Sensor sensor = this.sensor;

        if (sensorManager == null || sensor == null) return;

        ProximityListener listener = this.listener;

        // The listener is reused across restarts, so stop always unregisters the same object that
        // start registered.
        if (listener == null)
        {
            listener = new ProximityListener(this);
            this.listener = listener;
        }

        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void stop(Map parameters)
    {
        SensorManager sensorManager = this.sensorManager;
        ProximityListener listener = this.listener;

        if (sensorManager == null || listener == null) return;

        sensorManager.unregisterListener(listener);
    }
}
