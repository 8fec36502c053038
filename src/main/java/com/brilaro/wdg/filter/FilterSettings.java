/*
 * Base contract for every filter's settings; the factory reads filterId of each preset to file it,
 * and the pixel filters return early when enabled is false.
 */
package com.brilaro.wdg.filter;

import de.brilaro.property.DefineBoolean;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * The settings of an image filter: the id of the filter which applies them, and whether it is applied at all. The
 * settings of a filter extend this contract with their own properties (see de.brilaro.property).
 */
public interface FilterSettings {
    /**
     * The id of the {@link ImageFilter} which applies these settings.
     */
    PropertyRead<String> filterId();

    @DefineBoolean(true)
    PropertyWrite<Boolean> enabled();
}
