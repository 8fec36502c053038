/*
 * Checked ServiceException subtype for network errors; its constructors forward message and cause
 * to the superclass without change.
 */
package de.brilaro.vfs.scaff.exceptions;

@Deprecated
public class NetworkException extends ServiceException {

    public NetworkException() {
    }

    public NetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NetworkException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkException(Throwable throwable) {
        super(throwable);
    }


}
