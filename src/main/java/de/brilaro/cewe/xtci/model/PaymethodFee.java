/*
 * Maps one paymethod_fee XML element: the pay method id as an attribute and its fee tiers as a
 * nested prices element, which Prices.getPrice can then search by input source, delivery type and
 * quantity.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "paymethod_fee")
public class PaymethodFee implements java.io.Serializable {

    @Attribute(name = "pay_method_id")
    protected String payMethodId;

    @Element(name = "base_prices", order = 2)
    protected Prices basePrices;


    public String getPayMethodId() {
        return payMethodId;
    }

    public void setPayMethodId(String payMethodId) {
        this.payMethodId = payMethodId;
    }

    public Prices getBasePrices() {
        return basePrices;
    }

    public void setBasePrices(Prices basePrices) {
        this.basePrices = basePrices;
    }

}
