/*
 * Returns the dot product divided by both Euclidean norms, and throws when the lengths differ.
 * Each norm gets 1e-10 added, so a zero vector gives 0 instead of NaN, and (1,0) with (1,0) gives
 * just under 1.
 */
package app.listeners;

public abstract class VectorMath {

    public static double cosineSimilarity(double[] vecA, double[] vecB) {
        if (vecA.length != vecB.length) {
            throw new RuntimeException("vectors have incompatible dimensions");
        }
        double dotProduct = 0.0;
        for (int i = 0; i < vecA.length; i++) {
            dotProduct += vecA[i] * vecB[i];
        }
        double normA = 0.0;
        for (int i = 0; i < vecA.length; i++) {
            normA += vecA[i] * vecA[i];
        }
        double normB = 0.0;
        for (int i = 0; i < vecB.length; i++) {
            normB += vecB[i] * vecB[i];
        }
        double cosSimilarity = dotProduct / (Math.sqrt(normA) + 1e-10);
        cosSimilarity = cosSimilarity / (Math.sqrt(normB) + 1e-10);
        return cosSimilarity;
    }
}
