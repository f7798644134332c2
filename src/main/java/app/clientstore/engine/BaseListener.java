/*
 * Gives listeners a close that first stops them through flush and onStop, then releases them,
 * leaving start, stop and release to subclasses.
 */
package app.clientstore.engine;

import java.util.Map;

public abstract class BaseListener implements ResourceHolder {

    @Override
    public void close() {
        flush();
        release();
    }

    public abstract void start(Map params);

    public void onStart(Map params) {
        start(null);
    }

    public void onStop(Map params) {
        stop(params);
    }

    public abstract void stop(Map params);

    public abstract void release();

    public void flush() {
        onStop(null);
    }
}
