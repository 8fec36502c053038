/*
 * Builds the effect bar's entries as a template: getEffects fills one list with addEffects, then
 * addBorders, so all effects come before all borders. Subclasses change the offer by overriding
 * those two methods. Every entry comes from the effect helper, which resolves the name through the
 * context and picks the icon from the border flag. This default lists nine effects and seven
 * borders, sixteen entries in all.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.EffectType;

/**
 * All effects and borders of the editor.
 */
public class ProviderEffectsDefault implements IProviderEffects {

	@Override
	public AdapterEffects.Effect[] getEffects(Context context) {
		// A new list on every call, so each caller gets its own array and the names are read again
		// from the context's resources.
		List<AdapterEffects.Effect> list = new ArrayList<>();
		addEffects(context, list);
		addBorders(context, list);
		// A zero-length array lets toArray allocate one of the exact size and element type.
		return list.toArray(new AdapterEffects.Effect[0]);
	}

	protected void addEffects(Context c, List<AdapterEffects.Effect> list) {
		list.add(effect(c, EffectType.PerfectlyClearDefault, R.string.pb_effect_fix, false));
		list.add(effect(c, EffectType.TuneImage, R.string.pb_effect_tune_image, false));
		list.add(effect(c, EffectType.WhiteBalance, R.string.pb_effect_white_balance, false));
		list.add(effect(c, EffectType.BoostUp, R.string.pb_effect_boostup, false));
		list.add(effect(c, EffectType.WeightedGrayscale, R.string.pb_effect_grayscale, false));
		list.add(effect(c, EffectType.SepiaNew, R.string.pb_effect_sepia, false));
		list.add(effect(c, EffectType.Hue, R.string.pb_effect_hue, false));
		list.add(effect(c, EffectType.VignetteNew, R.string.pb_effect_vignette, false));
		list.add(effect(c, EffectType.FilmStrip, R.string.pb_effect_filmstrip, false));
	}

	protected void addBorders(Context c, List<AdapterEffects.Effect> list) {
		list.add(effect(c, EffectType.BorderSolid, R.string.pb_border_black, true));
		list.add(effect(c, EffectType.BorderRounded, R.string.pb_border_rounded_black, true));
		list.add(effect(c, EffectType.Border4x9, R.string.pb_border_4_x_9, true));
		list.add(effect(c, EffectType.BorderAlternative, R.string.pb_border_alternative, true));
		list.add(effect(c, EffectType.BorderArtistic, R.string.pb_border_artistic, true));
		list.add(effect(c, EffectType.BorderTape, R.string.pb_border_tape, true));
		list.add(effect(c, EffectType.BorderBrush, R.string.pb_border_brush, true));
	}

	/**
	 * Shared by subclasses so their entries look alike. The name comes from the string resource.
	 * Borders get the border icon, every other entry gets the effects icon, and the flag is stored
	 * on the entry.
	 */
	protected static AdapterEffects.Effect effect(Context c, EffectType type, int nameRes, boolean border) {
		AdapterEffects.Effect e = new AdapterEffects.Effect();
		e.setType(type);
		e.setName(c.getString(nameRes));
		e.setImage(border ? R.drawable.icon_border : R.drawable.icon_pb_effects);
		e.setBorder(border);
		return e;
	}
}
