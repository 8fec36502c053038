/*
 * Checked exception, so callers must catch or declare it; the four constructors pass message and
 * cause straight to Exception.
 */
package de.brilaro.cewe.applib.core.service.projects;

/**
 * A project job failed or was cancelled.
 */
public class ProcessingException extends Exception {
	public ProcessingException() {
	}

	public ProcessingException(String message) {
		super(message);
	}

	public ProcessingException(Throwable cause) {
		super(cause);
	}

	public ProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
