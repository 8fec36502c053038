package std;

import java.util.Arrays;

/** Immutable array of integer values. */
public final class ArrayInt {

	/** Array. */
	private final int[] array;

	/**
 	 * Creates a new instance. Does not copy the given array.
 	 * @param array array
 	 */
	private ArrayInt(int[] array) {
		this.array = array;
	}

	/**
 	 * Reads in all values.
 	 * @param values values
 	 * @return array
 	 */
	public static ArrayInt fromValues(int... values) {
		// The varargs array is copied so later writes by the caller cannot reach this instance;
		// the private constructor stores without copying.
		return new ArrayInt(Arrays.copyOf(values, values.length));
	}

	/**
 	 * Gets the value at the specified location.
 	 * @param offset index; if outside of the range, results are undefined.
 	 * @return value
 	 */
	public int get(long offset) {
		// The cast keeps only the low 32 bits, so an offset of 2^32 reads index 0 instead of
		// failing.
		return array[(int) offset];
	}

	/**
 	 * Fills in all values.
 	 * @param values array with length of (at least) this array.
 	 */
	public void getValues(int[] values) {
		// Copies exactly length() values; a shorter target throws IndexOutOfBoundsException.
		System.arraycopy(array, 0, values, 0, array.length);
	}

	/**
	 * Returns the length of the array.
	 * @return length
	 */
	public long length() {
		return array.length;
	}
}
