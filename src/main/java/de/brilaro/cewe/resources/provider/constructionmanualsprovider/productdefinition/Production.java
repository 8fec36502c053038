/*
 * Keeps the print density as its raw string and parses it on every call through
 * Density.parseDensity, returning the core graphics Density type.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.core.graphics.Density;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The production parameters of a manual that only tells densities: the print density (with unit,
 * e.g. "300dpi").
 */
@Root(name = "production")
public class Production {
    @Attribute
    private String printDensity;

    public Density getPrintDensity() {
        return Density.parseDensity(printDensity);
    }
}
