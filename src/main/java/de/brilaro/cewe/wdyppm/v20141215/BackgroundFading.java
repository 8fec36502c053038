package de.brilaro.cewe.wdyppm.v20141215;

import java.util.HashMap;
import java.util.Map;

/**
 * Color fading
 */
public enum BackgroundFading {
	/**
	 * No fading at all.
	 */
	F0(0, 1),

	/**
	 * Fading with 50% luminance
	 */
	F1(1, 2), 

	/**
	 * Fading with 75% luminance
	 */
	F2(2, 4);

	private final int	divisor;
	private final int	id;

	BackgroundFading(int id, int divisor) {
		this.divisor = divisor;
		this.id = id;
	}

	public int getDivisor() {
		return divisor;
	}

	public int getId() {
		return id;
	}

	private final static Map<String, BackgroundFading>	stringToEnum	= new HashMap<String, BackgroundFading>();

	static
	{
		// Initialize map from constant name to enum constant
		for (BackgroundFading op : values())
			stringToEnum.put(op.toString(), op);
	}

	/**
	 * Returns null for a null id or an id matching no constant.
	 */
	public static BackgroundFading getByFadingId(Integer id) {
		if (id == null) {
			return null;
		}
		for (BackgroundFading f : BackgroundFading.values()) {
			if (f.getId() == id) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Looks up by constant name, for example "F1"; unknown or null names give null.
	 */
	public static BackgroundFading fromString(String symbol) {
		return stringToEnum.get(symbol);
	}
}
