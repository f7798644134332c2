/*
 * Passes accelerometer events from SensorManager to the SampleAccumulator that SensorService
 * currently holds, as the event timestamp and value array. Events of other sensor types are
 * ignored, and events that arrive while no accumulator is set are dropped. Any exception is only
 * printed.
 */
package app.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.sensors2.SampleAccumulator;

public final class SensorEventForwarder implements SensorEventListener {
	public SensorService service;
	
	public SensorEventForwarder(SensorService service) {
		this.service = service;
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public final void onSensorChanged(SensorEvent event) {
		SensorService service = this.service;
		if(service != null) {
			try {
				if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					SampleAccumulator listener = service.accumulator;
					if(listener != null) {
						listener.accumulate(event.timestamp, event.values);
					}			
				}
			}
			catch(Exception exception) {
				exception.printStackTrace();
			}
		}
	}
}
