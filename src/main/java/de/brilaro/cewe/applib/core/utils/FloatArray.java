/*
 * Hands out contiguous ranges of a fixed float array, tracking used cells in a bitmap of one int
 * per 32 cells. It writes rectangles into those ranges as four corner points of two floats each.
 * allocRect4 reserves eight cells and fills them through rect4_to_floats.
 */
package de.brilaro.cewe.applib.core.utils;

import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;

public class FloatArray {
	float[] elements;
	/**
	 * Bit k of word i is set when cell i*32+k is taken; e.g. 100 elements need (100+31)/32 = 4
	 * words.
	 */
	int[] freeCells;
	int size;
	public FloatArray(int numberOfElements) {
		elements = new float[numberOfElements];
		freeCells = new int[ (numberOfElements + 31) / 32];
		size = numberOfElements;
	}

	/**
	 * A range never crosses a word boundary. Example with size 40: allocate(8) returns 0, 8, 16,
	 * 24 and then 32, since 32+8 <= 40. The next call finds offset 40, fails the size check and
	 * breaks, because later shifts lie further out, so it returns -1.
	 */
	public int allocate(int count) {
		if(count > 32 || count < 0) {
			throw new RuntimeException("cannot allocate this much: " + count);
		}

		// Builds count one-bits, e.g. 8 gives 0xFF and 32 sets every bit.
		int numOf1Bits = 0;
		for(int bit = 0; bit < count; bit ++ ) {
			numOf1Bits = numOf1Bits << 1 | 1;
		}

		for(int i = 0; i < freeCells.length; i ++) {
			for(int k = 0; k <= 32-count; k ++) {
				final int mask= numOf1Bits << k;
				if((freeCells[i] & mask) != 0) {
					continue;
				}

				final int offset = i * 32 + k;
				if(offset + count <= size) {
					freeCells[i] |= mask;
					return offset;
				}
				break;
			}
		}


		return -1;
	}

	public float[] base() {
		return elements;
	}

	/**
	 * Writes the corners as x,y pairs in the order left-top, right-top, right-bottom, left-bottom.
	 */
	static void rect4_to_floats(RectF rect, float[] floats, int offset) {
		floats[offset + 0] = rect.left;
		floats[offset + 1] = rect.top;
		floats[offset + 2] = rect.right;
		floats[offset + 3] = rect.top;
		floats[offset + 4] = rect.right;
		floats[offset + 5] = rect.bottom;
		floats[offset + 6] = rect.left;
		floats[offset + 7] = rect.bottom;
	}

	static void rect4_to_floats(Rect rect, float[] floats, int offset) {
		floats[offset + 0] = rect.left;
		floats[offset + 1] = rect.top;
		floats[offset + 2] = rect.right;
		floats[offset + 3] = rect.top;
		floats[offset + 4] = rect.right;
		floats[offset + 5] = rect.bottom;
		floats[offset + 6] = rect.left;
		floats[offset + 7] = rect.bottom;
	}

	public int allocRect4(RectF rect) {
		int alloc = allocate(8);
		if (alloc >= 0) {
			rect4_to_floats(rect, base(), alloc);
		}
		return alloc;
	}

	public int allocRect4(Rect rect) {
		int alloc = allocate(8);
		if (alloc >= 0) {
			rect4_to_floats(rect, base(), alloc);
		}
		return alloc;
	}
}
