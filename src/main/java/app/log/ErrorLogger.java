package app.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * Abstract, so it cannot be instantiated; only the static method is used.
 */
public abstract class ErrorLogger {
    /**
     * ex must be non-null.
     */
    public static void logError(String category, Exception ex) {
        final StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        // The trace is formatted but nothing is written to the logger.
        Logger.getLogger(category);
        sw.toString();
    }
}
