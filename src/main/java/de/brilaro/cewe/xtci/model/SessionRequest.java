/*
 * Extends the client request with the session elements: the server protocol, a ticket id, a push
 * token and statistics. These are numbered 8 to 11 in their serializer order. setParentId only
 * reaches the ticket id once one has been stored, so setTicketId has to be called first.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "session_request")
public class SessionRequest extends ClientRequest {

    @Element(name = "server_protocol", order = 8)
    private InnerElementString serverProtocol;

    @Element(name = "ticket_id", order = 9)
    private TicketId ticketId;

    @Element(name = "push_token", order = 10)
    private InnerElementString pushToken;

    @Element(name = "statistics", order = 11)
    private SessionStatistics statistics;

    public InnerElementString getServerProtocol() {
        return serverProtocol;
    }

    public void setServerProtocol(InnerElementString serverProtocol) {
        this.serverProtocol = serverProtocol;
    }

    public SessionStatistics getStatistics() {
        return statistics;
    }

    public void setStatistics(SessionStatistics statistics) {
        this.statistics = statistics;
    }

    /**
     * The field is declared as TicketId but returned as InnerElementString, which compiles only
     * because TicketId is assignable to that type.
     */
    public InnerElementString getTicketId() {
        return ticketId;
    }

    public void setTicketId(TicketId ticketId) {
        this.ticketId = ticketId;
    }

    public InnerElementString getPushToken() {
        return pushToken;
    }

    public void setPushToken(InnerElementString pushToken) {
        this.pushToken = pushToken;
    }

    /**
     * Forwards the flag to the current ticket id. If none is set yet, the call does nothing and
     * the flag is not kept for a ticket id set later.
     */
    public void setParentId(boolean parentId){
        if(ticketId!=null){
            ticketId.setParentId(parentId);
        }
    }

}
