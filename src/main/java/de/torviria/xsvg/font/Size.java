package de.torviria.xsvg.font;

import java.util.Locale;

/**
 * Defines the size of the font. The value is stored in pt [1/72 inch] and
 * converted to px using the given dpi. Input without unit is taken as px.
 * 
 */
public final class Size implements StyleAttributeValue {
	private static final String PIXEL_UNIT = "px";
	private static final String POINT_UNIT = "pt";
	private final float ptSize;
	private final float dpi;

	public static Size fromString(String fontSize, float dpi)
			throws NumberFormatException {
		// Values with a pt unit are stored as they are. Plain numbers and px values are converted,
		// so 24px at 96 dpi becomes 18pt.
		if (fontSize.endsWith(POINT_UNIT))
			return new Size(getFloatValue(fontSize, POINT_UNIT), dpi);
		return new Size(
				(fontSize.endsWith(PIXEL_UNIT) ? getFloatValue(fontSize,
						PIXEL_UNIT) : Float.parseFloat(fontSize)) / dpi * 72f,
				dpi);
	}

	public static Size getDefault() {
		return getDefault(96f);
	}

	public static Size getDefault(float dpi) {
		return new Size(18, dpi);
	}

	private static float getFloatValue(String str, String end)
			throws NumberFormatException {
		// Strips the unit suffix; surrounding whitespace makes the parse throw.
		return Float.parseFloat(str.substring(0, str.length() - end.length()));
	}

	private Size(final float ptSize, final float dpi) {
		this.ptSize = ptSize;
		this.dpi = dpi;
	}

	public Size forDPI(final float dpi) {
		// Exact float comparison is used; when the dpi is equal the same instance is shared, which
		// is fine because the class is immutable.
		if (this.dpi == dpi)
			return this;
		return new Size(ptSize, dpi);
	}

	@Override
	public StyleAttribute getAttribute() {
		return StyleAttribute.SIZE;
	}

	/**
	 * Gets the size in pt as integer, rounded up or down if needed.
	 * 
	 * @return the rounded size in pt
	 */
	public int getPtSize() {
		// Math.round rounds halves up, so 10.5pt gives 11.
		return Math.round(ptSize);
	}

	public float getPxSize() {
		// Converts back to px; for example 18pt at 96 dpi gives 24.0px.
		return ptSize * dpi / 72f;
	}

	@Override
	public String getValueString() {
		// The English locale keeps a dot as the decimal separator in the style string, for example
		// "24.00px".
		return String.format(Locale.ENGLISH, "%.2fpx", getPxSize());
	}
}
