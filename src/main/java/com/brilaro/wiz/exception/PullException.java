/*
 * IOException subtype that only passes an optional message and cause on to IOException.
 */
package com.brilaro.wiz.exception;

import java.io.IOException;

public class PullException extends IOException{

	public PullException() {

	}

	public PullException(String message) {
		super(message);
	}

	public PullException(String message, Throwable cause) {
		super(message, cause);
	}

	public PullException(Throwable cause) {
		super(cause);
	}
}
