/*
 * Holds a text's typeface, ARGB colour and size, fixed at construction.
 */
package com.brilaro.wdg;

/**
 * The typeface, colour (ARGB) and size of a text.
 */
public class TextStyle {
    private final ITypeface mTypeface;
    private final int mColor;
    private final Scalar<Scalar.UnitLength> mSize;

    public TextStyle(ITypeface typeface, int color, Scalar<Scalar.UnitLength> size) {
        mTypeface = typeface;
        mColor = color;
        mSize = size;
    }

    public ITypeface getTypeface() {
        return mTypeface;
    }

    public int getColor() {
        return mColor;
    }

    public Scalar<Scalar.UnitLength> getSize() {
        return mSize;
    }

    @Override
    public String toString() {
        // Integer.toHexString prints no leading zeros, so 0x00FF0000 appears as ff0000, and a null
        // typeface prints as null.
        return "TextStyle{" + (mTypeface == null ? null : mTypeface.getFamilyName()) + ", #" + Integer.toHexString(mColor) + ", " + mSize + "}";
    }
}
