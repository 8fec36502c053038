/*
 * A data-source exception that also records the VFSURI, Path and AuthenticationContext.Action of
 * the failed access.
 */
package de.brilaro.vfs.foundation.exception;

import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.foundation.AuthenticationContext;
import de.brilaro.vfs.foundation.Path;

public class DataSourceExceptionWithDetails extends de.brilaro.vfs.exception.DataSourceException {
	private final VFSURI mURI;
	private final Path mPath;
	private final AuthenticationContext.Action mAction;

	public DataSourceExceptionWithDetails(String message, AuthenticationContext.Action action, VFSURI uri, Path path, Throwable cause) {
		super(message, cause);
		mURI = uri;
		mPath = path;
		mAction = action;
	}

	public VFSURI getURI() {
		return mURI;
	}

	public Path getPath() {
		return mPath;
	}

	@Override
	public String getMessage() {
		// Appends action and URI in parentheses with no leading space, as message(action: uri); a
		// null action or URI prints as "null", and the path is not printed.
		return super.getMessage() + "(" + mAction + ": " + mURI + ")";
	}

}
