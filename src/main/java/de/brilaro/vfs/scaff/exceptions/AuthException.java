/*
 * Checked service exception for authentication failures; each constructor forwards its message and
 * cause unchanged to ServiceException.
 */
package de.brilaro.vfs.scaff.exceptions;

@Deprecated
public class AuthException extends ServiceException {

    public AuthException() {
    }

    public AuthException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AuthException(String detailMessage) {
        super(detailMessage);
    }

    public AuthException(Throwable throwable) {
        super(throwable);
    }


}
