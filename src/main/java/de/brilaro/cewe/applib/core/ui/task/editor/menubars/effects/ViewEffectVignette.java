/*
 * Builds the vignette panel: a single slider labelled strength and bound to the top-level
 * "strength" property, placed in the layout returned by addViewScrollView.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.PropertySet;

import java.util.ArrayList;
import java.util.List;

public class ViewEffectVignette extends AbsViewEffect {

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public ViewEffectVignette(Context context) {
		super(context);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// AbsViewEffect
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<UIProperty> getUIProperties(PropertySet set) {
		// A single entry with no switch, so the vignette has no separate enable state in this
		// panel.
		List<UIProperty> properties = new ArrayList<UIProperty>();
		properties.add(UIProperty.createSlider(getContext().getString(R.string.pb_effect_attribute_strength),
		                                       set.getProperty("strength")));
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void buildView(LinearLayout scrollViewRoot) {
		// The parameter is reassigned so that the slider goes into the scroll layout rather than
		// the passed root.
		scrollViewRoot = addViewScrollView(scrollViewRoot);
		addViewsFromUIProperties(scrollViewRoot);
	}
}
