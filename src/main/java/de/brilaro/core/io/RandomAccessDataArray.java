package de.brilaro.core.io;

import de.brilaro.core.lang.NotYetImplementedException;

import java.nio.charset.Charset;

/**
 * This class is used to deserialize data from an array.
 * This is a mini byte buffer for performance reasons
 *
 */
public final class RandomAccessDataArray {
	/** UTF-8 character set */
	private static final Charset utf8 = Charset.forName("UTF-8");

	/** position to read/write */ 
	private int pos; 
	/** byte buffer */ 
	private byte[] bb;
	/** according size of the byte buffer */
	private int size;

	/**
	 * Ctor which wraps the given array with defaults. This class does not internally copy the given array but internally refers to it, which
	 * is an intention
	 *
	 * @param ar a non-null byte array
	 */
	public RandomAccessDataArray(byte[] ar) {
		// Writes go to the caller's array until a write or setPosition grows it. After that the
		// data lives in a new array, and the caller's array no longer sees changes.
		bb = ar;
		size = this.bb.length;
	}

	/**
	 * @return the boolean read at {@link #pos}
	 */
	public boolean readBoolean() {
		// Reads at pos and then advances by one. Reads never grow the array, so reading past its
		// end throws ArrayIndexOutOfBoundsException.
		return readBoolean(pos++);
	}
	
	/**
	 * @return the boolean read at index
	 */
	public boolean readBoolean(int index) {
		// Only positive bytes count as true, so 0 and 0x80 to 0xFF read as false.
		return bb[index] > 0;
	}
	
	/** write boolean to index */
	public void writeBoolean(int index, boolean val) {
		ensureLength(index, 1);
		bb[index] = (byte) (val ? 1 : 0);		
	}
	
	public byte readByte(int index) {
		return bb[index];
	}
	
	public void writeByte(int index, byte val) {
		ensureLength(index, 1);
		bb[index] = val;
	}

	public char readChar() {
		throw new NotYetImplementedException();
	}

	public double readDouble() {
		throw new NotYetImplementedException();
	}

	public float readFloat() {
		throw new NotYetImplementedException();
	}

	public void readFully(byte[] b) {
		throw new NotYetImplementedException();
	}

	public void readFully(byte[] b, int off, int len) {
		throw new NotYetImplementedException();
	}

	public int readInt() {
		throw new NotYetImplementedException();
	}

	public String readLine() {
		throw new NotYetImplementedException();
	}

	public long readLong() {
		throw new NotYetImplementedException();
	}

	public short readShort() {
		throw new NotYetImplementedException();
	}

	public String readUTF() {
		return readUTF(pos);
	}
	
	public String readUTF(int index) {
		throw new NotYetImplementedException();
	}

	public int readUnsignedByte() {
		throw new NotYetImplementedException();
	}

	public int readUnsignedShort() {
		throw new NotYetImplementedException();
	}

	/**
	 * May grow the array so that newpos is within it. A position equal to the current length is
	 * allowed.
	 */
	public void setPosition(int newpos) {
		ensureLength(newpos, 0);
		this.pos = newpos;
	}
	
	/**
	 * Grows to at least twice the current length. For example, with length 10, a 1-byte write at
	 * index 15 gives max(20, 16) = 20 bytes. An empty array with a write at index 3 grows to 4
	 * bytes. The size field is set to index + size, not to the new capacity.
	 */
	private void ensureLength(int index, int size) {
		int indexToWrite = index + size;
		if (indexToWrite > bb.length) {
			byte[] newbb = new byte[Math.max(bb.length * 2, indexToWrite)];
			System.arraycopy(bb, 0, newbb, 0, bb.length);
			bb = newbb;
			this.size = indexToWrite;
		}
	}
}
