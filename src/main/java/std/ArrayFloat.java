package std;

import java.util.Arrays;

/** Immutable array of float values. */
public final class ArrayFloat {

	/** Array. */
	private final float[] array;

	/**
 	 * Creates a new instance. Does not copy the given array.
 	 * @param array array
 	 */
	private ArrayFloat(float[] array) {
		this.array = array;
	}

	/**
 	 * Reads in all values.
 	 * @param values values
 	 * @return array
 	 */
	public static ArrayFloat fromValues(float... values) {
		// The caller's array is copied, which keeps this instance immutable since the private
		// constructor stores without copying.
		return new ArrayFloat(Arrays.copyOf(values, values.length));
	}

	/**
 	 * Gets the value at the specified location.
 	 * @param offset index; if outside of the range, results are undefined.
 	 * @return value
 	 */
	public float get(long offset) {
		// The cast keeps only the low 32 bits, so an offset of 2^32 reads index 0 instead of
		// failing.
		return array[(int) offset];
	}

	/**
 	 * Fills in all values.
 	 * @param values array with length of (at least) this array.
 	 */
	public void getValues(float[] values) {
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

	@Override
	public String toString() {
		// Prints every element, so the text grows with the array.
		return "ArrayFloat{" +
			  "array=" + Arrays.toString(array) +
			  '}';
	}
}
