package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * PermissionException indicates a breach of access rights.
 *
 */
public class PermissionException extends IOException{

	/**
	 * Callers must describe which access was denied; there is no no-argument form.
	 */
	public PermissionException(String message) {
		super(message);
	}

	public PermissionException(String message, Throwable cause) {
		super(message,cause);
	}
}
