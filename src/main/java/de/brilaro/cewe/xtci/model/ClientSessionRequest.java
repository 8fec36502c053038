/*
 * Holds the session id element of a request. A copy constructor lets a new request start from the
 * same session id.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "client_session_request")
public class ClientSessionRequest implements java.io.Serializable {

    @Element(name = "session_id", order = 1)
    protected InnerElementString sessionId;

    public ClientSessionRequest() {
    }

    /**
     * Shares the same InnerElementString object with the source, so no new wrapper is made. A null
     * source throws a NullPointerException.
     */
    public ClientSessionRequest(ClientSessionRequest request) {
        this.sessionId = request.sessionId;
    }

    public InnerElementString getSessionId() {
        return sessionId;
    }

    public void setSessionId(InnerElementString sessionId) {
        this.sessionId = sessionId;
    }

}
