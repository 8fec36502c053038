/*
 * Response carrying ordering details: an XTCIResponse with a single content element at order 2, of
 * type OrderingDetailsResponseContent.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "orderingdetails_response")
public class OrderingDetailsResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected OrderingDetailsResponseContent content;


    public OrderingDetailsResponseContent getContent() {
        return content;
    }

    public void setContent(OrderingDetailsResponseContent content) {
        this.content = content;
    }

}
