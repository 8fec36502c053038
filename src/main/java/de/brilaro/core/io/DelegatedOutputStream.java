/*
 * Pass-through output stream base for subclasses.
 */
package de.brilaro.core.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards every call to the wrapped stream ({@link #out}); subclasses override what they need.
 */
public class DelegatedOutputStream extends FilterOutputStream {

    public DelegatedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // FilterOutputStream would write the block byte by byte via write(int); this hands it over
        // in one call.
        out.write(b, off, len);
    }
}
