package app.clientstore.engine;

/**
 * A part that holds resources until it is closed.
 */
public interface Listener {
    void close();
}
