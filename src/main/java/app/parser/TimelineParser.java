/*
 * Reads a JSON object with android.util.JsonReader into a SampleSeries of SampleLists, each
 * holding ActivityFeatures nodes. At the top level, "a" is an array of list objects and "z" is the
 * class count. In each list, "m" is the array of nodes and "z" the count. Unknown keys are skipped
 * at every level, and order is kept, so each node's position in its list is the index that child
 * links use. Malformed input fails with IOException, IllegalStateException or
 * NumberFormatException from the reader.
 */
package app.parser;

import android.util.JsonReader;
import android.util.JsonToken;
import app.model.ActivityFeatures;
import app.model.SampleList;
import app.model.SampleSeries;

import java.io.IOException;
import java.util.ArrayList;

public abstract class TimelineParser {
    public static SampleSeries parseTimeline(JsonReader reader) throws IOException {
        SampleSeries result = new SampleSeries();
        // The class count comes only from the top-level "z", and stays 0 when it is absent.
        result.classCount = 0;
        // Each opening beginObject is paired with endObject after its member loop, and each
        // beginArray with endArray.
        reader.beginObject();
        while (reader.hasNext()) {
            reader.peek();
            // A member name must come next at this point, so any other token means malformed input
            // and fails here with this message.
            if (reader.peek() != JsonToken.NAME) {
                throw new IllegalStateException("Expected a name but was ".concat(String.valueOf(reader.peek())));
            }
            String name = reader.nextName();
            if (!name.equals("a")) {
                if (!name.equals("z")) {
                    reader.skipValue();
                    continue;
                }
                // nextInt accepts only a whole number, so "z": 3.5 throws NumberFormatException
                // and the parse fails.
                result.classCount = reader.nextInt();
                continue;
            }
            // Each element of "a" becomes one SampleList, in array order. An empty array adds no
            // lists, and a repeated "a" appends more.
            reader.beginArray();
            while (reader.hasNext()) {
                SampleList sampleList = new SampleList();
                reader.beginObject();
                while (reader.hasNext()) {
                    reader.peek();
                    if (reader.peek() != JsonToken.NAME) {
                        throw new IllegalStateException("Expected a name but was ".concat(String.valueOf(reader.peek())));
                    }
                    String listKey = reader.nextName();
                    if (!listKey.equals("m")) {
                        if (!listKey.equals("z")) {
                            reader.skipValue();
                            continue;
                        }
                        // The list's own "z" is separate from the top-level class count.
                        sampleList.count = reader.nextInt();
                        continue;
                    }
                    reader.beginArray();
                    while (reader.hasNext()) {
                        ActivityFeatures features = new ActivityFeatures();
                        // Keys that a node does not contain leave those fields as new
                        // ActivityFeatures left them.
                        reader.beginObject();
                        while (reader.hasNext()) {
                            reader.peek();
                            if (reader.peek() != JsonToken.NAME) {
                                throw new IllegalStateException("Expected a name but was ".concat(String.valueOf(reader.peek())));
                            }
                            String key = reader.nextName();
                            switch (key) {
                                case "c":
                                    // "c" is the index of the right child and "y" the index of the
                                    // left one. TreeEvaluator follows them by position in the same
                                    // list.
                                    features.rightChild = reader.nextInt();
                                    break;
                                case "d": {
                                    reader.peek();
                                    // Only a BOOLEAN token is accepted here; anything else throws
                                    // with "Expected a boolean".
                                    if (reader.peek() != JsonToken.BOOLEAN) {
                                        throw new IllegalStateException("Expected a boolean but was "
                                                .concat(String.valueOf(reader.peek())));
                                    }
                                    features.leaf = reader.nextBoolean();
                                    break;
                                }
                                case "e":
                                    // "e" becomes the class index that TreeEvaluator reports when
                                    // it stops at this node.
                                    features.index = reader.nextInt();
                                    break;
                                case "j": {
                                    reader.beginArray();
                                    ArrayList<Double> values = new ArrayList<>();
                                    while (reader.hasNext()) {
                                        values.add(Double.valueOf(reader.nextDouble()));
                                    }
                                    reader.endArray();
                                    // The boxed list is copied into a primitive array of exactly
                                    // that length, so [0.1, 0.9] gives a double[2] and an empty
                                    // array gives a double[0].
                                    double[] samples = new double[values.size()];
                                    for (int i = 0; i < values.size(); i++) {
                                        samples[i] = values.get(i);
                                    }
                                    features.classValues = samples;
                                    break;
                                }
                                case "l":
                                    // "l" picks which entry of the input values TreeEvaluator
                                    // compares with "t".
                                    features.featureIndex = reader.nextInt();
                                    break;
                                case "t":
                                    features.threshold = reader.nextDouble();
                                    break;
                                case "u":
                                    // "u" is read and thrown away. Because it is read with
                                    // nextDouble, a value that is not a number still fails the
                                    // parse, unlike unknown keys, which skipValue accepts.
                                    reader.nextDouble();
                                    break;
                                case "y":
                                    features.leftChild = reader.nextInt();
                                    break;
                                case "z":
                                    // A node's "z" goes to mode, separate from the count fields
                                    // that use "z" at the other levels.
                                    features.mode = reader.nextInt();
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        // Nodes are appended in array order, so the first node is at index 0.
                        sampleList.items.add(features);
                    }
                    reader.endArray();
                }
                reader.endObject();
                result.items.add(sampleList);
            }
            reader.endArray();
        }
        // Closing the top-level object is the last step. Nothing after it in the stream is read.
        reader.endObject();
        return result;
    }
}
