/*
 * IOException subtype that always needs a message, optionally with a cause.
 */
package com.brilaro.wiz.exception;

import java.io.IOException;

public class ResourceNotFoundException extends IOException {

	 public ResourceNotFoundException(String message) {
		super(message);
	}

	public ResourceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
