/*
 * Wraps an input stream and changes nothing: FilterInputStream forwards every read, skip and mark
 * call to it.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream the activity model is read through. It passes the bytes of the underlying stream
 * through unchanged, and close closes that stream.
 */
public final class BinaryInputStream extends FilterInputStream {

    public BinaryInputStream(InputStream in) {
        super(in);
    }
}
