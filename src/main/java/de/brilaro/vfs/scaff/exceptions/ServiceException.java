/*
 * Root checked exception of the scaff service errors: AuthException, ConflictException,
 * NetworkException and ResourceNotFoundException extend it, so catching it also catches those
 * subtypes.
 */
package de.brilaro.vfs.scaff.exceptions;

/**
 * A general root exception for any service based errors
 */
@Deprecated
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1729854104442580826L;

	public ServiceException() {
    }

    public ServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ServiceException(String detailMessage) {
        super(detailMessage);
    }

    public ServiceException(Throwable throwable) {
        super(throwable);
    }
}
