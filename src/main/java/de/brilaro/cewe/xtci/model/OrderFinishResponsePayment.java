/*
 * Payment data returned when an order is finished: one payment URL element and a list of return
 * URLs, each entry written under return_url.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "order_finish_response_payment")
public class OrderFinishResponsePayment implements java.io.Serializable {

    @Element(name = "payment_url", order = 1)
    protected InnerElementString paymentUrl;

    /**
     * Each entry pairs a type attribute with the URL as text. The list stays null until set, and
     * the getter returns that same list object.
     */
    @ElementList(entry = "return_url", order = 2)
    protected List<OrderFinishResponsePaymentReturnUrl> returnUrls;


    public InnerElementString getPaymentUrl() {
        return paymentUrl;
    }

    public void setPaymentUrl(InnerElementString paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public List<OrderFinishResponsePaymentReturnUrl> getReturnUrls() {
        return returnUrls;
    }

    public void setReturnUrls(List<OrderFinishResponsePaymentReturnUrl> returnUrls) {
        this.returnUrls = returnUrls;
    }

}
