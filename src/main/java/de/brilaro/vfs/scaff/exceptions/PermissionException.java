package de.brilaro.vfs.scaff.exceptions;

/**
 * Signals, that an underlying service throws that an user does not have the permission to perform that operation.
 */
@Deprecated
public class PermissionException extends AuthException {

	private static final long serialVersionUID = -1425570594366078196L;

	public PermissionException() {
    }

    public PermissionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PermissionException(String detailMessage) {
        super(detailMessage);
    }

    public PermissionException(Throwable throwable) {
        super(throwable);
    }


}
