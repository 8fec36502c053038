package com.brilaro.wdg;

/** Paint settings used for drawing on a canvas. */
public interface IPaint extends IWDGObject
{
    ITypeface setTypeface(ITypeface typeface);

    float getTextSize();

    ITypeface getTypeface();

    /** Returns the descent of the text for the current paint settings. */
    float descent();

    /**
     * Sets the shader to the paint instance .
     *
     * @param shader the shader retrieved from the graphics back end, which must belong to this graphics instance
     */
    void setShader(IShader shader);

    /**
     * Returns the miter join limit value (for strokes).
     *
     * @return miter value
     */
    float getStrokeMiter();

    /**
     * The paints alpha value. Treating the opaqueness. The range is from 0 to 255.
     *
     * @return the alpha 8 byte value.
     */
    int getAlpha();

    /**
     * Returns the color as ARGB. The RGB values are not pre-multiplied.
     *
     * @return an ARGB color
     */
    int getColor();

    /**
     * Returns the stroke join.
     *
     * @return the stroke join value.
     */
    Join getStrokeJoin();

    /*
     * Sets the paints alpha value. This value is ignored if the color has a transparency value already.
     */
    void setAlpha(int opaqueness);

    /*
     * Sets the color. The range of A is 0 to 255.
     */
    void setColor(int standardARGB);

    IColorFilter setColorFilter(IColorFilter filter);

    void setSubpixelText(boolean alsoSet);

    void setUnderlineText(boolean alsoSet);

    void setStyle(Style fillAndStroke);

    void setTextSize(float pointSize);

    /**
     * Perform filtering when the painted image is scaled or rotated.
     *
     * @param phase indicating if filtering is in effect.
     */
    void setFilterBitmap(boolean phase);

    void setAntiAlias(boolean phase);

    void setStrokeWidth(float width);

    /**
     * Sets the join to use for strokes in this paint.
     *
     * @param join the stroke join value
     */
    void setStrokeJoin(Join join);

    /**
     * Returns the width of the given text.
     *
     * @param text must not be null.
     * @return the width in pixels.
     */
    float measureText(String text);

    IXfermode setXfermode(IXfermode mode);


    void setStrokeMiter(float miter);

    /**
     * The numeric values are stable codes exposed through getValue and must not be renumbered.
     */
    enum Style {
        FILL(0),

        STROKE(1),

        FILL_AND_STROKE(2);

        final int mValue;

        Style(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

    }

    /**
     * Sets the form of the connection between the strokes.
     */
    enum Join {
        /**
         * Pointed connection. Can be cut off using a miter value to avoid too excessive peak points.
         */
        MITER(0),

        ROUND(1),

        BEVEL(2);

        /**
         * Numeric code used by getValue and getByValue. The two must stay consistent.
         */
        final int mValue;

        Join(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Inverse of getValue. Unknown codes return null rather than throwing.
         */
        public static Join getByValue(int value) {
            switch (value) {
                case 0:
                    return MITER;
                case 1:
                    return ROUND;
                case 2:
                    return BEVEL;
                default:
                    return null;
            }
        }
    }
}
