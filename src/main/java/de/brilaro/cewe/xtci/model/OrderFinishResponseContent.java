/*
 * Body of the order finish response: the order id as element order 1, the access code as an
 * attribute, and the payment details as element order 3. Order value 2 is not used by any field
 * here.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_finish_response_content")
public class OrderFinishResponseContent implements java.io.Serializable {

    @Element(name = "order_id", order = 1)
    protected InnerElementString orderId;

    /**
     * An attribute rather than an element, so it takes no order value.
     */
    @Attribute(name = "access_code")
    protected String accessCode;

    @Element(name = "payment", order = 3)
    protected OrderFinishResponsePayment payment;


    public InnerElementString getOrderId() {
        return orderId;
    }

    public void setOrderId(InnerElementString orderId) {
        this.orderId = orderId;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public OrderFinishResponsePayment getPayment() {
        return payment;
    }

    public void setPayment(OrderFinishResponsePayment payment) {
        this.payment = payment;
    }

}
