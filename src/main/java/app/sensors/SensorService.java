/*
 * Samples the default accelerometer for a SampleAccumulator. beginSampling registers the shared
 * SensorEventForwarder at the UI delay rate and stores the accumulator only if registration
 * succeeds; the forwarder reads that field on each event. stopSampling clears the accumulator and
 * unregisters. isEnabled reports whether any accelerometer exists.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.sensors2.AccelDataService;
import app.sensors2.SampleAccumulator;

import java.util.List;

public final class SensorService extends AccelDataService {
	public SampleAccumulator accumulator;
	/**
	 * Built with this during construction; the same forwarder is registered and unregistered on
	 * every cycle.
	 */
	public SensorEventForwarder eventListener = new SensorEventForwarder(this);
	public SensorManager sensorManager;
	
	public SensorService(Context context) {
		this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}
	
	@Override
	public final boolean isEnabled() {
		SensorManager sensorManager = this.sensorManager;
		if(sensorManager != null) {
			List sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			return (sensorList != null && sensorList.size() > 0);
		}
		else {
			return false;
		}
	}
	
	@Override
	public final boolean beginSampling(SampleAccumulator listener) {
		boolean started = false;
		if(sensorManager != null & eventListener != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			started = sensorManager.registerListener(eventListener, sensor, SensorManager.SENSOR_DELAY_UI);
			// If registration fails, any previous accumulator stays in place and false is
			// returned.
			if(started) {
				this.accumulator = listener;
			}
		}
		return started;
	}
	
	@Override
	public final void stopSampling() {
		SensorManager sensorManager = this.sensorManager;
		SensorEventForwarder eventListener = this.eventListener;
		if(sensorManager != null && eventListener != null) {
			// Clearing first means an event delivered before unregistering finishes finds no
			// accumulator and is dropped.
			this.accumulator = null;
			sensorManager.unregisterListener(eventListener);
		}
	}
}
