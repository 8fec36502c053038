/*
 * Extends XTCIResponse with a content element of order 2, whose LocationListResponseContent
 * carries the StoreLocation entries of a locationlist_response.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "locationlist_response")
public class LocationListResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected LocationListResponseContent content;


    public LocationListResponseContent getContent() {
        return content;
    }

    public void setContent(LocationListResponseContent content) {
        this.content = content;
    }

}
