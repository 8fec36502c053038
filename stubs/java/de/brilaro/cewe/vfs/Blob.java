// Stand-in for the native (Go, gomobile-bound) vfs library: an open readable file. At the end of data
// the reads throw a VfsException with code 248 (Vfs.ERR_EOF) instead of returning -1.
package de.brilaro.cewe.vfs;

import java.io.IOException;
import java.io.InputStream;

public final class Blob {
    private final InputStream in;

    Blob(InputStream in) {
        this.in = in;
    }

    public long read(byte[] b) throws Exception {
        return readSlice(b, 0, b.length);
    }

    public int readSlice(byte[] b, int off, int len) throws Exception {
        if (len == 0) {
            return 0;
        }
        int n = in.read(b, off, len);
        if (n < 0) {
            throw new VfsException(Vfs.ERR_EOF, "EOF");
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
