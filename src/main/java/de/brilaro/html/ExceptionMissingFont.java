/*
 * Unchecked exception thrown by Font.parse when no typeface can be resolved, either for the
 * requested family or for the fallback family. It adds no state, and each constructor delegates to
 * ExceptionHTMLEngine.
 */
package de.brilaro.html;

public class ExceptionMissingFont extends ExceptionHTMLEngine {

    public ExceptionMissingFont() {
        super();
    }

    public ExceptionMissingFont(String message) {
        super(message);
    }

    public ExceptionMissingFont(String message, Throwable cause) {
        super(message, cause);
    }

    public ExceptionMissingFont(Throwable cause) {
        super(cause);
    }

    public ExceptionMissingFont(String message, Throwable cause,
                                boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
