/*
 * Wraps the shipping_time entries as a list of OrderCalculationShippingTime, one per range; the
 * list is null until setShippingTimes stores one, and the getter returns that same list.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "order_calculation_shipping_times")
public class OrderCalculationShippingTimes implements java.io.Serializable {

    @ElementList(entry = "shipping_time", order = 1)
    protected List<OrderCalculationShippingTime> shippingTimes;


    public List<OrderCalculationShippingTime> getShippingTimes() {
        return shippingTimes;
    }

    public void setShippingTimes(List<OrderCalculationShippingTime> shippingTimes) {
        this.shippingTimes = shippingTimes;
    }

}
