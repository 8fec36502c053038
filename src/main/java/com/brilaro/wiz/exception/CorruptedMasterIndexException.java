/*
 * Checked IOException subtype for a corrupted master index, with the usual empty, message, cause
 * and message-plus-cause constructors.
 */
package com.brilaro.wiz.exception;

import java.io.IOException;

public class CorruptedMasterIndexException extends IOException{

	public CorruptedMasterIndexException() {
	}

	public CorruptedMasterIndexException(String message) {
		super(message);
	}

	public CorruptedMasterIndexException(String message, Throwable cause) {
		super(message, cause);
	}

	public CorruptedMasterIndexException(Throwable cause) {
		super(cause);
	}
}
