/*
 * Averages raw three-axis readings into 66 ms buckets and hands each bucket's mean to a
 * SampleListener as one SensorData. accumulate converts the sensor timestamp to wall-clock
 * milliseconds, closes a finished bucket if the reading falls past its boundary, and then adds the
 * reading to the current bucket.
 */
package app.sensors2;

import app.location3.SensorData;
import java.util.concurrent.TimeUnit;

public final class SampleAccumulator {

    public double[] sums;
    public int sampleCount;
    public long nextSampleTime;
    public final SampleListener listener;

    public SampleAccumulator(SampleListener listener) {
        this.listener = listener;
        // The first bucket ends 66 ms after construction.
        this.nextSampleTime = System.currentTimeMillis() + 66L;
        this.sums = new double[3];
        this.sampleCount = 0;
    }

    public final void accumulate(long timestamp, float[] values) {
        SampleListener sampleListener = listener;
        if (sampleListener != null) {
            double[] sumsArr = sums;
            if (sumsArr != null) {
                // Treats the timestamp as nanoTime-based and maps it to wall time by adding its
                // offset from now to currentTimeMillis.
                long sampleTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(
                    timestamp - System.nanoTime(), TimeUnit.NANOSECONDS);
                // A result more than a year (31536000000 ms) away is taken as epoch nanoseconds
                // instead, and anything still more than 20 s off falls back to the current time.
                if (Math.abs(System.currentTimeMillis() - sampleTime) > 31536000000L) {
                    sampleTime = TimeUnit.MILLISECONDS.convert(timestamp, TimeUnit.NANOSECONDS);
                }
                if (Math.abs(System.currentTimeMillis() - sampleTime) > 20000L) {
                    sampleTime = System.currentTimeMillis();
                }

                if (sampleTime > nextSampleTime) {
                    // Example: with the boundary at 1000 and a sample at 1140, the boundary moves
                    // to 1066, then 1132, then 1198, and the mean is stamped 1198 - 33 = 1165.
                    while (nextSampleTime < sampleTime) {
                        nextSampleTime += 66L;
                    }
                    long outputTime = nextSampleTime;
                    if (sampleCount > 0) {
                        double divisor = sampleCount;
                        sampleListener.onSample(new SensorData(outputTime - 33L,
                            sumsArr[0] / divisor, sumsArr[1] / divisor, sumsArr[2] / divisor));
                        sums = new double[3];
                        sampleCount = 0;
                    }
                }

                // The reading that closed a bucket counts toward the new one; values must hold at
                // least three entries.
                double[] currentSums = sums;
                for (int i = 0; i < 3; i++) {
                    currentSums[i] += (double) values[i];
                }
                sampleCount += 1;
            }
        }
    }
}
