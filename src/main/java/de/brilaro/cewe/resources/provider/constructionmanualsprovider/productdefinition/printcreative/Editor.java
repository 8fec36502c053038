/*
 * Turns the editor's list of ratio children into Fraction objects on request.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative;

import de.brilaro.core.math.Fraction;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor parameters of the creative print: the aspect ratios offered.
 */
@Root(name = "editor")
public class Editor {
    @Element
    private Ratios ratios;

    public Ratios getRatios() {
        return ratios;
    }

    /**
     * The offered aspect ratios ("ratio" children with attributes "numerator" and "denominator").
     */
    @Root(name = "ratios")
    public static class Ratios {
        @ElementList(entry = "ratio")
        private List<Ratio> ratios;

        /**
         * Builds a new list on each call and keeps the order of the ratio children. For example,
         * ratios 3/2 and 4/3 yield [Fraction(3, 2), Fraction(4, 3)]. A missing list gives an empty
         * result, never null, and changing the returned list does not touch the stored ratios.
         */
        public List<Fraction> getFractions() {
            List<Fraction> ret = new ArrayList<>();
            if (ratios != null) {
                for (Ratio r : ratios) {
                    ret.add(new Fraction(r.numerator, r.denominator));
                }
            }
            return ret;
        }
    }

    @Root(name = "ratio")
    public static class Ratio {
        /**
         * Ratio has no getters. Ratios reads these private fields directly, which Java allows
         * within one top-level class.
         */
        @Attribute
        private int numerator;
        @Attribute
        private int denominator;
    }
}
