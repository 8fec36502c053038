/*
 * Reads the editor element of a manual into one density child that has two threshold attributes,
 * both kept as raw unit strings.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The editor part of a manual that only tells densities: the yellow and green thresholds (with
 * unit, e.g. "150dpi").
 */
@Root(name = "editor")
public class EditorJustDensity {
    @Element
    private Thresholds density;

    /**
     * Returns the strings unparsed, so callers parse yellowAbove and greenAbove themselves. Unlike
     * Production.getPrintDensity, no Density object is built here.
     */
    public Thresholds getDensity() {
        return density;
    }

    @Root(name = "density")
    public static class Thresholds {
        @Attribute
        private String yellowAbove;
        @Attribute
        private String greenAbove;

        public String getYellowAbove() {
            return yellowAbove;
        }

        public String getGreenAbove() {
            return greenAbove;
        }
    }
}
