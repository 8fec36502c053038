/*
 * Output sink that accepts and drops every byte, with no bounds checks on bulk writes.
 */
package de.brilaro.core.io;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
