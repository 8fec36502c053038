package com.brilaro.wiz.exception;

import com.brilaro.wiz.Hash;

import java.io.IOException;

/**
 * ChecksumMismatchException will indicate that an expected checksum
 * doesn't match the calculated data.
 *
 */
public class ChecksumMismatchException extends IOException {

	/**
	 * Both hashes go into the message by string concatenation, so a null hash prints as "null"
	 * instead of failing.
	 */
	public ChecksumMismatchException(Hash expected, Hash actual) {
		super("expected: " + expected + " actual: " + actual);
	}

	/**
	 * Overload for numeric checksums; the message format matches the hash variant.
	 */
	public ChecksumMismatchException(long expected, long actual) {
		super("expected: " + expected + " actual: " + actual);
	}
}
