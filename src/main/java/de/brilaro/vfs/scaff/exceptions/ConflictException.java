/*
 * Checked ServiceException subtype for conflict errors, letting callers catch conflicts apart from
 * other service failures; constructors only hand message and cause upward.
 */
package de.brilaro.vfs.scaff.exceptions;

@Deprecated
public class ConflictException extends ServiceException {

	private static final long serialVersionUID = -7569546116778941918L;

	public ConflictException() {
    }

    public ConflictException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ConflictException(String detailMessage) {
        super(detailMessage);
    }

    public ConflictException(Throwable throwable) {
        super(throwable);
    }


}
