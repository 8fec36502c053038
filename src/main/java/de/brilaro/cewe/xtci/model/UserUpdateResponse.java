/*
 * A userupdate_response message: the inherited head and timestamp plus a content element at order
 * 2 with the addresses returned for the update.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "userupdate_response")
public class UserUpdateResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected UserUpdateResponseContent content;


    public UserUpdateResponseContent getContent() {
        return content;
    }

    public void setContent(UserUpdateResponseContent content) {
        this.content = content;
    }

}
