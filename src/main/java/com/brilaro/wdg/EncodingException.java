/*
 * Unchecked exception for a failed bitmap encoding, built from a message, a cause or both.
 */
package com.brilaro.wdg;

/**
 * Thrown if a bitmap can't be encoded.
 */
public class EncodingException extends RuntimeException {

    public EncodingException(String message) {
        super(message);
    }

    public EncodingException(Throwable cause) {
        super(cause);
    }

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
