/*
 * Unchecked base exception for the HTML package. Each constructor passes its arguments straight to
 * RuntimeException. ExceptionMissingFont extends it, so catching this type also catches
 * font-resolution failures.
 */
package de.brilaro.html;

public class ExceptionHTMLEngine extends RuntimeException {

    public ExceptionHTMLEngine() {
        super();
    }

    public ExceptionHTMLEngine(String message) {
        super(message);
    }

    public ExceptionHTMLEngine(String message, Throwable cause) {
        super(message, cause);
    }

    public ExceptionHTMLEngine(Throwable cause) {
        super(cause);
    }

    public ExceptionHTMLEngine(String message, Throwable cause,
                               boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
