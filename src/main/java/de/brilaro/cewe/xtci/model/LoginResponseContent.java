/*
 * Holds the ocsid of a login response as an InnerElementString; its text is read through getValue,
 * which can return null.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "login_response_content")
public class LoginResponseContent implements java.io.Serializable {

    @Element(name = "ocsid", order = 1)
    protected InnerElementString ocsid;


    public InnerElementString getOcsid() {
        return ocsid;
    }

    public void setOcsid(InnerElementString ocsid) {
        this.ocsid = ocsid;
    }

}
