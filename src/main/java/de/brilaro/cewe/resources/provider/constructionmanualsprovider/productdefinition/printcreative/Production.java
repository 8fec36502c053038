/*
 * Maps the XML production element: the print density attribute is kept as its raw string and
 * parsed again on every getPrintDensity call, while the page child element is returned as bound.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative;

import com.brilaro.wdg.Scalar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The production parameters: print density and page.
 */
@Root(name = "production")
public class Production {
    @Attribute
    private String printDensity;
    @Element
    private Page page;

    public Scalar<Scalar.UnitDensity> getPrintDensity() {
        return Scalar.UnitDensity.parseDensity(printDensity);
    }

    public Page getPage() {
        return page;
    }
}
