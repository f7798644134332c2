/*
 * Callback that receives each averaged sample from a SampleAccumulator.
 */
package app.sensors2;

import app.location3.SensorData;

public interface SampleListener {
    void onSample(SensorData data);
}
