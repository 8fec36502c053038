/*
 * Extends ClientRequest with a session id and a list of named string parameters, which param adds
 * one at a time in call order.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "operation_request")
public class OperationRequest extends ClientRequest implements java.io.Serializable {

    @Element(name = "session_id", order = 8)
    protected InnerElementString sessionId;

    @ElementList(entry = "param", order = 9)
    protected List<RequestParam> params;

    /**
     * Adds a named parameter; null values are left out.
     */
    public OperationRequest param(String name, Object value) {
        // A null value adds nothing, so optional parameters can be passed unchecked; the list is
        // created on first use, and the same request is returned so calls can be chained.
        if (value != null) {
            if (params == null) {
                params = new ArrayList<>();
            }
            // String.valueOf turns any value into text, so param("count", 3) stores "3"; a
            // repeated name adds a second entry rather than replacing the first.
            params.add(new RequestParam(name, String.valueOf(value)));
        }
        return this;
    }

    public InnerElementString getSessionId() {
        return sessionId;
    }

    public void setSessionId(InnerElementString sessionId) {
        this.sessionId = sessionId;
    }

    public List<RequestParam> getParams() {
        return params;
    }

    public void setParams(List<RequestParam> params) {
        this.params = params;
    }

}
