package de.brilaro.cewe.wdyppm.v1.border;

import de.brilaro.property.PropertyRead;

/**
 * The settings of an area's border; a properties contract (see de.brilaro.property.Properties)
 * extended by each kind of border.
 */
public interface BorderSettings {
    /**
     * The id of the border these settings belong to.
     */
    PropertyRead<String> borderId();
}
