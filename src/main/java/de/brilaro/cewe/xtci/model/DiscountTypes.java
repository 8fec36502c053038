/*
 * Lists discount types as discount_type entries, each a bare string wrapped in InnerElementString,
 * so two entries compare equal when their strings match.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "discount_types")
public class DiscountTypes implements java.io.Serializable {

    @ElementList(entry = "discount_type", order = 1)
    protected List<InnerElementString> discountTypes;


    public List<InnerElementString> getDiscountTypes() {
        return discountTypes;
    }

    public void setDiscountTypes(List<InnerElementString> discountTypes) {
        this.discountTypes = discountTypes;
    }

}
