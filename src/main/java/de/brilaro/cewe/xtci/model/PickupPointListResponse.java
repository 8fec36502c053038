/*
 * Typed response for the pickup point list call. It adds a content element to the common
 * XTCIResponse, and that content holds the store locations.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "pickuppointlist_response")
public class PickupPointListResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected PickupPointListResponseContent content;


    public PickupPointListResponseContent getContent() {
        return content;
    }

    public void setContent(PickupPointListResponseContent content) {
        this.content = content;
    }

}
