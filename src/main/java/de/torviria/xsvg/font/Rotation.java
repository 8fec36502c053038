package de.torviria.xsvg.font;

/**
 * Defines the rotation of children. Set in degrees. Children can be any
 * element. Possible values <b>mod 90</b>, and currently range from 0 to 270.
 */
public enum Rotation implements StyleAttributeValue {

	/**
	 * No rotation, (0 degrees).
	 */
	ROTATION0(0),
	
	/**
	 * Rotate 90 degrees clockwise.
	 */
	ROTATION90(90),
	
	/**
	 * Rotate 180 degrees, or flip on both axes.
	 */
	ROTATION180(180),
	
	/**
	 * Rotate 270 degrees clockwise.
	 */
	ROTATION270(270);

	private final int angle;

	public static Rotation fromString(String rotation) {
		// Only exact angles 0, 90, 180 or 270 map to a constant; others give null, and non-numeric
		// text throws.
		return fromAngle(Integer.parseInt(rotation));
	}

	public static Rotation fromAngle(int angle) {
		for (Rotation rotation : values()) {
			if (rotation.getAngle() == angle) {
				return rotation;
			}
		}
		return null;
	}

	Rotation(int angle) {
		this.angle = angle;
	}

	public int getAngle() {
		return angle;
	}

	@Override
	public StyleAttribute getAttribute() {
		return StyleAttribute.ROTATION;
	}

	@Override
	public String getValueString() {
		return Integer.toString(getAngle());
	}

	public static StyleAttributeValue getDefault() {
		return ROTATION0;
	}

	public Rotation rotateClockwise() {
		// Relies on the constants being declared in ascending 90-degree steps, wrapping from 270
		// back to 0.
		int idx = ordinal() + 1;
		Rotation[] values = values();
		if (idx >= values.length) {
			idx = 0;
		}
		return values[idx];
	}

	public Rotation rotateCounterclockwise() {
		// Steps backwards in declaration order, wrapping from 0 to 270.
		int idx = ordinal() - 1;
		Rotation[] values = values();
		if (idx < 0) {
			idx = values.length - 1;
		}
		return values[idx];
	}
}
