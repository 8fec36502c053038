/*
 * Exception raised when a content operation cannot be performed; it carries the rejected
 * ContentOperation along with the message and an optional cause, so callers can check which
 * operation failed.
 */
package de.torviria.xsvg;

public class UnsupportedContentOperationException extends CeWeSVGDocumentException {

    private static final long serialVersionUID = 3077032585377386266L;

    private ContentOperation operation;

    public UnsupportedContentOperationException(ContentOperation operation, String message) {
        super(message);
        this.operation = operation;
    }

    public UnsupportedContentOperationException(ContentOperation operation, String message, Throwable cause) {
        super(message, cause);
        this.operation = operation;
    }

    public ContentOperation getOperation() {
        return operation;
    }

}
