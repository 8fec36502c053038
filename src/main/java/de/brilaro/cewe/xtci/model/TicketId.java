/*
 * A ticket_id element: the string value inherited from InnerElementString plus a boolean parent_id
 * attribute, which is false until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "ticket_id")
public class TicketId extends InnerElementString implements java.io.Serializable {

    @Attribute(name = "parent_id")
    protected boolean parentId;


    public boolean isParentId() {
        return parentId;
    }

    public void setParentId(boolean parentId) {
        this.parentId = parentId;
    }

}
