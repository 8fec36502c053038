/*
 * Typed response for the push events call. It adds one content element to XTCIResponse, and that
 * content carries the order status flag.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "pushevents_response")
public class PusheventsResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected PusheventsResponseContent content;


    public PusheventsResponseContent getContent() {
        return content;
    }

    public void setContent(PusheventsResponseContent content) {
        this.content = content;
    }

}
