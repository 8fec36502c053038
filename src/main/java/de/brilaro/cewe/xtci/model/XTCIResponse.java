/*
 * The common base of the response messages: a head element at order 1, which subclasses follow
 * with content at order 2, and a server_timestamp attribute read and written as a Date with
 * XTCIDates.PATTERN.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.Date;

@Root(name = "x_t_c_i_response")
public class XTCIResponse implements java.io.Serializable {

    @Element(name = "head", order = 1)
    protected Head head;

    @Attribute(name = "server_timestamp", datePattern = XTCIDates.PATTERN)
    protected Date serverTimestamp;


    public Head getHead() {
        return head;
    }

    public void setHead(Head head) {
        this.head = head;
    }

    public Date getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(Date serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

}
