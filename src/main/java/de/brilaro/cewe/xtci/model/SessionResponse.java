/*
 * Binds the session_response XML element for the reflection serializer; its content child sits at
 * element order 2 and has plain accessors.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "session_response")
public class SessionResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected SessionResponseContent content;


    public SessionResponseContent getContent() {
        return content;
    }

    public void setContent(SessionResponseContent content) {
        this.content = content;
    }

}
