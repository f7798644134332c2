/*
 * Builds the engine's property set from a bundled asset properties file, then adds the device's
 * SDK level under the key sdk_int.
 */
package app.clientstore;

import android.content.Context;
import android.os.Build;

import app.clientstore.engine.EngineProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AssetConfig extends EngineProperties {

    public AssetConfig(final Context applicationContext) {
        super(new Properties());

        // A missing or unreadable asset is swallowed here, so the object still builds, holding
        // whatever was loaded before the failure plus sdk_int.
        try (InputStream stream = applicationContext.getAssets().open("draradex.properties")) {
            this.getProperties().load(stream);
        }
        catch (IOException e) {
            // ignore
        }

        this.setProperty("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
    }
}
