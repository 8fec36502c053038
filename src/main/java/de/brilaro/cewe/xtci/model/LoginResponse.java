/*
 * Extends XTCIResponse with one content element of order 2, whose LoginResponseContent carries the
 * ocsid string.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "login_response")
public class LoginResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected LoginResponseContent content;


    public LoginResponseContent getContent() {
        return content;
    }

    public void setContent(LoginResponseContent content) {
        this.content = content;
    }

}
