package app.parser;

import app.model.ActivityFeatures;
import app.model.FeatureVector;
import app.model.SampleList;

public abstract class TreeEvaluator {
    /**
     * Walks nodes from index until one has flag set. If values[count] is below threshold it goes
     * to steps, otherwise to depth.
     */
    public static FeatureVector evaluate(SampleList sampleList, int index, double[] values) {
        while (true) {
            ActivityFeatures node = (ActivityFeatures) sampleList.items.get(index);
            if (node.flag) {
                return new FeatureVector(node.index, node.samples);
            }

            if (values[node.count] < node.threshold) {
                index = node.steps;
            } else {
                index = node.depth;
            }
        }
    }
}
