/*
 * Adds big-endian int reads and delimiter-terminated string reads to a delegating input stream,
 * and records whether close has been called.
 */
package de.brilaro.git;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.DelegatedInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamReader extends DelegatedInputStream {
	private boolean mClosed;

	public InputStreamReader(InputStream in) {
		super(in);
	}

	@Override
	public void close() throws IOException {
		mClosed=true;
		super.close();
	}

	public final int readInt() throws IOException {
		// Reads the wrapped stream directly, four bytes big-endian; for example, bytes 00 00 01 02
		// give 258.
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		// Any byte that is -1 makes the OR negative, so a stream that ends inside the four bytes
		// throws EOFException.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}


	public final String readASCII(char delimiter) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			// Each byte becomes the char with the same value; the delimiter is consumed but not
			// returned, and end of stream returns whatever was read so far.
			int c = read();
			if (c == delimiter || c == -1) {
				return sb.toString();
			} else {
				sb.append((char) c);
			}
		}
	}

	public final String readUTF8(char delimiter) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		while (true) {
			int c = read();
			if (c == delimiter || c == -1) {
				// Bytes are collected first and decoded together, so multi-byte UTF-8 sequences
				// stay whole.
				return new String(bout.getBackingBuffer(), 0, bout.getSize(), "UTF-8");
			} else {
				bout.write(c);
			}
		}
	}

	public boolean isClosed() {
		return mClosed;
	}
}
