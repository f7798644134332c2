/*
 * Serializable error record holding a message and, when built from an exception, that exception.
 */
package app.location3;

import java.io.Serializable;

public final class ErrorData implements Serializable {

    public final String errorMessage;
    public Throwable throwable;

    public ErrorData(Exception exception) {
        errorMessage = exception.getMessage();
        throwable = exception;
    }

    /**
     * throwable stays null here, so toString prints throwable=null.
     */
    public ErrorData(String message){
        errorMessage = message;
    }

    @Override
    public String toString() {
        return "ModelErrorData{" +
                "errorMessage='" + errorMessage + '\'' +
                ", throwable=" + throwable +
                '}';
    }
}
