package de.brilaro.cewe.render.model;

import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

/**
 * A render object that may carry a border.
 */
public interface RBorder {

    /**
     * @return the border settings, or null when there is no border
     */
    BorderSettings getBorderSettings();

    /**
     * @return true when the user may not change the border
     */
    boolean isFixedBorder();
}
