/*
 * Base for checked exceptions that carry a numeric code. Each subclass keeps its own code and
 * returns it from getErrorcode; these constructors only pass the message and cause on.
 */
package de.brilaro.cewe.xtci;

/**
 * An exception that carries a numeric error code.
 */
public abstract class CodeException extends Exception {

    private static final long serialVersionUID = 1L;

    protected CodeException() {
        super();
    }

    protected CodeException(String message) {
        super(message);
    }

    protected CodeException(String message, Throwable cause) {
        super(message, cause);
    }

    protected CodeException(Throwable cause) {
        super(cause);
    }

    public abstract int getErrorcode();
}
