package app.motion;

// Summary statistics of the samples in one window.
public final class MotionFeatures {

    public double meanMagnitude; // mean of the summed absolute acceleration components

    public double[] meanAccel; // per-axis means of the acceleration direction

    /**
     * Stays null unless StationaryClassifier.usesGravity is set.
     */
    public double[] meanLateGravity; // gravity direction of the last window

    public double[] meanAbsAccel; // per-axis means of the absolute acceleration components

    public double meanRotation; // mean of the summed absolute rotation components

    /**
     * Stays null, and meanRotation stays 0, unless usesGyro is set.
     */
    public double[] meanAbsRotation; // per-axis means of the absolute rotation components

}
