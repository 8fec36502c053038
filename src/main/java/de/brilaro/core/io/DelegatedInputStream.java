/*
 * Pass-through input stream base: bulk reads go straight to the wrapped stream's three-argument
 * read, so subclasses can override single methods.
 */
package de.brilaro.core.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Forwards every call to the wrapped stream ({@link #in}); subclasses override what they need.
 */
public class DelegatedInputStream extends FilterInputStream {

    public DelegatedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }
}
