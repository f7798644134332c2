package app.parser;

import app.model.ActivityFeatures;
import app.model.FeatureVector;
import app.model.SampleList;

public abstract class TreeEvaluator {
    /**
     * Walks nodes from index until one has leaf set. If values[featureIndex] is below threshold it
     * goes to leftChild, otherwise to rightChild.
     */
    public static FeatureVector evaluate(SampleList sampleList, int index, double[] values) {
        while (true) {
            ActivityFeatures node = (ActivityFeatures) sampleList.items.get(index);
            if (node.leaf) {
                return new FeatureVector(node.index, node.classValues);
            }

            if (values[node.featureIndex] < node.threshold) {
                index = node.leftChild;
            } else {
                index = node.rightChild;
            }
        }
    }
}
