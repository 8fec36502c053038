/*
 * A terms_response message: the common head and server timestamp from XTCIResponse, then a content
 * element at order 2 that holds the terms texts.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "terms_response")
public class TermsResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected TermsResponseContent content;


    public TermsResponseContent getContent() {
        return content;
    }

    public void setContent(TermsResponseContent content) {
        this.content = content;
    }

}
