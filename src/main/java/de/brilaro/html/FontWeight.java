/*
 * Holds a text run's font weight as a FontStyle.Weight, read from and written to the CSS
 * properties of the parser kept by parse.
 */
package de.brilaro.html;

import com.brilaro.wdg.FontStyle;

/**
 * The CSS "font-weight" of a text run.
 */
public class FontWeight {
    private static final String CSS_NAME = "font-weight";
    private FontStyle.Weight mWeight = FontStyle.Weight.NORMAL_WEIGHT;
    private SimpleCSSInlineParser mCss;

    public void parse(SimpleCSSInlineParser css) {
        mCss = css;
        // The current weight, normal at first, is passed as the fallback for getByValue.
        mWeight = FontStyle.Weight.getByValue(css.getCSSProperties().get(CSS_NAME), mWeight);
    }

    public FontStyle.Weight getWeight() {
        return mWeight;
    }

    /**
     * @param updateDom whether the element's style is written at once
     */
    public void setWeight(FontStyle.Weight weight, boolean updateDom) {
        mWeight = weight;
        if (mCss != null) {
            // Written as the weight's number, not as a keyword.
            mCss.getCSSProperties().put(CSS_NAME, Integer.toString(weight.getValue()));
            if (updateDom) {
                mCss.updateDOM();
            }
        }
    }

    public void setWeightModelOnly(FontStyle.Weight weight) {
        mWeight = weight;
    }
}
