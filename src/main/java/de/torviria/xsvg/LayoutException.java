/*
 * Checked exception for layout reading, passing a message, a cause, or both unchanged to
 * Exception.
 */
package de.torviria.xsvg;

public class LayoutException extends Exception {

	private static final long serialVersionUID = -4708062967551723939L;

	public LayoutException(String message) {
		super(message);
	}

	public LayoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public LayoutException(Throwable cause) {
		super(cause);
	}
}
