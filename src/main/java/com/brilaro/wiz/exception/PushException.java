package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * A PushException will be raised on transmission errors.
 *
 */
public class PushException extends IOException{


	/**
	 * No message and no cause, so callers relying on getMessage() get null.
	 */
	public PushException() {

	}

	public PushException(String message) {
		super(message);
	}

	public PushException(String message, Throwable cause) {
		super(message, cause);
	}

	public PushException(Throwable cause) {
		super(cause);
	}
}
