/*
 * Checked exception for document operations, passing a message, a cause, or both unchanged to
 * Exception.
 */
package de.torviria.xsvg;

public class CeWeSVGDocumentException extends Exception {

	private static final long serialVersionUID = -7663309965562547690L;

	public CeWeSVGDocumentException(final String message) {
		super(message);
	}

	public CeWeSVGDocumentException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public CeWeSVGDocumentException(final Throwable cause) {
		super(cause);
	}

}
