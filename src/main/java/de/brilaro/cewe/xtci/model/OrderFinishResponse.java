/*
 * Response to finishing an order: an XTCIResponse with one content element at order 2, which holds
 * the order id, the access code and the payment data.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "orderfinish_response")
public class OrderFinishResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected OrderFinishResponseContent content;


    public OrderFinishResponseContent getContent() {
        return content;
    }

    public void setContent(OrderFinishResponseContent content) {
        this.content = content;
    }

}
