/*
 * Holds all order sources and finds one by its input source and delivery type.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "order_sources")
public class OrderSources implements java.io.Serializable {

    @ElementList(entry = "order_source", order = 1)
    protected List<OrderSource> orderSources;


    /**
     * The order source of the input source and delivery type, or null.
     */
    public OrderSource get(int inputSource, int deliveryType) {
        // A null list, an empty list or no match all give null, and when pairs repeat, the first
        // in list order wins. The scan is linear, and every entry must be non-null, since a null
        // entry throws NullPointerException at the id check.
        if (orderSources != null) {
            for (OrderSource o : orderSources) {
                if (o.getInputSource() == inputSource && o.getDeliveryType() == deliveryType) {
                    return o;
                }
            }
        }
        return null;
    }

    public List<OrderSource> getOrderSources() {
        return orderSources;
    }

    public void setOrderSources(List<OrderSource> orderSources) {
        this.orderSources = orderSources;
    }

}
