/*
 * One return URL of a payment. The type attribute tells the URLs in the list apart, and the URL
 * itself is the element's text content, not an attribute.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_finish_response_payment_return_url")
public class OrderFinishResponsePaymentReturnUrl implements java.io.Serializable {

    @Attribute(name = "type")
    protected String type;

    @Text
    protected String value;


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
