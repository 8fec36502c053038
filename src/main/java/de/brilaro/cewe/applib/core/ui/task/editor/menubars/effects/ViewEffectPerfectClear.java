/*
 * Builds the editing panel for an image effect with five slider-and-switch controls and, above
 * them, a spinner of predefined templates. Picking a template copies that filter's first template
 * settings into the current property set and notifies listeners. Any other settings change goes
 * through the overridden dispatchSettingsChangedListener, which puts the spinner back to position
 * 0. On each build, the current values are compared with every template so the spinner shows the
 * one they match. mPreDefinedSelection and mDoNotMatchTemplatesCounter carry this state from one
 * build of the view to the next.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffectsPCPreDefined;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertySet;
import de.brilaro.property.PropertyWrite;

import java.util.ArrayList;
import java.util.List;

public class ViewEffectPerfectClear extends AbsViewEffect {

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Members
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private Spinner mSpPreDefined;

	/**
	 * Spinner position of the last applied template. buildView restores it, and the selection
	 * listener compares against it so that picking the same entry again does nothing. It is reset
	 * to 0 whenever settings change outside a template.
	 */
	private int mPreDefinedSelection = 0;

	/**
	 * Number of upcoming buildView calls that must skip template matching. onSelectedPreDefined
	 * adds one, and each buildView that skips matching takes one away, so the spinner keeps the
	 * entry just chosen instead of being matched again.
	 */
	private int mDoNotMatchTemplatesCounter = 0;

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public ViewEffectPerfectClear(Context context) {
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
		// Each group (contrast, exposure, sharpen, skinTone, vibrancy) binds its slider to the
		// "value" sub-property and its switch to the "enabled" sub-property.
		List<UIProperty> properties = new ArrayList<UIProperty>();
		properties.add(UIProperty.createSliderAndSwitch(getContext().getString(R.string.pb_effect_attribute_contrast),
		                                                set.getProperty("contrast", "value"),
		                                                set.getProperty("contrast", "enabled")));
		properties.add(UIProperty.createSliderAndSwitch(getContext().getString(R.string.pb_effect_attribute_exposure),
		                                                set.getProperty("exposure", "value"),
		                                                set.getProperty("exposure", "enabled")));
		properties.add(UIProperty.createSliderAndSwitch(getContext().getString(R.string.pb_effect_attribute_sharpen),
		                                                set.getProperty("sharpen", "value"),
		                                                set.getProperty("sharpen", "enabled")));
		properties.add(UIProperty.createSliderAndSwitch(getContext().getString(R.string.pb_effect_attribute_skintone),
		                                                set.getProperty("skinTone", "value"),
		                                                set.getProperty("skinTone", "enabled")));
		properties.add(UIProperty.createSliderAndSwitch(getContext().getString(R.string.pb_effect_attribute_vibrancy),
		                                                set.getProperty("vibrancy", "value"),
		                                                set.getProperty("vibrancy", "enabled")));
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void buildView(LinearLayout scrollViewRoot) {
		scrollViewRoot = addViewScrollView(scrollViewRoot);

		final AdapterEffectsPCPreDefined adapter = new AdapterEffectsPCPreDefined(getContext(),
		                                                                          android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		// The spinner is added before the generated controls, so it sits above them in the layout
		// returned by addViewScrollView.
		mSpPreDefined = new Spinner(getContext());
		mSpPreDefined.setBackgroundResource(R.drawable.global_spinner_default_holo_dark);
		mSpPreDefined.setAdapter(adapter);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = UIProperties.GetMargin();
		scrollViewRoot.addView(mSpPreDefined, lp);

		addViewsFromUIProperties(scrollViewRoot);

		// The stored position is restored first; the matching loop below may replace it.
		mSpPreDefined.setSelection(mPreDefinedSelection);

		// automatic Template Selection
		if(mDoNotMatchTemplatesCounter <= 0){
			// Walks the templates from last to first and stops at the first match, so if several
			// templates equal the current values the highest position wins. If none match, the
			// restored position stays.
			for(int i = adapter.getCount() - 1;i >= 0;i--){
				FilterSettings settings = ImageFilterFactory.getFilter(getIdStrPerfectlyClear(adapter.getItem(i)))
				                                                             .getTemplateSettings().get(0);
				PropertySet restoredSettings = PropertySet.create(settings);
				if (getPropertySet().equalsPropertySet(restoredSettings, "value")) {
					mSpPreDefined.setSelection(i);
					break;
				}
			}
		} else {
			// A template was just applied, so matching is skipped this time and one count is used
			// up.
			mDoNotMatchTemplatesCounter--;
		}

		// Attached last. onSelectedPreDefined detaches it, and only a later buildView attaches a
		// fresh one.
		mSpPreDefined.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selecting the position already applied is ignored, including the return to 0
				// made by dispatchSettingsChangedListener.
				if (mPreDefinedSelection == position) {
					return;
				}

				int filterId = (int) adapter.getItemId(position);
				// An item id of 0 applies nothing. Other ids become filter ids through
				// getIdStrPerfectlyClear.
				if (filterId == 0) {
					return;
				}
				onSelectedPreDefined(filterId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void onSelectedPreDefined(int idx) {
		// Detached so that spinner changes made while the template is applied cannot call back
		// into this method. It stays detached until buildView attaches a new listener.
		mSpPreDefined.setOnItemSelectedListener(null);
		FilterSettings settings = ImageFilterFactory.getFilter(getIdStrPerfectlyClear(idx))
		                                                             .getTemplateSettings().get(0);
		PropertySet ps = getPropertySet();
		PropertySet restoredSettings = PropertySet.create(settings);
		// A top-level entry that is itself a nested set is copied entry by entry into the current
		// set's nested set of the same name; a plain entry is copied directly. Each target must
		// exist in the current set and be writable, or the cast or lookup fails.
		for (PropertyRead property : restoredSettings) {
			if(restoredSettings.getPropertySet(property.getName()) != null){
				PropertySet subPS = ps.getPropertySet(property.getName());
				for (PropertyRead subProperty : restoredSettings.getPropertySet(property.getName())){
					((PropertyWrite) subPS.getProperty(subProperty.getName())).set(subProperty.get());
				}
			}else{
				((PropertyWrite) ps.getProperty(property.getName())).set(property.get());
			}
		}

		mDoNotMatchTemplatesCounter++;
		mPreDefinedSelection = mSpPreDefined.getSelectedItemPosition();
		setModel(getSettings());
		// Calls the base dispatch directly, because this class's override would reset the spinner
		// to 0 and discard the template just chosen.
		super.dispatchSettingsChangedListener();
	}

	@Override
	protected void dispatchSettingsChangedListener() {
		// A settings change that did not come from a template returns the spinner to position 0.
		// mPreDefinedSelection is set to 0 before setSelection, so the listener's equality check
		// ignores the resulting selection.
		super.dispatchSettingsChangedListener();
		mPreDefinedSelection = 0;
		mSpPreDefined.setSelection(mPreDefinedSelection);
	}


	/**
	 * Maps an item id to a filter id: 2 gives "perfectlyclearfixdark" and 3 gives
	 * "perfectlyclearfixtint". 1 and every unmatched value, for example 7, give
	 * "perfectlycleardefault".
	 */
	private String getIdStrPerfectlyClear(int idx) {
		String idStr = "perfectlycleardefault";
		switch (idx) {
			case 1:
				idStr = "perfectlycleardefault";
				break;
			case 2:
				idStr = "perfectlyclearfixdark";
				break;
			case 3:
				idStr = "perfectlyclearfixtint";
				break;
		}
		return idStr;
	}
}
