/*
 * Error value for the failure side of MediaStore's Result, pairing a MediaStoreErrorType such as
 * InvalidId, PermissionDenied or NoCursor with an optional message or cause; every constructor
 * only forwards to Err.
 */
package de.brilaro.ds.mediastore;

import std.Err;

public class MediaStoreError extends Err<MediaStoreErrorType> {
	public MediaStoreError(MediaStoreErrorType type, String msg) {
		super(type, msg);
	}

	public MediaStoreError(MediaStoreErrorType type) {
		super(type);
	}

	public MediaStoreError(MediaStoreErrorType type, Throwable err) {
		super(type, err);
	}

	public MediaStoreError(MediaStoreErrorType type, String msg, Throwable err) {
		super(type, msg, err);
	}

	/**
	 * Takes another Err as the cause instead of a Throwable, so a typed error can be wrapped
	 * inside this one.
	 */
	public MediaStoreError(MediaStoreErrorType type, Err<?> err) {
		super(type, err);
	}

	public MediaStoreError(MediaStoreErrorType type, String msg, Err<?> err) {
		super(type, msg, err);
	}
}
