/*
 * Unchecked SDK error that carries an int result code next to its message. The static helper turns
 * any exception into one of these and throws it.
 */
package com.draradex.android.sdk;

/**
 * An error raised by the Draradex SDK, with a result code and a message.
 */
public class DraradexSdkRuntimeException extends RuntimeException {

    /**
     * Fixed at construction and never changed afterwards.
     */
    private final int code;

    public DraradexSdkRuntimeException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * @return the result code, 500 for a failed request
     */
    public int getCode() {
        return code;
    }

    /**
     * Rethrows a DraradexSdkRuntimeException as it is and wraps any other exception in one with
     * code 500.
     *
     * @param e the exception to throw
     */
    public static void throwDraradexSdkRuntimeException(Exception e) {
        if (e instanceof DraradexSdkRuntimeException) {
            // Rethrown unchanged, so its own code is kept and not replaced by 500.
            throw (DraradexSdkRuntimeException) e;
        }
        DraradexSdkRuntimeException wrapped = new DraradexSdkRuntimeException(500, e.getMessage());
        // The original exception becomes the cause, so its stack trace stays reachable. The
        // message is copied from it and may be null.
        wrapped.initCause(e);
        throw wrapped;
    }
}
