/*
 * Binds the session_response_content XML element for the reflection serializer: an ocsid element
 * ordered first and a valid_until element ordered second, held as InnerElementString and
 * InnerElementDate with plain getters and setters.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "session_response_content")
public class SessionResponseContent implements java.io.Serializable {

    @Element(name = "ocsid", order = 1)
    protected InnerElementString ocsid;

    @Element(name = "valid_until", order = 2)
    protected InnerElementDate validUntil;


    public InnerElementString getOcsid() {
        return ocsid;
    }

    public void setOcsid(InnerElementString ocsid) {
        this.ocsid = ocsid;
    }

    public InnerElementDate getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(InnerElementDate validUntil) {
        this.validUntil = validUntil;
    }

}
