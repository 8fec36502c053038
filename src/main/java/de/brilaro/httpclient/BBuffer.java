/*
 * Exposes the stream's internal array; only the first size() bytes are valid.
 */
package de.brilaro.httpclient;

import java.io.ByteArrayOutputStream;

class BBuffer extends ByteArrayOutputStream {

    public byte[] getBackingBuffer() {
        return super.buf;
    }
}
