/*
 * Maps one shipment_method_fee element: the shipment method id as an attribute and the fee tiers
 * as a nested prices element. ShipmentMethodFees lists these, and Prices.getPrice picks the tier
 * for a given input source, delivery type and quantity.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "shipment_method_fee")
public class ShipmentMethodFee implements java.io.Serializable {

    @Attribute(name = "shipment_method_id")
    protected String shipmentMethodId;

    @Element(name = "base_prices", order = 2)
    protected Prices basePrices;


    public String getShipmentMethodId() {
        return shipmentMethodId;
    }

    public void setShipmentMethodId(String shipmentMethodId) {
        this.shipmentMethodId = shipmentMethodId;
    }

    public Prices getBasePrices() {
        return basePrices;
    }

    public void setBasePrices(Prices basePrices) {
        this.basePrices = basePrices;
    }

}
