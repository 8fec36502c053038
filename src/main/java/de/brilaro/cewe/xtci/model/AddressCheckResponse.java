/*
 * The response type for an address check. Beyond what XTCIResponse supplies, it adds one content
 * element that holds the returned addresses.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "addresscheck_response")
public class AddressCheckResponse extends XTCIResponse implements java.io.Serializable {

    /**
     * Order 2 places this element after any lower-numbered one. The field stays null until it is
     * set.
     */
    @Element(name = "content", order = 2)
    protected AddressCheckResponseContent content;


    public AddressCheckResponseContent getContent() {
        return content;
    }

    public void setContent(AddressCheckResponseContent content) {
        this.content = content;
    }

}
