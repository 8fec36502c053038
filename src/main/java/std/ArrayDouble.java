package std;

import java.util.Arrays;

/** Immutable array of double values. */
public final class ArrayDouble {

	/** Array. */
	private final double[] array;

	/**
 	 * Creates a new instance. Does not copy the given array.
 	 * @param array array
 	 */
	private ArrayDouble(double[] array) {
		this.array = array;
	}

	/**
 	 * Reads in all values.
 	 * @param values values
 	 * @return array
 	 */
	public static ArrayDouble fromValues(double... values) {
		// The varargs array is copied so later writes by the caller cannot reach this instance;
		// the private constructor stores without copying.
		return new ArrayDouble(Arrays.copyOf(values, values.length));
	}

	/**
 	 * Gets a value at the specified location.
 	 * @param offset index; if outside of the range, results are undefined.
 	 * @return value
 	 */
	public double get(long offset) {
		// The cast keeps only the low 32 bits, so an offset of 2^32 reads index 0 instead of
		// failing.
		return array[(int) offset];
	}

	/**
 	 * Fills in all values.
 	 * @param values array with length of (at least) this array.
 	 */
	public void getValues(double[] values) {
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
