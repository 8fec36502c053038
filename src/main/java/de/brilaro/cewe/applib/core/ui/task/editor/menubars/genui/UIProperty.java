/*
 * Describes one generated control: the numeric property a slider edits, the boolean property a
 * switch edits, its label, its type, whether and with which suffix the value is shown, whether it
 * starts enabled, and an optional change callback. The factory methods fix the type and which of
 * the two properties is set: switches have no slider property, sliders have no switch property,
 * and the combined form has both. They cast the given PropertyRead values to PropertyWrite, so a
 * value that is not writable fails with ClassCastException when the control is created.
 * isSliderEnabled derives the slider state from these two properties.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui;

import android.view.View;

import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * Wrapper Class for Property with extra information specially used for GenUIs.
 * 
 */
public class UIProperty {
	public enum UIPropertyType{
		ONLY_SLIDER,
		ONLY_SWITCH,
		SLIDER_AND_SWITCH
	}
	
	public interface OnChangeTeller{
		public void propertyChanged(View view, UIProperty changedProperty);
	}
	private PropertyWrite<?> mProperty;
	private PropertyWrite<Boolean> mSwitch;
	private String mName;
	private UIPropertyType mType;
	private boolean mShowValue;
	private String mValueString;
	/**
	 * Defaults to true and is read when the views are built, so it must be changed before the
	 * model is set on the view.
	 */
	private boolean mInitiallyEnabled = true;
	private OnChangeTeller mOnChangeTeller;
	
	/**
	 * Only the first createSwitch overload passes a callback, so for every other control this does
	 * nothing.
	 */
	public void tellChanged(View v){
		if(mOnChangeTeller != null){
			mOnChangeTeller.propertyChanged(v, this);
		}
	}
	
	public boolean isInitiallyEnabled() {
		return mInitiallyEnabled;
	}

	public void setInitiallyEnabled(boolean enabled) {
		this.mInitiallyEnabled = enabled;
	}
	
	private UIProperty(String name, PropertyWrite<?> prop, PropertyWrite<Boolean> switchProp,
					   UIPropertyType type,boolean showValue, String valueString, OnChangeTeller onChangeTeller){
		mProperty = prop;
		mSwitch = switchProp;
		mName = name;
		mType = type;
		mShowValue = showValue;
		mValueString = valueString;
		mOnChangeTeller = onChangeTeller;
	}
	
	private UIProperty(String name, PropertyWrite<?> prop, PropertyWrite<Boolean> switchProp, UIPropertyType type, boolean showValue, String valueString){
		this(name, prop, switchProp, type, showValue,valueString, null);
	}
	
	public static UIProperty createSwitch(String name, PropertyRead<?> prop, OnChangeTeller onChangeTeller){
		return new UIProperty(name,null, (PropertyWrite<Boolean>) prop, UIPropertyType.ONLY_SWITCH, true,null, onChangeTeller);
	}

	public static UIProperty createSwitch(String name, PropertyRead<?> prop){
		return new UIProperty(name,null, (PropertyWrite<Boolean>) prop, UIPropertyType.ONLY_SWITCH, true,null);
	}
	

	/**
	 * The value is always shown after the label, with no suffix.
	 */
	public static UIProperty createSliderAndSwitch(String name, PropertyRead<?> prop, PropertyRead<?> switchProp){
		return new UIProperty(name, (PropertyWrite<?>) prop,(PropertyWrite<Boolean>) switchProp, UIPropertyType.SLIDER_AND_SWITCH, true,null);
	}
	
	public static UIProperty createSlider(String name, PropertyRead<?> prop, boolean showValue){
		return new UIProperty(name, (PropertyWrite<?>) prop, null, UIPropertyType.ONLY_SLIDER, showValue, null);
	}
	
	public static UIProperty createSlider(String name, PropertyRead<?> prop, boolean showValue, String valueString){
		return new UIProperty(name, (PropertyWrite<?>) prop, null, UIPropertyType.ONLY_SLIDER, showValue, valueString);
	}
	
	/**
	 * Shows the value by default, with no unit suffix.
	 */
	public static UIProperty createSlider(String name, PropertyRead<?> prop){
		return new UIProperty(name, (PropertyWrite<?>) prop, null, UIPropertyType.ONLY_SLIDER, true, null);
	}
	
	public PropertyWrite<?> getSliderProperty(){
		return mProperty;
	}
	
	public PropertyWrite<Boolean> getSwitchableProperty(){
		return mSwitch;
	}
	
	public UIPropertyType getType(){
		return mType;
	}
	
	public String getName(){
		return mName;
	}
	
	public boolean isValueShown(){
		return mShowValue;
	}
	public String getValueString(){
		return mValueString;
	}
	
	/**
	 * False when there is no slider property, true when there is no switch, and otherwise follows
	 * the switch value.
	 */
	public boolean isSliderEnabled(){
		if (mProperty == null){
			return false;
		
		}
		if(mSwitch == null){
			return true;
		}
		return mSwitch.get();
	}
	
	
}
