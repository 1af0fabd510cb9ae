package com.fentatra.base.exception;

/**
 * An error the user can act on. Its message is shown as it is, with hints in the "=> ..." style.
 */
public class FentatraException extends RuntimeException {
    public FentatraException(String message) {
        super(message);
    }

    public FentatraException(String message, Throwable cause) {
        super(message, cause);
    }
}
