/*
 * Holds the first font family named in a text run's CSS and writes a new one back, quoted, through
 * the parser kept by parse.
 */
package de.brilaro.html;

/**
 * The CSS "font-family" of a text run (the first family of the list).
 */
public class FontFamily {
    private static final String CSS_NAME = "font-family";
    private String mName = "";
    private SimpleCSSInlineParser mCss;

    public void parse(SimpleCSSInlineParser css) {
        mCss = css;
        String value = css.getCSSProperties().get(CSS_NAME);
        // An absent or blank value keeps the previous name, which is empty at first.
        if (value != null && !value.trim().isEmpty()) {
            String first = value.split(",")[0].trim();
            // Strips matching quotes; for example, 'Open Sans', serif gives Open Sans. A lone
            // quote character is kept.
            if (first.length() > 1 && (first.startsWith("'") || first.startsWith("\"")) && first.charAt(first.length() - 1) == first.charAt(0)) {
                first = first.substring(1, first.length() - 1);
            }
            mName = first;
        }
    }

    public String getName() {
        return mName;
    }

    /**
     * @param updateDom whether the element's style is written at once
     */
    public void setName(String name, boolean updateDom) {
        mName = name;
        if (mCss != null) {
            // Replaces the whole family list with the single quoted name.
            mCss.getCSSProperties().put(CSS_NAME, "'" + name + "'");
            if (updateDom) {
                mCss.updateDOM();
            }
        }
    }

    public void setNameModelOnly(String name) {
        mName = name;
    }
}
