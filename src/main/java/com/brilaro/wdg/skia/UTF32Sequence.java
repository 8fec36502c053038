/*
 * Converts a text once into an int array of code points and hands out copies of it.
 */
package com.brilaro.wdg.skia;

/**
 * The code points of a text, surrogate pairs joined.
 */
public final class UTF32Sequence {
    private final int[] mCodePoints;

    private UTF32Sequence(int[] codePoints) {
        mCodePoints = codePoints;
    }

    public static UTF32Sequence fromSequence(CharSequence text) {
        // A surrogate pair becomes one entry, so length may be below the char count; a lone
        // surrogate is kept as is.
        return new UTF32Sequence(text.codePoints().toArray());
    }

    public static UTF32Sequence fromString(String text) {
        return fromSequence(text);
    }

    /**
     * The number of code points.
     */
    public int length() {
        return mCodePoints.length;
    }

    public int[] toCharArray() {
        return mCodePoints.clone();
    }

    /**
     * Copies the code points into dst, which must hold at least {@link #length()} entries.
     */
    public void toCharArray(int[] dst) {
        // Throws IndexOutOfBoundsException if dst is too short; entries past length stay as they
        // were.
        System.arraycopy(mCodePoints, 0, dst, 0, mCodePoints.length);
    }
}
