package app.motion;

import java.util.List;

import app.clientstore.engine.ResourceHolder;
import app.model.ActivityDataArray;

// Base type for the classifiers that work on windows of activity data.

public abstract class Classifier implements ResourceHolder {

    // Resets the classifier's state.
    public abstract void reset();

    // Applies the classifier's logic to the given windows and writes the outcome into outData.
    public abstract void classify(List<ActivityDataArray> windowDataList, ActivityDataArray outData);

}
