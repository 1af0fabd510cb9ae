package com.fentatra.base.exception;

/**
 * An error in Fentatra itself rather than in what the user asked for.
 */
public class FentatraBugException extends RuntimeException {
    public FentatraBugException(String message) {
        super(message);
    }

    public FentatraBugException(String message, Throwable cause) {
        super(message, cause);
    }
}
