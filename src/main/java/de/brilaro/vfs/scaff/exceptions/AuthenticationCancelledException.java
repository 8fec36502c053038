/*
 * Checked exception for an authentication request the user cancelled; it extends Exception
 * directly, not ServiceException, so handlers catching ServiceException miss it and it must be
 * declared or caught separately.
 */
package de.brilaro.vfs.scaff.exceptions;

/**
 * Signals, that the authentication request has been cancelled by the user
 */
@Deprecated
public class AuthenticationCancelledException extends Exception {
	private static final long serialVersionUID = 1413596448519607563L;

	public AuthenticationCancelledException() {
    }

    public AuthenticationCancelledException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AuthenticationCancelledException(String detailMessage) {
        super(detailMessage);
    }

    public AuthenticationCancelledException(Throwable throwable) {
        super(throwable);
    }
}
