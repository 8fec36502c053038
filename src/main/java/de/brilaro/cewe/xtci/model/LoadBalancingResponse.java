/*
 * Extends XTCIResponse with a content element of order 2 that carries the server list of a
 * loadbalancing_response; content is null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "loadbalancing_response")
public class LoadBalancingResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected LoadBalancingResponseContent content;


    public LoadBalancingResponseContent getContent() {
        return content;
    }

    public void setContent(LoadBalancingResponseContent content) {
        this.content = content;
    }

}
