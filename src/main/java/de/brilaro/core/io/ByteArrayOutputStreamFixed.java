/*
 * Writes bytes one after another into a caller-supplied array without growing it, and tracks the
 * next write position so callers can read back how many bytes were filled.
 */
package de.brilaro.core.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream which wraps a fixed byte array.
 *
 */
public class ByteArrayOutputStreamFixed extends OutputStream {
	private int mPos;
	private byte[] mData;
	
	public ByteArrayOutputStreamFixed(byte[] data){
		mData = data;
	}

	@Override
	public void write(int oneByte) throws IOException {
		// Writing past the end of the array throws ArrayIndexOutOfBoundsException.
		mData[mPos++] = (byte)oneByte;		
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		System.arraycopy(buffer, offset, mData, mPos, count);
		mPos += count;
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	public int getSize() {
		return mData.length;
	}
	

	public int getWrittenBytes(){
		return mPos;
	}
	
	public byte[] getBackedBuffer(){
		return mData;
	}
}
