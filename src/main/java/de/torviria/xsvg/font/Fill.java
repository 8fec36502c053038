package de.torviria.xsvg.font;

import de.torviria.xsvg.helper.MD5Helper;
import de.brilaro.awt.Color;
import de.brilaro.core.text.UtilText;

public final class Fill implements StyleAttributeValue {

	/**
	 * Converts Color from #RGB to #RRGGBB.
	 * 
	 * @param rgb
	 *            #RGB String
	 * 
	 * @return #RRGGBB String
	 */
	public static String convertRGBtoRRGGBB(final String rgb) {
		// Repeats each hex digit; for example "#f0a" becomes "#ff00aa". Index 0 is assumed to be
		// '#', and at least four characters are required.
		return "#" + rgb.charAt(1) + rgb.charAt(1) + rgb.charAt(2)
				+ rgb.charAt(2) + rgb.charAt(3) + rgb.charAt(3);
	}

	/**
	 * Parses a string in rgb() Color Function format. For our purposes, a
	 * valid Color Function is one that is:
	 * <ul>
	 * <li>embedded in 'rgb(' and ')'</li>
	 * <li>contains three numbers representing the Red, Green and Blue color
	 * channels</li>
	 * <li>is separated by commas ','</li>
	 * <li>contains only positive integers</li>
	 * <li>each integer is either in 0-255 range or in 0-100% range</li>
	 * </ul>
	 * 
	 * 
	 * @param input
	 *            A String in rgb() format
	 * 
	 * @return a Color object; malformed input causes a runtime exception
	 */
	public static Color parseRGBColor(String input) {
		String str = UtilText.substringAfter(input, "rgb(");

		str = UtilText.substringBefore(str, ")");

		final String[] rgb = str.split(",");

		final int[] channels = new int[3];
		// Only the first channel decides the unit, so mixed input such as "50%,10,10" fails to
		// parse the second channel.
		final boolean isPercent = rgb[0].endsWith("%");
		for (int i = 0; i < 3; i++) {
			// Spaces around a channel are not trimmed, so "rgb(1, 2, 3)" throws
			// NumberFormatException.
			channels[i] = Integer
					.parseInt(isPercent ? UtilText.substringBefore(rgb[i], "%")
							: rgb[i]);
			if (isPercent)
				channels[i] = (channels[i] * 255) / 100;
		}

		return new Color(channels[0], channels[1], channels[2]);
	}

	public static Fill fromString(final String c) {
		return new Fill(colorFromString(c));
	}

	public static Color colorFromString(String c) {
		// The prefix check is case-sensitive, so "RGB(...)" falls through to hex decoding.
		if (c.startsWith("rgb(") && c.endsWith(")"))
			return parseRGBColor(c);
		else {

			// Only the four-character "#RGB" form is expanded; other lengths go straight to
			// decode.
			if (c.length() == 4 && c.startsWith("#"))
				c = convertRGBtoRRGGBB(c);
			return Color.decode(c);
		}
	}

	public static Fill getDefault() {
		return new Fill(Color.BLACK);
	}

	private Color color;

	private Fill(final Color color) {
		this.color = color;
	}

	@Override
	public StyleAttribute getAttribute() {
		return StyleAttribute.FILL;
	}

	@Override
	public String getValueString() {
		return getRGBColorString(color);
	}

	public static String getRGBColorString(final Color color) {
		// The bytes are cast from 0 to 255 channel values, and hex-encoding them gives the
		// six-digit "#rrggbb" form. Alpha is dropped.
		return "#"
				+ String.valueOf(
						MD5Helper.encodeHex(new byte[] {
								(byte) color.getRed(),
								(byte) color.getGreen(),
								(byte) color.getBlue() }));
	}
}
