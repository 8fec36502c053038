/*
 * A checked exception carrying a datasource error, which callers can read and replace through its
 * accessors.
 */
package de.brilaro.ds.picasa;

import std.datasource.DSErr;

public class NodeListIteratorException extends Exception {

    private DSErr err;

    public NodeListIteratorException(DSErr err) {
        this.err = err;
    }

    public DSErr getErr() {
        return err;
    }

    public void setErr(DSErr err) {
        this.err = err;
    }
}
