/*
 * Reads sdk_int from the engine properties, cast to AssetConfig, and compares it with the Android
 * O API level.
 */
package app.listeners;

import android.os.Build;

import app.clientstore.AssetConfig;
import app.clientstore.engine.EngineProperties;

public abstract class AndroidVersion {

    public static boolean isAtLeastOreo(EngineProperties props) {
        return ((AssetConfig) props).getInt("sdk_int") >= Build.VERSION_CODES.O;
    }
}
