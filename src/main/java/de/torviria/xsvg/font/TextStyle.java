package de.torviria.xsvg.font;

import java.util.EnumMap;
import java.util.EnumSet;

/**
 * Contains information on the settings for a span of text. This
 * object has methods for setting and retrieving the settings, also capable of
 * parsing Strings, as well as dealing with defaults.
 * 
 */
public class TextStyle implements Cloneable {

	private boolean modified = false;

	private EnumMap<StyleAttribute, StyleAttributeValue> attributes;
	private EnumSet<StyleAttribute> assigned = EnumSet.noneOf(StyleAttribute.class);
	private float dpi;

	/**
	 * Text style info. The dpi (Dots Per Inch) is used to convert pt values to
	 * pixels and must match the source image.
	 * 
	 * @param dpi
	 *            The intended output quality of an image in dpi.
	 */
	public TextStyle(float dpi) {
		// Every attribute is set to its default, so the getters do not return null for a newly
		// created instance.
		attributes = new EnumMap<StyleAttribute, StyleAttributeValue>(
				StyleAttribute.class);
		this.dpi = dpi;
		for (StyleAttribute a : StyleAttribute.values()) {
			setAttribute(a, a.getDefaultValue(dpi));
		}
		// Resets the flag and the assigned set, because filling in the defaults through
		// setAttribute marked the style as modified and the attributes as assigned.
		modified = false;
		assigned.clear();
	}

	/**
	 * Text style info. Must match the source image.
	 */
	public TextStyle() {
		this(96f);
	}

	/**
	 * @return the dpi
	 */
	float getDPI() {
		return dpi;
	}

	public Family getFontFamily() {
		return (Family) attributes.get(StyleAttribute.FAMILY);
	}

	public Size getFontSize() {
		return (Size) attributes.get(StyleAttribute.SIZE);
	}

	/**
	 * Return the current collection of styling info as a String, which can be
	 * used in attribute "style".
	 * 
	 * @return Styles as a String
	 */
	public String getStyleString() {
		StringBuilder sb = new StringBuilder();
		boolean attachColon = false;
		// Follows the enum declaration order, so the output order is stable, for example
		// "font-family:...;fill:#000000;...".
		for (StyleAttribute va : StyleAttribute.values()) {
			StyleAttributeValue value = attributes.get(va);
			if (value != null) {
				if (attachColon) {
					sb.append(';');
				} else {
					attachColon = true;
				}
				sb.append(va.getAttributeName());
				sb.append(':');
				sb.append(value.getValueString());
			}
		}
		return sb.toString();
	}

	public Anchor getTextAnchor() {
		return (Anchor) attributes.get(StyleAttribute.ANCHOR);
	}

	public Fill getTextFill() {
		return (Fill) attributes.get(StyleAttribute.FILL);
	}

	public VerticalAlign getVerticalAlign() {
		return (VerticalAlign) attributes.get(StyleAttribute.VERTICAL_ALIGN);
	}

	/**
	 * Sets all unassigned styles to be inherited from the given TextStyle's
	 * corresponding styles. Any assigned style is ignored.
	 * 
	 * @param parentTextStyle
	 */
	public void inheritFrom(TextStyle parentTextStyle) {
		for (StyleAttribute va : StyleAttribute.values()) {
			StyleAttributeValue newValue = parentTextStyle.attributes.get(va);
			// Only fills gaps; any attribute already set here is kept.
			if (newValue != null && !assigned.contains(va)) {
				switch (va) {
				case SIZE:
					// A size taken from the parent is re-bound to this style's dpi, so its px
					// value matches this style.
					newValue = ((Size) newValue).forDPI(dpi);
					break;
				default:
					break;
				}
				attributes.put(va, newValue);
			}
		}
	}

	public boolean isBold() {
		return Weight.BOLD == getWeight();
	}

	/**
	 * @return The font weight
	 */
	public Weight getWeight() {
		return (Weight) attributes.get(StyleAttribute.WEIGHT);
	}

	public boolean isItalic() {
		return Style.ITALIC == getStyle();
	}

	/**
	 * @return The font style.
	 */
	public Style getStyle() {
		return (Style) attributes.get(StyleAttribute.STYLE);

	}

