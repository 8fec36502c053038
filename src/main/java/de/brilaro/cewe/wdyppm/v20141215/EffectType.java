package de.brilaro.cewe.wdyppm.v20141215;

import java.util.HashMap;
import java.util.Map;

/**
 * Image effects to apply.
 */
public enum EffectType {

	Grayscale,
	WhiteBalance,
	Sepia,
	Vignette,
	TuneImage,
	BoostUp,
	Hue,
	PerfectlyClearDefault,
	PerfectlyClearFixTint,
	PerfectlyClearFixDark,
	Border4x9,
	/**
	 * solid color border
	 */
	BorderSolid,
	BorderRounded,
	BorderAlternative,

	BorderArtistic,
	BorderTape, BorderBrush;

	/**
	 * Keys are the constant names, so fromString is case-sensitive and gives null for unknown or
	 * null names.
	 */
	private final static Map<String, EffectType>	stringToEnum	= new HashMap<String, EffectType>();

	static
	{
		// Initialize map from constant name to enum constant
		for (EffectType op : values())
			stringToEnum.put(op.toString(), op);
	}

	public static EffectType fromString(String symbol) {
		return stringToEnum.get(symbol);
	}

}
