package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * UnsupportedIndexException will indicate that the found index format is unsupported
 * by the current linked wiz version.
 */
public class UnsupportedIndexException extends IOException {


	/**
	 * The cause is kept so the failing parse of the index format can be traced.
	 */
	public UnsupportedIndexException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnsupportedIndexException(String message) {
		super(message);
	}
}
