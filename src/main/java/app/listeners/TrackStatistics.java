/*
 * Computes summary numbers over a window of three-axis samples: radii, their extremes and spread,
 * centroids, per-axis variance, and cosine-based measures. The cosine-based measures are mapped
 * through -log(max(1 - x, 1e-10)), so 0 maps to 0 and values at or above 1 cap near 23.03. Empty
 * or null windows give zero, a zero vector or null instead of throwing, except in
 * weightedCentroidNorm, which requires a non-null buffer.
 */
package app.listeners;

import app.location3.SensorData;
import app.location3.SensorDataBuffer;

public abstract class TrackStatistics {

    /**
     * Builds one vector per axis holding each sample's offset from the first sample, with index 0
     * left at zero. It averages the absolute cosines of the three axis pairs before taking the
     * log.
     */
    public static double logAngularSpread(SensorDataBuffer samples) {
        int n = samples != null ? samples.count : 0;
        if (n <= 0) {
            return 0;
        }
        double[][] vectors = new double[3][n];
        for (int i = 1; i < n; i++) {
            vectors[0][i] = samples.get(i).x - samples.get(0).x;
            vectors[1][i] = samples.get(i).y - samples.get(0).y;
            vectors[2][i] = samples.get(i).z - samples.get(0).z;
        }
        double angularDispersion = 0;
        angularDispersion += Math.abs(VectorMath.cosineSimilarity(vectors[0], vectors[1])) / 3;
        angularDispersion += Math.abs(VectorMath.cosineSimilarity(vectors[0], vectors[2])) / 3;
        angularDispersion += Math.abs(VectorMath.cosineSimilarity(vectors[1], vectors[2])) / 3;
        angularDispersion = -Math.log(Math.max(1 - angularDispersion, 1e-10));
        return angularDispersion;
    }

    /**
     * Returns the Euclidean norm of each sample, or null for an empty window.
     */
    public static double[] radii(SensorDataBuffer samples) {
        int n = samples != null ? samples.count : 0;
        if (n <= 0) {
            return null;
        }
        double[] distances = new double[n];
        for (int i = 0; i < n; i++) {
            double x = samples.get(i).x;
            double y = samples.get(i).y;
            double z = samples.get(i).z;
            distances[i] = Math.sqrt(x * x + y * y + z * z);
        }
        return distances;
    }

    /**
     * Returns 0 for an empty window. Otherwise it returns the largest radius, scanning from
     * -Double.MAX_VALUE.
     */
    public static double maxRadius(SensorDataBuffer samples) {
        if (samples == null || samples.count <= 0) {
            return 0;
        }
        double[] distances = radii(samples);
        double distanceMax = -Double.MAX_VALUE;
        for (int i = 0; i < distances.length; i++) {
            if (distances[i] > distanceMax) {
                distanceMax = distances[i];
            }
        }
        return distanceMax;
    }

    /**
     * Returns 0 for an empty window, otherwise the smallest radius.
     */
    public static double minRadius(SensorDataBuffer samples) {
        if (samples == null || samples.count <= 0) {
            return 0;
        }
        double[] distances = radii(samples);
        double distanceMin = Double.MAX_VALUE;
        for (int i = 0; i < distances.length; i++) {
            if (distances[i] < distanceMin) {
                distanceMin = distances[i];
            }
        }
        return distanceMin;
    }

    /**
     * Gives the sample standard deviation of the radii, dividing by n - 1 and using the sum of
     * squares. Example: radii 1 and 3 give sum 4 and sqSum 10, then (10 - 16/2) / 1 = 2, and sqrt
     * gives about 1.414.
     */
    public static double radiusStdDev(SensorDataBuffer samples) {
        if (samples == null || samples.count <= 1) {
            return 0;
        }
        double[] distances = radii(samples);
        double distanceSum = 0;
        double stdDev = 0;
        if (distances.length > 1) {
            double sqSum = 0;
            for (int i = 0; i < distances.length; i++) {
                distanceSum += distances[i];
                sqSum += distances[i] * distances[i];
            }
            stdDev = sqSum - (distanceSum * distanceSum / distances.length);
            stdDev /= (distances.length - 1);
        }
        stdDev = Math.sqrt(stdDev);
        return stdDev;
    }

