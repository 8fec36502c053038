/*
 * Unchecked exception for creating or running a filter, carrying a message, a cause or both.
 */
package com.brilaro.wdg.filter;

/**
 * Thrown if a filter can't be created or applied.
 */
public class FilterException extends RuntimeException {

    public FilterException(String message) {
        super(message);
    }

    public FilterException(Throwable cause) {
        super(cause);
    }

    public FilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
