/*
 * Checked I/O exception for lock failures, created either from a message or from a wrapped cause.
 */
package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * Raised if a (remote) repository lock cannot be acquired or released.
 */
public class LockException extends IOException {

    public LockException(String message) {
        super(message);
    }

    public LockException(Throwable cause) {
        super(cause);
    }
}
