package de.brilaro.html;

import de.brilaro.core.lang.NotYetImplementedException;

public class Length {
    public static final int UNDEFINED_LENGTH = -1;

    public static final int LENGTH_AUTO = 0; //No rendenring normally, but you still get it from attributes like width
    public static final int LENGTH_PT = 1;
    public static final int LENGTH_PERCENT = 2; //...of the containing block, not really supported
    public static final int LENGTH_PX = 3;
    private SimpleCSSInlineParser mCss;
    private String mField;
    private int mType = UNDEFINED_LENGTH;
    private float mValue = -1f;

    private float mLayoutSize = 0;

    /**
     * Copies only type and value; the parser link is not copied, so setValue on the copy fails.
     */
    public Length(Length length) {
        mType = length.mType;
        mValue = length.mValue;
    }

    public Length() {

    }

    public void setRawValue(int type, float pt) {
        mType = type;
        mValue = pt;
    }

    public void parse(SimpleCSSInlineParser css, String field) {
        mField = field;
        mCss = css;
        parse(css.getCSSProperties().get(mField));
    }

    /**
     * Set the value and update the internal css field automatically.
     */
    public void setValue(float value, Unit unit) {
        // The unit text is appended to the float, so 12 pt is written as "12.0" plus the unit
        // string.
        String valueWithUnit = value + unit.toHTMLString();
        mValue = value;

        switch (unit) {
            case POINT:
                mType = LENGTH_PT;
                break;
            case PIXEL:
                mType = LENGTH_PX;
                break;
            case PERCENT:
                mType = LENGTH_PERCENT;
                break;
            case DIP:
                throw new NotYetImplementedException("Unused and unimplemented");
        }

        // Needs a previous parse, since mCss and mField are null until then.
        mCss.getCSSProperties().put(mField, valueWithUnit);
        mCss.updateDOM();
    }

    /**
     * A null or empty value keeps the earlier type and value.
     */
    private void parse(String cssValue) {
        if (cssValue == null || cssValue.length() == 0) {
            return;
        }

        String v = cssValue.toLowerCase();
        // "12px" strips two characters and gives 12; an unparsable number keeps the type but gives
        // -1.
        if (v.endsWith("px")) {
            mType = LENGTH_PX;
            mValue = parseFloat(2, v);
        } else if (v.endsWith("pt")) {
            mType = LENGTH_PT;
            mValue = parseFloat(2, v);
        } else if (v.endsWith("%")) {
            mType = LENGTH_PERCENT;
            mValue = parseFloat(1, v);
        } else if (v.equals("auto")) {
            mType = LENGTH_AUTO;
            mValue = -1f;
        } else {//we did not find any numerical value for this css field
            mType = UNDEFINED_LENGTH;
            mValue = -1f;
        }
    }

    /**
     * Instead of the relative definition (e.g. percent), this value has been set during the
     * layout logic automatically, there is no need to store this actually. Its just a convenience
     * approach.
     * It is only used during actual layout and has no usage in the model at all.
     */
    public void setLayoutSize(float layoutSize) {
        mLayoutSize = layoutSize;
    }

    /**
     * Only meant to be used as the layout size during the layout procedure.
     */
    public float getLayoutSize() {
        return mLayoutSize;
    }

    private float parseFloat(int offset, String str) {
        try {
            String f = str.substring(0, str.length() - offset);
            return Float.parseFloat(f);
        } catch (Exception e) {
            return -1f;
        }
    }

    public int getType() {
        return mType;
    }

    public float getValue() {
        return mValue;
    }
}
