/*
 * Adds border settings to an area view, read and replaced as one BorderSettings object.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

/**
 * An area with a border; null settings mean no border.
 */
public interface AreaBorder extends AreaBase {
    BorderSettings getBorderSettings();

    void setBorderSettings(BorderSettings settings);
}
