/*
 * Sets outData.deviceHolding from averages over every window except the first. Each window
 * contributes per-axis values from TrackStatistics.variance of the accelerometer, and of the
 * gyroscope when usesGyro is set, plus the accelerometer centroid; with usesGravity the last
 * window's gravity centroid is kept too. With both gravity and gyroscope, the decision compares
 * that gravity direction with the one kept in previous from the prior call and looks at how
 * rotation splits across axes. Otherwise it looks only at accelerometer figures. reset and close
 * both drop previous, so the next call can't take the stable-gravity path.
 */
package app.motion;

import java.util.List;

import app.activity2.ActivityServiceContext;
import app.listeners.TrackStatistics;
import app.location3.SensorDataBuffer;
import app.model.ActivityDataArray;
import app.sensors2.BaseSensorDataService;

// Decides whether the device is being held, from motion features averaged over the windows.

public final class StationaryClassifier extends Classifier {

    /**
     * Read once from the sensor service at construction; they fix which features are computed and
     * which decision path runs.
     */
    public final boolean usesGravity, usesGyro;

    /**
     * Features from the last call, used to measure the change in meanLateGravity. Only set when
     * both flags are on.
     */
    public MotionFeatures previous;

    @Override
    public void close() {
        this.previous = null;
    }

    @Override
    public void reset() {
        this.previous = null;
    }

