/*
 * Checked ServiceException subtype signalling a missing resource; constructors pass message and
 * cause straight to ServiceException and add nothing.
 */
package de.brilaro.vfs.scaff.exceptions;

@Deprecated
public class ResourceNotFoundException extends ServiceException {

    public ResourceNotFoundException() {
    }

    public ResourceNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ResourceNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    public ResourceNotFoundException(Throwable throwable) {
        super(throwable);
    }
}
