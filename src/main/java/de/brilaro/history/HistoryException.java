/*
 * Unchecked exception for history operations, so callers need not declare it; each constructor
 * passes its message and cause straight to RuntimeException.
 */
package de.brilaro.history;

public class HistoryException extends RuntimeException {
	
	private static final long serialVersionUID = 9141505754527597800L;

	public HistoryException() {
		super();
	}

	public HistoryException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public HistoryException(String detailMessage) {
		super(detailMessage);
	}

	public HistoryException(Throwable throwable) {
		super(throwable);
	}

}
