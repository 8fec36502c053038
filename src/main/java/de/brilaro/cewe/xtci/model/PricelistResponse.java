/*
 * Typed response for the price list call. It extends XTCIResponse with one content element that
 * gathers articles, add-ons, transfers and fees.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "pricelist_response")
public class PricelistResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected PricelistResponseContent content;


    public PricelistResponseContent getContent() {
        return content;
    }

    public void setContent(PricelistResponseContent content) {
        this.content = content;
    }

}
