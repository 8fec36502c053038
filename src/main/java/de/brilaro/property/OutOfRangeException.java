/*
 * An unchecked exception, so code that sets property values need not declare it; it carries only a
 * message.
 */
package de.brilaro.property;

/**
 * A value was refused by a property (outside its range or rejected by an interceptor).
 */
public class OutOfRangeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OutOfRangeException(String message) {
        super(message);
    }
}