	/**
	 * @return the textRotation in Degrees, where {0, 90, 180, 270}
	 */
	public Rotation getRotation() {
		return (Rotation) attributes.get(StyleAttribute.ROTATION);
	}

	/**
	 * Checks whether the TextStyle has been modified since its creation or
	 * having reset its Modified flag via {@link #setModified(boolean)}.
	 * 
	 * @return whether the TextStyle has been modified
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * Sets a single style value. Can parse any-case attribute names, but not
	 * values. Acceptable input is e.g. setAttribute("font-size:10pt")
	 * 
	 * @param nameAndValue
	 * @return Returns success as a boolean
	 */
	public boolean setAttribute(String nameAndValue) {
		// Splits at the first colon, so any later colons stay part of the value.
		int i = nameAndValue.indexOf(':');
		if (i < 0)
			return false;
		String name = nameAndValue.substring(0, i).trim();
		String value = nameAndValue.substring(i + 1).trim();
		return setAttribute(name, value);
	}

	/**
	 * Sets a single style value.
	 * 
	 * @param attributeName
	 * @param value
	 * @return Returns success as a boolean
	 */
	public boolean setAttribute(String attributeName, String value) {
		StyleAttribute va = StyleAttribute.fromString(attributeName);
		return va == null ? false : setAttribute(va, value);
	}

	public boolean setAttribute(StyleAttribute sa, String value) {
		return setAttribute(sa, sa.valueFromString(value, dpi));
	}

	private boolean setAttribute(StyleAttribute sa, StyleAttributeValue value) {
		// Rejects null results from the parsers (unknown values), so the stored map never holds a
		// value of the wrong type.
		if (value == null || !sa.correctValueType(value)) {
			return false;
		}
		attributes.put(sa, value);
		assigned.add(sa);
		setModified(true);
		return true;
	}

	public boolean setAttribute(StyleAttributeValue value) {
		return setAttribute(value.getAttribute(), value);
	}

	/**
	 * Sets multiple styles using a String of the same form as in attribute
	 * "style". Acceptable input: setAttributes("font-size:12pt;font-family:
	 * Arial;fill:#ff0000")
	 * 
	 * @param str
	 * @return Returns success as a boolean. If failed for a Style attribute,
	 *         that attribute and following attributes are skipped.
	 */
	public boolean setAttributes(String str) {
		// Stops at the first bad entry; entries applied before it stay applied. An empty segment
		// such as one from a trailing ';' fails because it has no colon.
		String[] valueArray = str.split(";");
		boolean ok = true;
		for (String value : valueArray) {
			ok = setAttribute(value);
			if (!ok)
				break;
		}
		return ok;
	}

	/**
	 * @param modified
	 *            modified value.
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Assigns the set styles of the other text style object to this one. E.g.
	 * if other style has font-size:12pt, this style will have font-size:12pt.
	 * Styles in otherTextStyle that are null are not assigned, leaving this
	 * instance's values unchanged.
	 * 
	 * @param otherTextStyle
	 */
	public void updateFrom(TextStyle otherTextStyle) {
		for (StyleAttribute va : StyleAttribute.values()) {
			StyleAttributeValue newValue = otherTextStyle.attributes.get(va);
			// Copies every non-null attribute, overwriting this style's values but leaving the
			// modified flag untouched.
			if (newValue != null) {
				switch (va) {
				case SIZE:
					newValue = ((Size) newValue).forDPI(dpi);
					break;
				default:
					break;
				}
				attributes.put(va, newValue);
			}
		}
		assigned.addAll(otherTextStyle.assigned);
	}

	@Override
	public TextStyle clone() {
		try {
			TextStyle clone = (TextStyle) super.clone();
			// Gives the copy its own map; the value objects are shared, which is harmless because
			// they are immutable.
			clone.attributes = attributes.clone();
			clone.assigned = assigned.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			// Should never happen, since we are implementing Cloneable
			throw new IllegalStateException(e);
		}
	}

	public StyleAttributeValue getAttributeValue(StyleAttribute ta) {
		return attributes.get(ta);
	}

	public WordWrap getWordWrap() {
		return (WordWrap) attributes.get(StyleAttribute.WORDWRAP);
	}

	public Overflow getOverflow() {
		return (Overflow) this.getAttributeValue(StyleAttribute.OVERFLOW);
	}
}
