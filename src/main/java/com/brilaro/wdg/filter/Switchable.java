/*
 * Mixin for settings groups; TuneImage's Contrast extends it and overrides the default to false.
 */
package com.brilaro.wdg.filter;

import de.brilaro.property.DefineBoolean;
import de.brilaro.property.PropertyWrite;

/**
 * A group of filter settings which can be switched on and off as a whole.
 */
public interface Switchable {
    @DefineBoolean(true)
    PropertyWrite<Boolean> enabled();
}
