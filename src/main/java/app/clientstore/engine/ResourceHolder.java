/*
 * Declares a single close method for parts that hold resources until they are released.
 */
package app.clientstore.engine;

/**
 * A part that holds resources until it is closed.
 */
public interface ResourceHolder {
    void close();
}
