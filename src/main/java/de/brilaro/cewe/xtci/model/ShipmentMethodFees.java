/*
 * Wraps the shipment_method_fees element as a list of ShipmentMethodFee entries, one per
 * shipment_method_fee child. PricelistResponseContent holds it as its fifth section.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "shipment_method_fees")
public class ShipmentMethodFees implements java.io.Serializable {

    /**
     * Null on a new instance, so callers check before searching it.
     */
    @ElementList(entry = "shipment_method_fee", order = 1)
    protected List<ShipmentMethodFee> shipmentMethodFee;


    public List<ShipmentMethodFee> getShipmentMethodFee() {
        return shipmentMethodFee;
    }

    public void setShipmentMethodFee(List<ShipmentMethodFee> shipmentMethodFee) {
        this.shipmentMethodFee = shipmentMethodFee;
    }

}
