/*
 * Holds whether a text run is italic, read from and written to the CSS properties of the parser
 * kept by parse.
 */
package de.brilaro.html;

/**
 * The CSS "font-style" (italic or not) of a text run.
 */
public class FontStyle {
    private static final String CSS_NAME = "font-style";
    private boolean mItalic;
    private SimpleCSSInlineParser mCss;

    public void parse(SimpleCSSInlineParser css) {
        mCss = css;
        String value = css.getCSSProperties().get(CSS_NAME);
        if (value != null) {
            String v = value.trim().toLowerCase();
            // Both italic and oblique count as italic, and any other value, normal included,
            // clears it. An absent property keeps the previous state.
            mItalic = v.equals("italic") || v.equals("oblique");
        }
    }

    public boolean isItalic() {
        return mItalic;
    }

    /**
     * @param updateDom whether the element's style is written at once
     */
    public void setItalic(boolean italic, boolean updateDom) {
        mItalic = italic;
        if (mCss != null) {
            mCss.getCSSProperties().put(CSS_NAME, italic ? "italic" : "normal");
            if (updateDom) {
                mCss.updateDOM();
            }
        }
    }
}
