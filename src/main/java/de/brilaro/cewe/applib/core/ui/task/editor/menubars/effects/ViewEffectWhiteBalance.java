/*
 * Builds a white balance panel with a temperature slider and an automatic white balance switch.
 * The slider is bound to RGBalanceProperty, which turns one temperature value in [-100, 100] into
 * the red, green and blue weight properties and reads it back from them. Turning the switch on
 * centers and disables the slider. Turning it off resets the temperature to 0, centers the slider
 * and enables it again.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.AbsHSVProperty;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.OutOfRangeException;
import de.brilaro.property.PropertyAccessListener;
import de.brilaro.property.PropertyInterceptor;
import de.brilaro.property.PropertyObserver;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertySet;
import de.brilaro.property.PropertyWithRange;
import de.brilaro.property.PropertyWrite;
import de.brilaro.property.Range;
import de.brilaro.property.range.RangeInt;

import java.util.ArrayList;
import java.util.List;

public class ViewEffectWhiteBalance extends AbsViewEffect {
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public ViewEffectWhiteBalance(Context context) {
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
		// A single instance is shared by the slider and the switch callback, so the callback's
		// reset writes through the same weights the slider edits.
		final RGBalanceProperty rgBalanceProperty = new RGBalanceProperty(set.getProperty("weightRed"), set.getProperty("weightGreen"),
		                                                                  set.getProperty("weightBlue"));
		UIProperty autoWB = UIProperty.createSwitch(getContext().getString(R.string.pb_effect_automatic_white_balance), set.getProperty("auto"), new UIProperty.OnChangeTeller() {

			@Override
			public void propertyChanged(View v, UIProperty uiProperty) {
				// The slider is found as the first SeekBar among the switch's siblings. If the
				// layout puts none there, toggling the switch changes neither the slider nor the
				// weights.
				ViewGroup parent = (ViewGroup)v.getParent();
				SeekBar s = null;
				for(int i = 0;i < parent.getChildCount();i++){
					if(parent.getChildAt(i) instanceof SeekBar){
						s = (SeekBar)parent.getChildAt(i);
						break;
					}
				}
				if(s != null){
					CheckBox cb = (CheckBox)v;
					if(cb.isChecked()) {
						s.setProgress(s.getMax() / 2);
						s.setEnabled(false);
					}else {
						// Temperature 0 sets red, green and blue all to the minimum of 180 before
						// the slider is moved to the midpoint of its bar.
						rgBalanceProperty.set(0.0f);
						s.setProgress(s.getMax() / 2);
						s.setEnabled(true);
					}
				}
			}
		});

		UIProperty temperatureUI = UIProperty.createSlider(getContext().getString(R.string.pb_effect_attribute_temperature), rgBalanceProperty);

		// The slider starts disabled when "auto" is already on, matching what the callback does
		// when the switch is turned on.
		temperatureUI.setInitiallyEnabled(!(Boolean)set.getProperty("auto").get());
		// The slider is added before the switch, so it comes first in the generated layout.
		properties.add(temperatureUI);
		properties.add(autoWB);
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void buildView(LinearLayout scrollViewRoot) {
		scrollViewRoot = addViewScrollView(scrollViewRoot);
		addViewsFromUIProperties(scrollViewRoot);
	}

	/**
	 * Maps a temperature in [-100, 100] onto the red/blue weights: positive values raise blue,
	 * negative values lower red, both relative to a fixed minimum weight.
	 */
	private static class RGBalanceProperty extends AbsHSVProperty implements PropertyWrite<Float>, PropertyWithRange<Float>{

		/**
		 * Weight reached at the top of the range: set(100) gives blue = 75 * 100 / 100 + 180 =
		 * 255.
		 */
		private static final int TOTAL = 255;

		/**
		 * Weight for the channels that are not moved. The 75-step gap up to TOTAL is what the
		 * range of 100 temperature steps is scaled onto.
		 */
		private int mMinimum = 180;

		RGBalanceProperty(PropertyRead<?> r, PropertyRead<?> g, PropertyRead<?> b) {
			super(r, g, b);
		}

		@Override
		public void set(Float value) throws OutOfRangeException {
				// Values outside [-100, 100] are rejected before any channel is written, matching
				// getRange.
				if(value < -100 || value > 100){
					throw new OutOfRangeException(value.toString());
				}
			int r;
			int b;
			int g;
			// Zero or positive values raise blue and leave red and green at the minimum. Example:
			// 40 gives blue 75 * 40 / 100 + 180 = 210. Negative values lower red instead: -40
			// gives red 150, and -100 gives red 105.
			if(value >= 0){
				g = mMinimum;
				r = mMinimum;
				b = (int) (((TOTAL -mMinimum) * value) / 100) + mMinimum;
			}else{
				r = (int) (((TOTAL -mMinimum) * value) / 100) + mMinimum;
				b = mMinimum;
				g = mMinimum;
			}
			mHSV.setRed(r);
			mHSV.setGreen(g);
			mHSV.setBlue(b);
			updateRGB();
		}
		@Override
		public Float get() {
			readRGB();
			int val;
			// Red differs from the minimum only on the negative side, so it decides the sign;
			// otherwise blue carries the value, and green is not read. Example: red 150 gives (150
			// - 180) * 100 / 75 = -40.0. set truncates, so set(33) stores blue 204 and get returns
			// 32.0.
			if(mHSV.getRed() != mMinimum){
				val = mHSV.getRed() - mMinimum;
			}else{
				val = mHSV.getBlue() - mMinimum;
			}
			return (float)(val * 100) / (TOTAL - mMinimum);
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public String getName() {
			return "temperature";
		}

		@Override
		public void invalidate() {

		}

		@Override
		public boolean isPresent() {
			return false;
		}

		@Override
		public Float getDefaultValue() {
			return mHSVDefault.getHue();
		}

		/**
		 * Same bounds as the check in set.
		 */
		@Override
		public Range getRange() {
			return new RangeInt(-100, 100);
		}

		@Override
		public void addObserver(PropertyObserver<? super Float> observer) {

		}

		@Override
		public void removeObserver(PropertyObserver<? super Float> observer) {

		}

		@Override
		public void addAccessListener(PropertyAccessListener<? super Float> listener) {

		}

		@Override
		public void removeAccessListener(PropertyAccessListener<? super Float> listener) {

		}

		@Override
		public void addInterceptor(PropertyInterceptor<? super Float> interceptor) {

		}

		@Override
		public void removeInterceptor(PropertyInterceptor<? super Float> interceptor) {

		}
	}
}
