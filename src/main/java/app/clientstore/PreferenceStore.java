package app.clientstore;

import android.content.Context;
import android.content.SharedPreferences;

import app.clientstore.engine.ResourceHolder;

public final class PreferenceStore implements ResourceHolder {

    public final SharedPreferences prefs;

    public PreferenceStore(final Context applicationContext) {
        // Mode 0 is private mode, so only this app can read the "Draradex" preferences.
        this.prefs = applicationContext.getSharedPreferences("Draradex", 0);
    }

    @Override
    public final void close() {
    }

}
