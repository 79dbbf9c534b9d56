/*
 * Checked exception with a message, a cause or both; thrown for a missing config resource or an
 * unknown style id.
 */
package com.fennomex.vengine.datatype;

/**
 * The engine's and the app's checked exception.
 */
public class ViolinException extends Exception {

    public ViolinException(String message) {
        super(message);
    }

    public ViolinException(String message, Throwable cause) {
        super(message, cause);
    }

    public ViolinException(Throwable cause) {
        super(cause);
    }
}
