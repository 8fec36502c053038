/*
 * Holds an affine 3x3 transform as nine floats together with a width and height, copying the array
 * on the way in and out so instances stay immutable. Instances serialize to eleven
 * semicolon-separated values (matrix first, then width and height) and parse back from that form.
 * A static initializer registers a string serializer with Properties under the id "subBitmap" when
 * the class is initialized, and the nested factory supplies the shared EMPTY instance.
 */
package com.brilaro.wdg;

import de.brilaro.core.text.UtilText;
import de.brilaro.property.Factory;
import de.brilaro.property.Properties;

import java.util.Arrays;

/**
 * Intrinsics for a SubBitmap
 */
public final class SubBitmapIntrinsics {
    /**
     * All-zero matrix and zero size, so isEmpty is true; EmtpyFactory returns this shared
     * instance.
     */
    public static final SubBitmapIntrinsics EMPTY = new SubBitmapIntrinsics();
    private final float[] mMatrix;
    private final float mWidth;
    private final float mHeight;

    private SubBitmapIntrinsics() {
        mMatrix = new float[9];
        mWidth = 0f;
        mHeight = 0f;
    }

    public boolean isEmpty() {
        // A zero in either dimension counts as empty whatever the matrix holds, so 0x50 is empty.
        return mWidth == 0f || mHeight == 0f;
    }

    public SubBitmapIntrinsics(float[] matrix, float width, float height) {
        // copyOf always yields nine entries, padding a shorter array with zeros or cutting a
        // longer one, and keeps the caller's array unshared.
        mMatrix = Arrays.copyOf(matrix, 9);
        mWidth = width;
        mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * returns the affine transformation (3x3) to be applied onto a drawBitmap call
     */
    public IMatrix getMatrix(IGraphics graphics) {
        IMatrix m = graphics.createMatrix();
        m.setValues(mMatrix);
        return m;
    }

    /**
     * returns the affine transformation (3x3) to be applied onto a drawBitmap call
     * (basically this is just a clone of the internal array)
     */
    public float[] getMatrix() {
        return Arrays.copyOf(mMatrix,9);
    }

    public void getMatrix(IMatrix out) {
        out.setValues(mMatrix);
    }

    public void getMatrix(float[] out9) {
        // out9 must hold at least nine elements, otherwise arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(mMatrix, 0, out9, 0,9);
    }

    /**
     * Reads tokens 0 to 8 as the matrix and tokens 9 and 10 as width and height; later tokens are
     * ignored, and a malformed number makes parseFloat throw NumberFormatException.
     */
    public static SubBitmapIntrinsics parseSerializedIntrinsics(String serializedString) {
        String[] split = UtilText.split(serializedString, ';');
        float[] floats = new float[9];
        for (int i = 0; i < 9; i++) {
            floats[i] = Float.parseFloat(split[i]);
        }
        float width = Float.parseFloat(split[9]);
        float height = Float.parseFloat(split[10]);
        return new SubBitmapIntrinsics(floats, width, height);
    }


    public
    @Override
    String toString() {
        return serializeIntrinsics();
    }

    public String serializeIntrinsics() {
        return serializeIntrinsics(mMatrix, mWidth, mHeight);
    }

    public static String serializeIntrinsics(IMatrix matrix, float width, float height) {
        float[] floats = new float[9];
        matrix.getValues(floats);
        return serializeIntrinsics(floats, width, height);
    }

    /**
     * Every value is followed by ';', including the last. Float.toString gives each float enough
     * digits to parse back to the same value.
     */
    public static String serializeIntrinsics(float[] floats, float width, float height) {
        StringBuilder sb = new StringBuilder();
        for (float f : floats) {
            sb.append(f);
            sb.append(';');
        }
        sb.append(Float.toString(width));
        sb.append(';');
        sb.append(Float.toString(height));
        sb.append(';');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubBitmapIntrinsics that = (SubBitmapIntrinsics) o;

        if (Float.compare(that.mHeight, mHeight) != 0) return false;
        if (Float.compare(that.mWidth, mWidth) != 0) return false;
        if (!Arrays.equals(mMatrix, that.mMatrix)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(mMatrix);
        // A zero dimension contributes 0 to the hash; any other value contributes its float bits.
        result = 31 * result + (mWidth != +0.0f ? Float.floatToIntBits(mWidth) : 0);
        result = 31 * result + (mHeight != +0.0f ? Float.floatToIntBits(mHeight) : 0);
        return result;
    }

    static {
        // Runs once when the class is initialized, so the serializer is registered only after this
        // class has been loaded.
        Properties.registerSerializer(new IntrinsicSerializer());
    }


    private static class IntrinsicSerializer implements Properties.PropertyStringSerializer {

        @Override
        public String serialize(Object o) {
            // Any object that is not SubBitmapIntrinsics makes this cast throw ClassCastException.
            SubBitmapIntrinsics intrinsics = (SubBitmapIntrinsics) o;
            return intrinsics.serializeIntrinsics();
        }

        @Override
        public SubBitmapIntrinsics deserialize(Class<?> type, String data) {
            return parseSerializedIntrinsics(data);
        }

        @Override
        public Class<?> getType() {
            return SubBitmapIntrinsics.class;
        }

        @Override
        public String getId() {
            return "subBitmap";
        }
    }

    public static final class EmtpyFactory implements Factory {

        @Override
        public SubBitmapIntrinsics createObject() {
            return EMPTY;
        }
    }
}
