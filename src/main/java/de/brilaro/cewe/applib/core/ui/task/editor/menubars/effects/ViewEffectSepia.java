/*
 * Builds the sepia effect panel from two sliders, one labelled contrast and bound to "contrast",
 * and one labelled gamma and bound to "gammaCorrection". Both are generated from getUIProperties
 * and placed in the layout returned by addViewScrollView.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.PropertySet;

import java.util.ArrayList;
import java.util.List;

public class ViewEffectSepia extends AbsViewEffect {

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public ViewEffectSepia(Context context) {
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
		// Both sliders bind straight to top-level properties, with no enable switch, unlike the
		// slider-and-switch groups of the other panels.
		List<UIProperty> properties = new ArrayList<UIProperty>();
		properties.add(UIProperty.createSlider(getContext().getString(R.string.pb_effect_attribute_contrast), set.getProperty("contrast")));
		properties.add(UIProperty.createSlider(getContext().getString(R.string.pb_effect_attribute_gamma), set.getProperty("gammaCorrection")));
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void buildView(LinearLayout scrollViewRoot) {
		// The generated controls go into the layout that addViewScrollView returns, not into the
		// root that was passed in.
		scrollViewRoot = addViewScrollView(scrollViewRoot);
		addViewsFromUIProperties(scrollViewRoot);
	}
}
