/*
 * An IOException subtype for relational errors, offering constructors with no detail, a message, a
 * message and cause, or a cause.
 */
package com.brilaro.wiz.relational;

import java.io.IOException;

public class RelationalException extends IOException {
    public RelationalException() {
    }

    public RelationalException(String s) {
        super(s);
    }

    public RelationalException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public RelationalException(Throwable throwable) {
        super(throwable);
    }
}