    /**
     * Returns the per-axis mean, or a zero vector for an empty window.
     */
    public static double[] centroid(SensorDataBuffer samples) {
        int n = samples != null ? samples.count : 0;
        double[] centroid = new double[3];
        if (n <= 0) {
            return centroid;
        }
        for (int i = 0; i < n; i++) {
            SensorData sample = samples.get(i);
            centroid[0] += sample.x;
            centroid[1] += sample.y;
            centroid[2] += sample.z;
        }
        centroid[0] /= n;
        centroid[1] /= n;
        centroid[2] /= n;
        return centroid;
    }

    /**
     * Sample i gets weight i + 1, and each sum is divided by n. Example: two samples with x = 1
     * and y = z = 0 give (1 + 2) / 2 = 1.5.
     */
    public static double weightedCentroidNorm(SensorDataBuffer samples) {
        int n = samples.count;
        if (n <= 0) {
            return 0;
        }
        double[] centroid = new double[3];
        for (int i = 0; i < n; i++) {
            SensorData sample = samples.get(i);
            centroid[0] += sample.x * (i + 1);
            centroid[1] += sample.y * (i + 1);
            centroid[2] += sample.z * (i + 1);
        }
        centroid[0] /= n;
        centroid[1] /= n;
        centroid[2] /= n;
        double centroidNorm = Math.sqrt(centroid[0] * centroid[0] + centroid[1] * centroid[1] + centroid[2] * centroid[2]);
        return centroidNorm;
    }

    /**
     * Divides the centroid's norm by the mean sample norm. This ratio is at most about 1, reaching
     * 1 when all samples point the same way, which maps to about 23.03. Opposite samples that
     * cancel give 0.
     */
    public static double logRadialDispersion(SensorDataBuffer samples) {
        int n = samples != null ? samples.count : 0;
        if (n <= 0) {
            return 0;
        }
        double[] centroid = centroid(samples);
        double centroidNorm = Math.sqrt(centroid[0] * centroid[0] + centroid[1] * centroid[1] + centroid[2] * centroid[2]);
        double meanNorm = 0;
        for (int i = 0; i < n; i++) {
            SensorData sample = samples.get(i);
            meanNorm += Math.sqrt(sample.x * sample.x + sample.y * sample.y + sample.z * sample.z);
        }
        meanNorm /= n;
        double radialDispersion = centroidNorm / (meanNorm + 1e-10);
        radialDispersion = -Math.log(Math.max(1 - radialDispersion, 1e-10));
        return radialDispersion;
    }

    /**
     * Averages the absolute cosine between consecutive offset vectors, pairs (1,2) through
     * (n-2,n-1), over n - 2 pairs. Windows of two or fewer samples give 0.
     */
    public static double logAngularTurn(SensorDataBuffer samples) {
        int n = samples != null ? samples.count : 0;
        if (n <= 2) {
            return 0;
        }
        double[][] vectors = new double[n][3];
        for (int i = 1; i < n; i++) {
            vectors[i][0] = samples.get(i).x - samples.get(0).x;
            vectors[i][1] = samples.get(i).y - samples.get(0).y;
            vectors[i][2] = samples.get(i).z - samples.get(0).z;
        }
        double angularTurn = 0;
        for (int i = 2; i < n; i++) {
            angularTurn += Math.abs(VectorMath.cosineSimilarity(vectors[i], vectors[i - 1])) / (n - 2);
        }
        angularTurn = -Math.log(Math.max(1 - angularTurn, 1e-10));
        return angularTurn;
    }

    /**
     * Gives the per-axis sample variance with an n - 1 divisor, or zeros when fewer than two
     * samples exist.
     */
    public static double[] variance(SensorDataBuffer samples) {
        int n = samples != null ? samples.count : 0;
        double[] variances = new double[3];
        if (n <= 1) {
            return variances;
        }
        double[] sum = new double[3];
        double[] sqSum = new double[3];
        for (int i = 0; i < n; i++) {
            SensorData sample = samples.get(i);
            double x = sample.x;
            sum[0] += x;
            sqSum[0] += x * x;
            double y = sample.y;
            sum[1] += y;
            sqSum[1] += y * y;
            double z = sample.z;
            sum[2] += z;
            sqSum[2] += z * z;
        }
        variances[0] = (sqSum[0] - sum[0] * sum[0] / n) / (n - 1);
        variances[1] = (sqSum[1] - sum[1] * sum[1] / n) / (n - 1);
        variances[2] = (sqSum[2] - sum[2] * sum[2] / n) / (n - 1);
        return variances;
    }
}
