/*
 * Holds three float channel scalars, each 1 by default, which can also be read or set as 8-bit
 * values or turned to a new hue. hsv derives hue, saturation and value from the scalars. setHue
 * rebuilds the scalars at the new hue with the same saturation and value.
 */
package com.brilaro.wdg;

/**
 * A colour given by three channel scalars (e.g. the weights of a white balance, 1 = unchanged), which can also be
 * read and changed by its hue.
 */
public class ColorHSV {
    private float mRed = 1f;
    private float mGreen = 1f;
    private float mBlue = 1f;

    public float getRedScalar() {
        return mRed;
    }

    public void setRedScalar(float red) {
        mRed = red;
    }

    public float getGreenScalar() {
        return mGreen;
    }

    public void setGreenScalar(float green) {
        mGreen = green;
    }

    public float getBlueScalar() {
        return mBlue;
    }

    public void setBlueScalar(float blue) {
        mBlue = blue;
    }

    /**
     * The red channel as 8 bit value (scalar 1 = 255).
     */
    public int getRed() {
        // Scalars are not clamped, so a scalar above 1 gives a value above 255.
        return Math.round(mRed * 255f);
    }

    public void setRed(int red) {
        mRed = red / 255f;
    }

    public int getGreen() {
        return Math.round(mGreen * 255f);
    }

    public void setGreen(int green) {
        mGreen = green / 255f;
    }

    public int getBlue() {
        return Math.round(mBlue * 255f);
    }

    public void setBlue(int blue) {
        mBlue = blue / 255f;
    }

    private float[] hsv() {
        float max = Math.max(mRed, Math.max(mGreen, mBlue));
        float min = Math.min(mRed, Math.min(mGreen, mBlue));
        float delta = max - min;
        float h;
        if (delta == 0) {
            h = 0;
        } else if (max == mRed) {
            h = 60 * (((mGreen - mBlue) / delta) % 6);
        } else if (max == mGreen) {
            h = 60 * (((mBlue - mRed) / delta) + 2);
        } else {
            h = 60 * (((mRed - mGreen) / delta) + 4);
        }
        if (h < 0) {
            h += 360;
        }
        // The value is the largest scalar, so it can exceed 1; a grey, with all scalars equal, has
        // hue 0 and saturation 0.
        return new float[]{h, max == 0 ? 0 : delta / max, max};
    }

    /**
     * The hue in degrees [0..360[.
     */
    public float getHue() {
        return hsv()[0];
    }

    /**
     * Turns the colour to the hue, keeping its saturation and value.
     */
    public void setHue(float hue) {
        // For example, scalars (1, 0.5, 0.5) have s 0.5 and v 1; hue 120 then gives c 0.5, x 0 and
        // m 0.5, so the scalars become (0.5, 1, 0.5). A grey has c 0 and stays unchanged.
        float[] hsv = hsv();
        float h = ((hue % 360) + 360) % 360;
        float s = hsv[1];
        float v = hsv[2];
        float c = v * s;
        float x = c * (1 - Math.abs((h / 60f) % 2 - 1));
        float m = v - c;
        float r, g, b;
        if (h < 60) {
            r = c; g = x; b = 0;
        } else if (h < 120) {
            r = x; g = c; b = 0;
        } else if (h < 180) {
            r = 0; g = c; b = x;
        } else if (h < 240) {
            r = 0; g = x; b = c;
        } else if (h < 300) {
            r = x; g = 0; b = c;
        } else {
            r = c; g = 0; b = x;
        }
        mRed = r + m;
        mGreen = g + m;
        mBlue = b + m;
    }
}
