package de.brilaro.core.io;

import java.util.Arrays;

/**
 * A {@link ByteArray} has a {@link #length()} in bytes and allows direct access to a physically backing Array to
 * prevent to much heap allocations. A ByteArray must be immutable, its content must not change.
 * 
 */
public final class ByteArray {
	/**
	 * This is the caller's array, shared and not copied. Content stays fixed only as long as
	 * nobody writes to it through another reference.
	 */
	private final byte[] array;
	private final int offset;
	private final int length;

	/**
	 * Wraps the whole existing array and does not copy anything.
	 * 
	 * @param array
	 *            the non-null array
	 * @return a non-null {@link ByteArray} instance
	 */
	public static ByteArray wrap(byte[] array) {
		// The whole array is wrapped with offset 0. A null array throws NullPointerException here.
		return new ByteArray(array, 0, array.length);
	}

	/**
	 * Wraps the given array, without copying, giving direct access to directly backing data to prevent too much heap
	 * allocations and further releases.
	 * 
	 * @param array
	 *            the array to wrap
	 * @param offset
	 *            the offset to add to the array
	 * @param length
	 *            the length of the newly instantiated array
	 */
	private ByteArray(byte[] array, int offset, int length) {
		this.array = array;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * @return the amount of bytes
	 */
	public int length() {
		return length;
	}

	/**
	 * Retrieve the byte at the given position
	 * 
	 * @param pos
	 *            array index
	 * @return the value at array index
	 */
	public byte get(int pos) {
		// pos counts from the start of the wrapped range. With offset 4, get(0) reads array[4].
		return array[offset + pos];
	}

	/**
	 * Allocates a new array and copies from the (possible directly referenced) internal backing array.
	 * 
	 * @return fresh copy
	 */
	public byte[] get() {
		// Returns a new array on each call, so changing it does not affect this ByteArray.
		byte[] res = new byte[length];
		System.arraycopy(array, offset, res, 0, length);
		return res;
	}

	/**
	 * Copies data to the start of the given destination array.
	 * 
	 * @param dest
	 */
	public void get(byte[] dest) {
		// dest must hold at least length bytes, or System.arraycopy throws before copying
		// anything.
		System.arraycopy(array, offset, dest, 0, length);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The content hash covers only the wrapped range. Offset and length are then mixed in.
		result = prime * result + hashCode(array, offset, length);
		result = prime * result + length;
		result = prime * result + offset;
		return result;
	}
	
	/**
	 * Uses the formula of Arrays.hashCode, limited to [fromIndex, fromIndex+length). Bytes are
	 * signed, so 0xFF adds -1. For {1,2}: 31*(31*1+1)+2 = 994.
	 */
	public static int hashCode(final byte[] a, final int fromIndex, final int length) {
		if (a == null)
			return 0;

		int result = 1;
		for (int i = fromIndex, e = fromIndex + length; i < e; i++)
			result = 31 * result + a[i];

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ByteArray other = (ByteArray)obj;
		if (length != other.length)
			return false;
		if (offset != other.offset)
			return false;
		if (!Arrays.equals(array, other.array))
			return false;
		return true;
	}

}
