/*
 * Exposes the hue of a colour held in three float RGB properties as a writable, ranged property in
 * degrees. Each get and set first reads the colour again from the channels, so the hue follows
 * changes made elsewhere. set then changes only the hue and writes all three channels back. The
 * default hue comes from the channel defaults captured when the object is built.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui;

import de.brilaro.property.OutOfRangeException;
import de.brilaro.property.PropertyAccessListener;
import de.brilaro.property.PropertyInterceptor;
import de.brilaro.property.PropertyObserver;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWithRange;
import de.brilaro.property.PropertyWrite;
import de.brilaro.property.Range;
import de.brilaro.property.range.RangeInt;

public class PropertyHue extends AbsHSVProperty implements
		PropertyWrite<Float>, PropertyWithRange<Float> {
	public PropertyHue(PropertyRead<?> red, PropertyRead<?> green, PropertyRead<?> blue) {
		super(red, green, blue);
	}

	@Override
	public Float getDefaultValue() {
		// Computed from the channel defaults read once in the constructor, not from the current
		// colour.
		return mHSVDefault.getHue();
	}

	@Override
	public Range getRange() {
		return new RangeInt(0, 360);
	}

	@Override
	public void set(Float value) throws OutOfRangeException {
		// Both ends are allowed, so 0 and 360 are accepted, while 400 throws OutOfRangeException
		// with the message "400.0".
		if(value < 0 || value > 360f){
			throw new OutOfRangeException(value.toString());
		}else{
			// Reading the channels first makes the new hue combine with the current saturation and
			// value, not with a colour cached by an earlier call.
			readRGB();
			mHSV.setHue(value);
			updateRGB();
		}
	}

	@Override
	public Float get() {
		readRGB();
		return mHSV.getHue();
	}

	@Override
	public String getName() {
		return "hue";
	}

	@Override
	public boolean isPresent() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void invalidate() {

	}

	@Override
	public void addAccessListener(
			PropertyAccessListener<? super Float> listener) {

	}

	@Override
	public void removeAccessListener(
			PropertyAccessListener<? super Float> listener) {

	}

	@Override
	public void addObserver(PropertyObserver<? super Float> observer) {

	}

	@Override
	public void removeObserver(PropertyObserver<? super Float> observer) {

	}

	@Override
	public void addInterceptor(PropertyInterceptor<? super Float> interceptor) {

	}

	@Override
	public void removeInterceptor(
			PropertyInterceptor<? super Float> interceptor) {

	}
}
