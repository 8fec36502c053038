/*
 * Typed response for the reloadable resource call. It extends XTCIResponse with a content element
 * that lists ReloadableResource entries, each with a type, a URL and a last change time.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "reloadableresource_response")
public class ReloadableResourceResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected ReloadableResourceResponseContent content;


    public ReloadableResourceResponseContent getContent() {
        return content;
    }

    public void setContent(ReloadableResourceResponseContent content) {
        this.content = content;
    }

}
