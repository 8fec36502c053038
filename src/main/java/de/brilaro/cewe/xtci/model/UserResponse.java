/*
 * A user_response message: the inherited head and timestamp plus a content element at order 2 that
 * holds the user data.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "user_response")
public class UserResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected UserResponseContent content;


    public UserResponseContent getContent() {
        return content;
    }

    public void setContent(UserResponseContent content) {
        this.content = content;
    }

}
