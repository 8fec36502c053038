/*
 * Trims the default offer by overriding only the two fill steps while keeping getEffects and the
 * effect helper, so order and icons match the default. The result is four effects followed by two
 * borders, six entries.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;

import java.util.List;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.EffectType;

/**
 * The reduced effect set (R.bool.enable_reduced_effects): basic corrections and plain borders.
 */
public class ProviderEffectsReduced extends ProviderEffectsDefault {

	/**
	 * Uses the same type and string pairs as the default for the entries it keeps, only fewer of
	 * them.
	 */
	@Override
	protected void addEffects(Context c, List<AdapterEffects.Effect> list) {
		list.add(effect(c, EffectType.PerfectlyClearDefault, R.string.pb_effect_fix, false));
		list.add(effect(c, EffectType.TuneImage, R.string.pb_effect_tune_image, false));
		list.add(effect(c, EffectType.WeightedGrayscale, R.string.pb_effect_grayscale, false));
		list.add(effect(c, EffectType.SepiaNew, R.string.pb_effect_sepia, false));
	}

	@Override
	protected void addBorders(Context c, List<AdapterEffects.Effect> list) {
		list.add(effect(c, EffectType.BorderSolid, R.string.pb_border_black, true));
		list.add(effect(c, EffectType.BorderRounded, R.string.pb_border_rounded_black, true));
	}
}
