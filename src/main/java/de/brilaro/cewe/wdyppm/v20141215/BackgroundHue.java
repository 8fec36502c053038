package de.brilaro.cewe.wdyppm.v20141215;

import java.util.HashMap;
import java.util.Map;

/**
 * Hue Matrix for fading
 */
public enum BackgroundHue {
	/**
	 * 0 degree
	 */
	H0(0),
	H30(30),
	/**
	 * 60 degree
	 */
	H60(60),
	H90(90),
	H120(120),
	H150(150),
	/**
	 * 180 degree
	 */
	H180(180),
	H210(210),
	H240(240),
	H270(270),
	H300(300),
	/**
	 * 330 degree
	 */
	H330(330);

	private final int	degree;

	BackgroundHue(int s) {
		this.degree = s;
	}

	public int getDegree() {
		return degree;
	}

	/**
	 * Get by hue in 360 degree (0-360)
	 */
	public static BackgroundHue getByHue(Integer hue) {
		if (hue == null) {
			return null;
		}

		for (BackgroundHue p : BackgroundHue.values()) {
			if (p.getDegree() == hue) {
				return p;
			}
		}

		return null;
	}

	private final static Map<String, BackgroundHue>	stringToEnum	= new HashMap<String, BackgroundHue>();

	static
	{
		// Initialize map from constant name to enum constant
		for (BackgroundHue op : values())
			stringToEnum.put(op.toString(), op);
	}

	/**
	 * Looks up by constant name, for example "H90"; unknown or null names give null.
	 */
	public static BackgroundHue fromString(String symbol) {
		return stringToEnum.get(symbol);
	}
}
