// Stand-in for the lazyjson library (me.doubledutch.lazyjson, not served by the registries):
// the exception for malformed JSON or a missing/mistyped value.
package me.doubledutch.lazyjson;

public class LazyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LazyException(String message, Throwable cause) {
        super(message, cause);
    }

    public LazyException(String message) {
        super(message);
    }
}
