/*
 * Extends XTCIResponse with a content element of order 2, whose OrderDeclarationResponseContent
 * carries the ids, bill sum and payment URLs of an orderdeclaration_response.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "orderdeclaration_response")
public class OrderDeclarationResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected OrderDeclarationResponseContent content;


    public OrderDeclarationResponseContent getContent() {
        return content;
    }

    public void setContent(OrderDeclarationResponseContent content) {
        this.content = content;
    }

}
