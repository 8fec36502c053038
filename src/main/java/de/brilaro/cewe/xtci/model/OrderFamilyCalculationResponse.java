/*
 * Response type for an order family calculation. It adds one content element, at order 2, to what
 * XTCIResponse already declares; the content holds the calculated orders and totals.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "orderfamilycalculation_response")
public class OrderFamilyCalculationResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected OrderFamilyCalculationResponseContent content;


    public OrderFamilyCalculationResponseContent getContent() {
        return content;
    }

    public void setContent(OrderFamilyCalculationResponseContent content) {
        this.content = content;
    }

}
