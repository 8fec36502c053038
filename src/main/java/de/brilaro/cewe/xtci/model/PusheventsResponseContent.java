/*
 * Holds the order_status child of a push events response as an InnerElementBoolean, the only
 * element of this content block.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "pushevents_response_content")
public class PusheventsResponseContent implements java.io.Serializable {

    @Element(name = "order_status", order = 1)
    protected InnerElementBoolean orderStatus;


    public InnerElementBoolean getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(InnerElementBoolean orderStatus) {
        this.orderStatus = orderStatus;
    }

}
