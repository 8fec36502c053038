/*
 * Reuses InnerElementInt to carry a delivery type as int text under the delivery_type element.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "delivery_type")
public class DeliveryType extends InnerElementInt implements java.io.Serializable {

    public DeliveryType() {
    }

    public DeliveryType(int value) {
        super(value);
    }

}
