/*
 * Builds the image tuning panel: plain sliders for brightness, saturation and gamma, a contrast
 * slider with its own switch, and an auto contrast switch. The controls are generated from the
 * list getUIProperties returns and added to the layout from addViewScrollView.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.PropertySet;

import java.util.ArrayList;
import java.util.List;

public class ViewEffectTuneImage extends AbsViewEffect {

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public ViewEffectTuneImage(Context context) {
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
		// The list order is the order in which the controls are handed to
		// addViewsFromUIProperties.
		List<UIProperty> properties = new ArrayList<UIProperty>();
		properties.add(UIProperty.createSlider(getContext().getString(R.string.pb_effect_attribute_brightness),
		                                       set.getProperty("brightness")));
		properties.add(UIProperty.createSlider(getContext().getString(R.string.pb_effect_attribute_saturation),
		                                       set.getProperty("saturation")));
		properties.add(UIProperty.createSlider(getContext().getString(R.string.pb_effect_attribute_gamma),
		                                       set.getProperty("gammaCorrection")));
		// Contrast is a group: its slider writes "value" and its switch writes "enabled".
		// Brightness, saturation and gamma each bind to a single top-level property.
		properties.add(UIProperty.createSliderAndSwitch(getContext().getString(R.string.pb_effect_attribute_contrast),
		                                                set.getProperty("contrast", "value"),
		                                                set.getProperty("contrast", "enabled")));
		// The "equalization" switch is labelled auto contrast, as in the grayscale panels.
		properties.add(UIProperty.createSwitch(getContext().getString(R.string.pb_effect_attribute_auto_contrast),
		                                       set.getProperty("equalization")));
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void buildView(LinearLayout scrollViewRoot) {
		// The parameter is reassigned so that all five controls go into the scroll layout rather
		// than the passed root.
		scrollViewRoot = addViewScrollView(scrollViewRoot);
		addViewsFromUIProperties(scrollViewRoot);
	}
}
