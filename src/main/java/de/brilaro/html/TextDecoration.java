/*
 * Tracks only underlining from the text-decoration property. It keeps the parser passed to parse
 * so setUnderline can write the value back, so setUnderline needs parse first.
 */
package de.brilaro.html;

public class TextDecoration {
	private boolean mUnderline;
	private SimpleCSSInlineParser mCss;

	public void parse(SimpleCSSInlineParser css) {
		mCss = css;
		this.parse(css.getCSSProperties().get("text-decoration"));

	}

	private void parse(String s) {
		// Values of three characters or fewer leave the flag as it was, and "underline overline"
		// gives false.
		if (s != null && s.length() > 3) {
			mUnderline = s.toLowerCase().equals("underline");
		}
	}

	public boolean isUnderline() {
		return this.mUnderline;
	}

	public void setUnderline(boolean b, boolean updateDom) {
		this.mUnderline = b;
		String value = b ? "underline" : "none";
		mCss.getCSSProperties().put("text-decoration", value);
		if(updateDom){
			mCss.updateDOM();
		} 
	}
}
