/*
 * Wraps a Properties object, possibly null, with reads and writes that tolerate a null table:
 * reads then return null or 0 and writes do nothing.
 */
package app.clientstore.engine;

import java.util.Properties;
import java.util.logging.Logger;

public abstract class EngineProperties {

    public final Properties properties;

    public final Properties getProperties() {
        return properties;
    }

    // returns 0 when the property is missing, blank or not a number
    public final int getInt(String name) {
        if (properties != null) {
            String value = properties.getProperty(name);
            if (value != null) {
                String trimmed = value.trim();
                if (trimmed.length() > 0) {
                    try {
                        // The trimmed value is parsed, so text with surrounding spaces, such as
                        // " 5", gives 5.
                        return Integer.parseInt(trimmed);
                    } catch (NumberFormatException ignored) {
                        Logger.getLogger("LocationEngineProperties");
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Returns the raw, untrimmed value, or null when the key or the table is missing.
     */
    public final String getString(String key) {
        String value = null;

        if (properties != null) {
            value = properties.getProperty(key);
        }

        return value;
    }

    /**
     * Ignores null and blank values, so a key cannot be set to empty text this way. Non-blank
     * values are stored as given, spaces included; " 5" is stored as " 5", and getInt reads it
     * back as 5.
     */
    public final void setProperty(String key, String value) {
        if (properties != null) {

            if (value != null) {
                String trimmed = value.trim();
                if (trimmed.length() > 0) {
                    properties.put(key, value);
                }
            }

        }
    }

    public EngineProperties(Properties props) {
        properties = props;
    }
}
