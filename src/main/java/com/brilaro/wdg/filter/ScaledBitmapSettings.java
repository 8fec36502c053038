/*
 * Mixin for settings; bitmapScale defaults to 1, the bitmap at its original size.
 */
package com.brilaro.wdg.filter;

import de.brilaro.property.DefineFloat;
import de.brilaro.property.PropertyWrite;

/**
 * Settings of a filter whose drawing depends on the scale of the bitmap relative to its original.
 */
public interface ScaledBitmapSettings {
    @DefineFloat(1f)
    PropertyWrite<Float> bitmapScale();
}
