/*
 * Maps each style property name to its value class and parser. TextStyle finds an attribute by
 * name through fromString, parses the text with valueFromString, and stores the result only if
 * correctValueType accepts it. The TextStyle constructor first fills in every constant's
 * getDefaultValue. Only SIZE uses the dpi argument, because its value keeps pt and px in step.
 */
package de.torviria.xsvg.font;

/**
 * Defines font style attribute name and its corresponding StyleAttributeValue
 * type. 
 * 
 */
public enum StyleAttribute {

	FAMILY("font-family", Family.class) {
		@Override
		public StyleAttributeValue valueFromString(String fontfam,
				float unusedDPI) {
			return Family.fromString(fontfam);
		}

		@Override
		public StyleAttributeValue getDefaultValue(float unusedDPI) {
			return Family.getDefault();
		}
	},
	FILL("fill", Fill.class) {
		@Override
		public StyleAttributeValue valueFromString(String color, float unusedDPI) {
			return Fill.fromString(color);
		}

		@Override
		public StyleAttributeValue getDefaultValue(float unusedDPI) {
			return Fill.getDefault();
		}
	},
	/**
	 * The dpi converts px or unitless input to pt, e.g. "24px" at 96 dpi becomes 24 / 96 * 72 = 18
	 * pt.
	 */
	SIZE("font-size", Size.class) {
		@Override
		public StyleAttributeValue valueFromString(String str, float dpi) {
			return Size.fromString(str, dpi);
		}

		@Override
		public StyleAttributeValue getDefaultValue(float dpi) {
			return Size.getDefault(dpi);
		}
	},
	WEIGHT("font-weight", Weight.class) {
		@Override
		public StyleAttributeValue valueFromString(String fontWeight,
				float unusedDPI) {
			return Weight.fromString(fontWeight);
		}

		@Override
		public StyleAttributeValue getDefaultValue(float unusedDPI) {
			return Weight.getDefault();
		}
	},
	STYLE("font-style", Style.class) {
		@Override
		public StyleAttributeValue valueFromString(String s, float unusedDPI) {
			return Style.fromString(s);
		}

		@Override
		public StyleAttributeValue getDefaultValue(float unusedDPI) {
			return Style.getDefault();
		}
	},
	ANCHOR("text-anchor", Anchor.class) {
		@Override
		public StyleAttributeValue valueFromString(String s, float unusedDPI) {
			return Anchor.fromString(s);
		}

		@Override
		public StyleAttributeValue getDefaultValue(float unusedDPI) {
			return Anchor.getDefault();
		}
	},
	VERTICAL_ALIGN("vertical-align", VerticalAlign.class) {
		@Override
		public StyleAttributeValue valueFromString(String s, float unusedDPI) {
			return VerticalAlign.fromString(s);
		}

		@Override
		public StyleAttributeValue getDefaultValue(float unusedDPI) {
			return VerticalAlign.getDefault();
		}
	},
	/**
	 * Input must be a decimal integer. Any angle other than 0, 90, 180 or 270 yields null, and
	 * non-numeric text throws NumberFormatException from Integer.parseInt.
	 */
	ROTATION("rotation", Rotation.class) {
		@Override
		public StyleAttributeValue valueFromString(String s, float unusedDPI) {
			return Rotation.fromString(s);
		}

		@Override
		public StyleAttributeValue getDefaultValue(float unusedDPI) {
			return Rotation.getDefault();
		}
	},
	OVERFLOW("overflow", Overflow.class) {
		@Override
		public StyleAttributeValue valueFromString(String s, float unusedDPI) {
			return Overflow.fromString(s);
		}

		@Override
		public StyleAttributeValue getDefaultValue(float unusedDPI) {
			return Overflow.getDefault();
		}
	},
	WORDWRAP("word-wrap", WordWrap.class) {
		@Override
		public StyleAttributeValue valueFromString(String s, float unusedDPI) {
			return WordWrap.fromString(s);
		}

		@Override
		public StyleAttributeValue getDefaultValue(float unusedDPI) {
			return WordWrap.getDefault();
		}
	};

	private String attributeName;
	private Class<? extends StyleAttributeValue> valueType;

	/**
	 * Lookup ignores case, so "Font-Size" finds SIZE. An unknown name returns null, which
	 * TextStyle.setAttribute reports as false.
	 */
	public static StyleAttribute fromString(String name) {
		for (StyleAttribute va : values()) {
			if (va.attributeName.equalsIgnoreCase(name)) {
				return va;
			}
		}
		return null;
	}

	private StyleAttribute(final String attributeName,
			final Class<? extends StyleAttributeValue> valueType) {
		this.attributeName = attributeName;
		this.valueType = valueType;
	}

	/**
	 * Rejects a value that belongs to another attribute. isInstance is also false for null.
	 */
	public boolean correctValueType(StyleAttributeValue value) {
		return valueType.isInstance(value);
	}

	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * Produces a single name:value pair without the ';' separator, e.g. text-anchor:middle.
	 */
	public String getStyleString(StyleAttributeValue value) {
		return attributeName + ":" + value.getValueString();
	}

	/**
	 * Each default must be non-null and of the matching type, because the TextStyle constructor
	 * stores it through setAttribute, which skips rejected values.
	 */
	public abstract StyleAttributeValue getDefaultValue(float dpi);

	public abstract StyleAttributeValue valueFromString(String s, float dpi);
}
