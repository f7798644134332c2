package app.parser;

import app.json.JsonReader;
import app.json.JsonToken;
import app.model.ActivityFeatures;
import app.model.SampleList;
import app.model.SampleSeries;

import java.util.ArrayList;

/**
 * Reads a timeline into a SampleSeries. Top-level key "a" holds a sequence of lists, each list's
 * key "m" holds a sequence of feature nodes, and any other key except "z" is skipped.
 */
public abstract class TimelineParser {
    public static SampleSeries parseTimeline(JsonReader reader) {
        SampleSeries result = new SampleSeries();
        // Stays 0 when neither "z" nor any list appears.
        result.count = 0;
        // Each opening expect(3) is paired with expect(4) after its member loop, and each
        // expect(1) with expect(2).
        reader.expect(3);
        while (reader.hasNext()) {
            reader.peek();
            // Every member must start with a name token; any other token throws
            // IllegalStateException naming the token kind found.
            if (reader.peeked != 5) {
                throw new IllegalStateException("Expected a name but was ".concat(JsonToken.describe(reader.peek())));
            }
            String name = reader.currentName;
            // Consumes the name so the following read sees its value.
            reader.advance();
            if (!name.equals("a")) {
                if (!name.equals("z")) {
                    reader.skipValue();
                    continue;
                }
                result.count = reader.nextInt();
                continue;
            }
            reader.expect(1);
            while (reader.hasNext()) {
                SampleList sampleList = new SampleList();
                reader.expect(3);
                while (reader.hasNext()) {
                    reader.peek();
                    if (reader.peeked != 5) {
                        throw new IllegalStateException("Expected a name but was ".concat(JsonToken.describe(reader.peek())));
                    }
                    String listKey = reader.currentName;
                    reader.advance();
                    if (!listKey.equals("m")) {
                        if (!listKey.equals("z")) {
                            reader.skipValue();
                            continue;
                        }
                        sampleList.count = reader.nextInt();
                        continue;
                    }
                    reader.expect(1);
                    while (reader.hasNext()) {
                        ActivityFeatures features = new ActivityFeatures();
                        reader.expect(3);
                        while (reader.hasNext()) {
                            reader.peek();
                            if (reader.peeked != 5) {
                                throw new IllegalStateException("Expected a name but was ".concat(JsonToken.describe(reader.peek())));
                            }
                            String key = reader.currentName;
                            reader.advance();
                            // Keys not listed are skipped, so fields absent from the input keep
                            // their ActivityFeatures defaults.
                            switch (key) {
                                case "c":
                                    features.depth = reader.nextInt();
                                    break;
                                case "d": {
                                    reader.peek();
                                    // Only token kind 8 is accepted here; anything else throws
                                    // with "Expected a boolean".
                                    if (reader.peeked != 8) {
                                        throw new IllegalStateException("Expected a boolean but was "
                                                .concat(JsonToken.describe(reader.peeked)));
                                    }
                                    boolean flag = reader.stringValue == "true";
                                    reader.advance();
                                    features.flag = flag;
                                    break;
                                }
                                case "e":
                                    features.index = reader.nextInt();
                                    break;
                                // Copied into an exact-size array; an empty sequence gives a
                                // zero-length array, not null.
                                case "j": {
                                    reader.expect(1);
                                    ArrayList<Double> values = new ArrayList<>();
                                    while (reader.hasNext()) {
                                        values.add(Double.valueOf(reader.nextDouble()));
                                    }
                                    reader.expect(2);
                                    double[] samples = new double[values.size()];
                                    for (int i = 0; i < values.size(); i++) {
                                        samples[i] = values.get(i);
                                    }
                                    features.samples = samples;
                                    break;
                                }
                                case "l":
                                    features.count = reader.nextInt();
                                    break;
                                case "t":
                                    features.threshold = reader.nextDouble();
                                    break;
                                case "u":
                                    // "u" is consumed with nextDouble and discarded, not passed to
                                    // skipValue like unknown keys.
                                    reader.nextDouble();
                                    break;
                                case "y":
                                    features.steps = reader.nextInt();
                                    break;
                                case "z":
                                    features.mode = reader.nextInt();
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.expect(4);
                        sampleList.items.add(features);
                        // After the loop this holds the last node's "z", overwriting any
                        // list-level "z" read earlier.
                        sampleList.count = features.mode;
                    }
                    reader.expect(2);
                }
                reader.expect(4);
                result.items.add(sampleList);
                // Overwritten by each list, so it ends as the last list's count.
                result.count = sampleList.count;
            }
            reader.expect(2);
        }
        reader.expect(4);
        return result;
    }
}
