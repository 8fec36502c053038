/*
 * Checked exception that carries the DSErr that caused a failed iterator construction.
 */
package de.brilaro.ds.acd;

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
