/*
 * Builds big-endian typed reads and writes from the few primitives a subclass supplies: readByte,
 * write(byte[], int, int), getPosition and seek. Length, bounded read, skip and line reading all
 * work by moving the position through seek, so every read and write goes through the subclass's
 * position. One scratch array serves the short, int and long reads and single-byte writes, so
 * calls on one instance must not overlap across threads.
 */
package io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Base of {@link RandomAccess} implementations: the typed reads are built on {@link #readByte()}
 * and {@link #readFully(byte[], int, int)}, the typed writes on {@link #write(byte[], int, int)},
 * all in big endian order like {@link java.io.RandomAccessFile}.
 */
public abstract class AbsRandomAccess implements RandomAccess {

    /**
     * Scratch bytes for readShort, readInt, readLong and write(int); the content is only
     * meaningful during one of those calls.
     */
    private final byte[] mTmp = new byte[8];

    @Override
    public void setPosition(long pos) throws IOException {
        seek(pos, Origin.SEEK_SET);
    }

    @Override
    public long length() throws IOException {
        // Finds the length by seeking to the end and reading the position there, then puts the old
        // position back, so it costs two seeks and needs SEEK_END support.
        long pos = getPosition();
        seek(0, Origin.SEEK_END);
        long len = getPosition();
        setPosition(pos);
        return len;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // Clips the request to what is left, e.g. length 10, position 7, len 5 reads 3 bytes; at
        // or past the end it returns -1.
        long avail = length() - getPosition();
        if (avail <= 0) {
            return -1;
        }
        int n = (int) Math.min(len, avail);
        readFully(b, off, n);
        return n;
    }

    // -- DataInput

    @Override
    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    /**
     * Copies byte by byte through readByte, so if the end comes part way, the bytes before it are
     * already stored in b when readByte throws.
     */
    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            b[off + i] = readByte();
        }
    }

    @Override
    public int skipBytes(int n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long pos = getPosition();
        long len = length();
        // Never moves past the end: position 8 of length 10 with n 5 skips 2, and a position past
        // the end skips 0.
        long m = Math.min(n, Math.max(0, len - pos));
        setPosition(pos + m);
        return (int) m;
    }

    @Override
    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return readByte() & 0xFF;
    }

    @Override
    public short readShort() throws IOException {
        readFully(mTmp, 0, 2);
        // Masking with 0xFF stops negative bytes from sign-extending, e.g. bytes 0x12 0x34 give
        // 0x1234, and 0xFF 0xFF gives -1.
        return (short) (((mTmp[0] & 0xFF) << 8) | (mTmp[1] & 0xFF));
    }

    @Override
    public int readUnsignedShort() throws IOException {
        // Masks the signed short back to 0..65535, so -1 becomes 65535.
        return readShort() & 0xFFFF;
    }

    @Override
    public char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    @Override
    public int readInt() throws IOException {
        readFully(mTmp, 0, 4);
        return ((mTmp[0] & 0xFF) << 24) | ((mTmp[1] & 0xFF) << 16) | ((mTmp[2] & 0xFF) << 8) | (mTmp[3] & 0xFF);
    }

    @Override
    public long readLong() throws IOException {
        readFully(mTmp, 0, 8);
        long v = 0;
        for (int i = 0; i < 8; i++) {
            // Shifts in one byte at a time, first byte highest, the same order as readInt.
            v = (v << 8) | (mTmp[i] & 0xFF);
        }
        return v;
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads bytes up to a line end (\n, \r or \r\n) as ISO-8859-1 characters.
     *
     * @return the line, or null at the end
     */
    @Override
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        while (true) {
            // The flag tells a last line without a line end from plain end of data: remaining "ab"
            // returns "ab", and the next call returns null.
            if (getPosition() >= length()) {
                return any ? sb.toString() : null;
            }
            any = true;
            int c = readUnsignedByte();
            if (c == '\n') {
                return sb.toString();
            }
            if (c == '\r') {
                // Looks at the byte after a \r and puts the position back if it is not \n, so that
                // byte is read next time and \r\n counts as one line end.
                long pos = getPosition();
                if (pos < length() && readUnsignedByte() != '\n') {
                    setPosition(pos);
                }
                return sb.toString();
            }
            sb.append((char) c);
        }
    }

    @Override
    public String readUTF() throws IOException {
        // Reads the two-byte length and the modified UTF-8 bytes through this object's own
        // readUnsignedShort and readFully.
        return DataInputStream.readUTF(this);
    }

    // -- DataOutput

    @Override
    public void write(int b) throws IOException {
        // Only the low 8 bits of b are written.
        mTmp[0] = (byte) b;
        write(mTmp, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        write(v ? 1 : 0);
    }

    @Override
    public void writeByte(int v) throws IOException {
        write(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        // Writes the low 16 bits, high byte first.
        byte[] b = {(byte) (v >>> 8), (byte) v};
        write(b, 0, 2);
    }

    @Override
    public void writeChar(int v) throws IOException {
        writeShort(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        byte[] b = {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
        write(b, 0, 4);
    }

    @Override
    public void writeLong(long v) throws IOException {
        byte[] b = new byte[8];
        // Fills from the last byte back, so the lowest byte of v ends up last (big endian).
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        write(b, 0, 8);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    @Override
    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    @Override
    public void writeBytes(String s) throws IOException {
        // Keeps only the low 8 bits of each char, so characters above 0xFF lose their high byte.
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        write(b, 0, b.length);
    }

    @Override
    public void writeChars(String s) throws IOException {
        byte[] b = new byte[s.length() * 2];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b[2 * i] = (byte) (c >>> 8);
            b[2 * i + 1] = (byte) c;
        }
        write(b, 0, b.length);
    }

    /**
     * Modified UTF-8 with a 2 byte length prefix, like {@link java.io.DataOutputStream#writeUTF}.
     */
    @Override
    public void writeUTF(String s) throws IOException {
        int utflen = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Counts the encoded size: 0x01..0x7F take 1 byte, char 0 and up to 0x7FF take 2, the
            // rest 3. So "aé€" counts 1+2+3 = 6, and 8 bytes are written with the prefix.
            utflen += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
        }
        // The length prefix has only two bytes, so 65535 encoded bytes is the most it can hold.
        if (utflen > 65535) {
            throw new UTFDataFormatException("encoded string too long: " + utflen + " bytes");
        }
        byte[] b = new byte[utflen + 2];
        int n = 0;
        b[n++] = (byte) (utflen >>> 8);
        b[n++] = (byte) utflen;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                b[n++] = (byte) c;
            } else if (c > 0x07FF) {
                b[n++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                b[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                b[n++] = (byte) (0x80 | (c & 0x3F));
            } else {
                b[n++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                b[n++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        write(b, 0, n);
    }

    /**
     * Throws EOFException if fewer than len bytes are left.
     */
    protected void checkAvailable(long len) throws IOException {
        // E.g. position 8, length 10: len 2 passes, len 3 throws because 8+3 = 11 > 10.
        if (getPosition() + len > length()) {
            throw new EOFException();
        }
    }

}
