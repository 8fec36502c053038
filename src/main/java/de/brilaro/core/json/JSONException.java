/*
 * Unchecked exception that the JSON parser and the typed accessors throw for bad syntax, absent
 * keys or mismatched types; the cause-only form reuses the cause's message.
 */
package de.brilaro.core.json;

/**
 * Thrown for malformed JSON text or a missing or mistyped value.
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
