/*
 * Declares FontDefinition, the read view of one font file, used to find the file by family and
 * resource name and to match it by FontStyle weight and slant.
 */
package de.brilaro.cewe.resources.provider.fontsprovider;

import com.brilaro.wdg.FontStyle;

/**
 * The fonts of the resources.
 */
public interface FontsProvider {

    /**
     * A font file: its family, the file name below fonts/&lt;family&gt;/, weight and slant.
     */
    interface FontDefinition {
        String getFamily();

        String getResName();

        FontStyle.Weight getWeight();

        FontStyle.Slant getSlant();
    }
}
