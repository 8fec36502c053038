/*
 * Ties each analytics effect value to one EffectType, so an applied effect can be reported by
 * looking up its type.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

import de.brilaro.cewe.wdyppm.v1.EffectType;

public enum EffectAction {

	PC(EffectType.PerfectlyClearDefault),

	TUNE(EffectType.TuneImage),

	WBW(EffectType.WeightedGrayscale),

	BW(EffectType.Grayscale),

	SEPIANEW(EffectType.SepiaNew),
	
	SEPIA(EffectType.Sepia),

	FILTER(EffectType.BoostUp),

	VIGNETTE(EffectType.Vignette),
	
	VIGNETTENEW(EffectType.VignetteNew),

	TEMPERATURE(EffectType.WhiteBalance),
	
	POPART(EffectType.Hue);

	private EffectType type;

	EffectAction(EffectType type) {
		this.type = type;
	}
	
	/**
	 * Scans all constants in declaration order and returns the first whose type matches by
	 * identity, or null when none wraps the given EffectType.
	 */
	public static EffectAction getByType(EffectType type){
		for(EffectAction action : values()){
			if(action.type == type){
				return action;
			}
		}
		return null;
	}
}