    @Override
    public void classify(List<ActivityDataArray> windowDataList, ActivityDataArray outData) {
        // A list of fewer than two windows leaves outData untouched, since window 0 is not
        // averaged.
        if (windowDataList.size() > 1) {
            int windows = windowDataList.size();
            double[] sumAbsAccel = new double[3];
            double[] sumAbsRotation = new double[3];
            double[] sumAccel = new double[3];
            double[] sumLateGravity = new double[3];
            double sumMagnitude = 0;
            double sumRotation = 0;
            int accelCount = 0;
            int rotationCount = 0;
            int lateGravityCount = 0;
            // the first window is not included in the averages
            for (int i = 1; i < windows; i++) {
                // Window 0 is skipped.
                ActivityDataArray window = windowDataList.get(i);
                SensorDataBuffer accelSample = window.accel;
                double[] accel = TrackStatistics.variance(accelSample);
                double absX = Math.abs(accel[0]);
                double absY = Math.abs(accel[1]);
                double absZ = Math.abs(accel[2]);
                // Magnitude is the sum of the absolute per-axis values, e.g. (0.001, -0.002,
                // 0.0005) adds 0.0035.
                sumMagnitude = absX + absY + absZ + sumMagnitude;
                sumAbsAccel[0] += absX;
                sumAbsAccel[1] += absY;
                sumAbsAccel[2] += absZ;
                double[] accelDirection = TrackStatistics.centroid(accelSample);
                sumAccel[0] += accelDirection[0];
                sumAccel[1] += accelDirection[1];
                sumAccel[2] += accelDirection[2];
                accelCount++;
                if (usesGyro) {
                    double[] rotation = TrackStatistics.variance(window.gyro);
                    double absRotX = Math.abs(rotation[0]);
                    double absRotY = Math.abs(rotation[1]);
                    double absRotZ = Math.abs(rotation[2]);
                    sumRotation = absRotX + absRotY + absRotZ + sumRotation;
                    sumAbsRotation[0] += absRotX;
                    sumAbsRotation[1] += absRotY;
                    sumAbsRotation[2] += absRotZ;
                    rotationCount++;
                }
                // Only the last window adds to the late sum, so lateGravityCount is at most 1 and
                // the mean is that window's gravity direction.
                if (usesGravity && i + 1 == windows) {
                    double[] lateGravity = TrackStatistics.centroid(window.gravity);
                    sumLateGravity[0] += lateGravity[0];
                    sumLateGravity[1] += lateGravity[1];
                    sumLateGravity[2] += lateGravity[2];
                    lateGravityCount++;
                }
            }
            MotionFeatures windowFeatures = new MotionFeatures();
            // accelCount is windows - 1, at least 1 here, and rotationCount equals it when
            // usesGyro is set, so these divisions never divide by zero; lateGravityCount is 1 when
            // usesGravity is set.
            windowFeatures.meanMagnitude = sumMagnitude / accelCount;
            windowFeatures.meanAbsAccel = new double[]{sumAbsAccel[0] / accelCount, sumAbsAccel[1] / accelCount, sumAbsAccel[2] / accelCount};
            windowFeatures.meanAccel = new double[]{sumAccel[0] / accelCount, sumAccel[1] / accelCount, sumAccel[2] / accelCount};
            if (usesGyro) {
                windowFeatures.meanRotation = sumRotation / rotationCount;
                windowFeatures.meanAbsRotation = new double[]{sumAbsRotation[0] / rotationCount, sumAbsRotation[1] / rotationCount, sumAbsRotation[2] / rotationCount};
            }
            if (usesGravity) {
                windowFeatures.meanLateGravity = new double[]{sumLateGravity[0] / lateGravityCount, sumLateGravity[1] / lateGravityCount, sumLateGravity[2] / lateGravityCount};
            }
            boolean device_is_holding = false;
            if (usesGravity && usesGyro) {
                // With no previous features the difference stays at Double.MAX_VALUE, which fails
                // the < 0.03 stable-gravity test.
                double previousMeanLateGravityDiff = Double.MAX_VALUE;
                if (previous != null) {
                    double[] previousMeanLateGravity = previous.meanLateGravity;
                    double[] currentMeanLateGravity = windowFeatures.meanLateGravity;
                    previousMeanLateGravityDiff = Math.abs(previousMeanLateGravity[0] - currentMeanLateGravity[0]) + Math.abs(previousMeanLateGravity[1] - currentMeanLateGravity[1]) + Math.abs(previousMeanLateGravity[2] - currentMeanLateGravity[2]);
                }
                // Stored before the decision runs, so it is replaced on every call that has both
                // flags, whatever the outcome.
                previous = windowFeatures;
                // Share of total rotation on the quietest axis; it stays 0 when meanRotation is 0.
                // E.g. per-axis (0.002, 0.001, 0.007) with meanRotation 0.01 picks axis 1, a share
                // of 0.1.
                double smallestRotationShare = 0;
                if (windowFeatures.meanRotation > 0) {
                    double[] windowFeatures_meanAbsRotation = windowFeatures.meanAbsRotation;
                    double smallestRotation = windowFeatures_meanAbsRotation[0];
                    int smallestAxis = 0;
                    if (windowFeatures_meanAbsRotation[1] < smallestRotation) {
                        smallestAxis = 1;
                        smallestRotation = windowFeatures_meanAbsRotation[1];
                    }
                    if (windowFeatures_meanAbsRotation[2] < smallestRotation) {
                        smallestAxis = 2;
                    }
                    smallestRotationShare = Math.abs(windowFeatures_meanAbsRotation[smallestAxis]) / windowFeatures.meanRotation;
                }
                // Checked in order: a gravity L1 change under 0.03 or an accel magnitude under
                // 0.0007 means not holding; rotation under 0.0001 (or NaN) means holding; a
                // quietest-axis share under 0.009 means not holding; under 0.05 it depends on |x|
                // + |y| of the accel direction reaching 0.75; a larger share means holding.
                if (previousMeanLateGravityDiff < 0.03 || windowFeatures.meanMagnitude < 0.0007) {
                    device_is_holding = false;
                } else if (!(windowFeatures.meanRotation >= 0.0001)) {
                    device_is_holding = true;
                } else if (smallestRotationShare < 0.009) {
                    device_is_holding = false;
                } else if (smallestRotationShare < 0.05) {
                    device_is_holding = !(Math.abs(windowFeatures.meanAccel[0]) + Math.abs(windowFeatures.meanAccel[1]) < 0.75);
                } else {
                    device_is_holding = true;
                }
            } else if (windowFeatures.meanMagnitude < 0.0007) {
                device_is_holding = false;
            } else if (windowFeatures.meanAbsAccel[2] < 0.1 && windowFeatures.meanAbsAccel[0] >= windowFeatures.meanAbsAccel[2] && windowFeatures.meanAbsAccel[1] >= windowFeatures.meanAbsAccel[2]) {
                device_is_holding = false;
            } else {
                // Otherwise holding when |x| + |y| of the accel direction is at least 0.75 or the
                // magnitude lies in [0.002, 0.5); e.g. magnitude 0.01 means holding whatever the
                // direction, while 0.6 with |x| + |y| of 0.5 does not.
                device_is_holding = !(Math.abs(windowFeatures.meanAccel[0]) + Math.abs(windowFeatures.meanAccel[1]) < 0.75) || !(windowFeatures.meanMagnitude < 0.002 || windowFeatures.meanMagnitude >= 0.5);
            }
            outData.deviceHolding = device_is_holding;
        }
    }

    public StationaryClassifier(ActivityServiceContext context) {
        BaseSensorDataService _sensorDataService = context.getSensorDataService();
        this.usesGravity = _sensorDataService.isGravityEnabled();
        this.usesGyro = _sensorDataService.isGyroscopeEnabled();
    }

}
