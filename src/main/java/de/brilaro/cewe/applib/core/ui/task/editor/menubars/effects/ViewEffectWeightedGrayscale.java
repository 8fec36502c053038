/*
 * Builds the weighted grayscale panel: one unlabelled slider bound to a PropertyHue built over the
 * red, green and blue weight properties, and a switch for the "equalization" property labelled
 * auto contrast. Both are generated from getUIProperties into the layout returned by
 * addViewScrollView.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.PropertyHue;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.PropertySet;

import java.util.ArrayList;
import java.util.List;

public class ViewEffectWeightedGrayscale extends AbsViewEffect {

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public ViewEffectWeightedGrayscale(Context context) {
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
		List<UIProperty> properties = new ArrayList<UIProperty>();
		// The three weight properties are wrapped into one PropertyHue, so a single slider is
		// bound to all of them. The empty string gives the slider no caption.
		properties.add(UIProperty.createSlider("", new PropertyHue(set.getProperty("weightRed"),
		                                                           set.getProperty("weightGreen"),
		                                                           set.getProperty("weightBlue"))));
		// "equalization" is a top-level property toggled by its own switch, independent of the
		// weights.
		properties.add(UIProperty.createSwitch(getContext().getString(R.string.pb_effect_attribute_auto_contrast),
		                                       set.getProperty("equalization")));
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void buildView(LinearLayout scrollViewRoot) {
		// The parameter is reassigned so that both controls go into the scroll layout rather than
		// the passed root.
		scrollViewRoot = addViewScrollView(scrollViewRoot);
		addViewsFromUIProperties(scrollViewRoot);
	}
}
