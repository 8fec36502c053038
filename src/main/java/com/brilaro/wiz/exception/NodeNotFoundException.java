package com.brilaro.wiz.exception;

import com.brilaro.wiz.Hash;

import java.io.IOException;

/**
 * NodeNotFoundException will be raised if a ref id cannot be found inside the repository any longer
 * or was never existing
 *
 */
public class NodeNotFoundException extends IOException {
	/**
	 * The message is just the hash text; a null hash yields the message "null".
	 */
	public NodeNotFoundException(Hash hash) {
		super(hash+"");
	}

	/**
	 * No message and no cause; getMessage() returns null.
	 */
	public NodeNotFoundException() {

	}

	public NodeNotFoundException(Throwable cause) {
		super(cause);
	}

	public NodeNotFoundException(String message) {
		super(message);
	}

	public NodeNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
