package de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui;

import com.brilaro.wdg.ColorHSV;

import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.AbsViewEffect;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * HSV Property
 */
public class AbsHSVProperty {
	protected PropertyWrite<Float> mRed;
	protected PropertyWrite<Float> mGreen;
	protected PropertyWrite<Float> mBlue;
	protected final ColorHSV mHSV = new ColorHSV();
	protected final ColorHSV mHSVDefault = new ColorHSV();


	/**
	 * Constructs a new Property for HSV Color with red, green and blue
	 * subproperties.
	 * 
	 * @param red
	 *            Red Property
	 * @param green
	 *            Green Property
	 * @param blue
	 *            Blue Property
	 */
	public AbsHSVProperty(PropertyRead<?> red, PropertyRead<?> green,
			PropertyRead<?> blue) {
		// Unchecked casts; a non-Float property only fails later when get or set is called on it.
		mRed = (PropertyWrite<Float>) red;
		mGreen = (PropertyWrite<Float>) green;
		mBlue = (PropertyWrite<Float>) blue;
		
		//Initialize values
		mHSV.setRedScalar(mRed.get());
		mHSV.setGreenScalar(mGreen.get());
		mHSV.setBlueScalar(mBlue.get());
		
		// Defaults go into a separate ColorHSV so subclasses can report default hue and similar
		// values without touching the live colour.
		mHSVDefault.setRedScalar(AbsViewEffect.getDefaultValue(mRed));
		mHSVDefault.setGreenScalar(AbsViewEffect.getDefaultValue(mGreen));
		mHSVDefault.setBlueScalar(AbsViewEffect.getDefaultValue(mBlue));
	}

	/**
	 * Reads the colour again from the red, green and blue properties, which may have changed since
	 * (a reset, an undo, another property on the same channels).
	 */
	protected void readRGB() {
		mHSV.setRedScalar(mRed.get());
		mHSV.setGreenScalar(mGreen.get());
		mHSV.setBlueScalar(mBlue.get());
	}

	/**
	 * Writes all three channels back, so setting one HSV component can change every RGB property.
	 */
	protected void updateRGB() {
		mRed.set(mHSV.getRedScalar());
		mGreen.set(mHSV.getGreenScalar());
		mBlue.set(mHSV.getBlueScalar());
	}
	
	public Object getParent(){
		return mRed.getParent();
	}
}
