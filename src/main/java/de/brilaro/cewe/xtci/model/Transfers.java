/*
 * Wraps a transfers element whose transfer entries become a list of Transfer. The getter returns
 * the list itself, so changing that list changes this object.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "transfers")
public class Transfers implements java.io.Serializable {

    @ElementList(entry = "transfer", order = 1)
    protected List<Transfer> transfers;


    public List<Transfer> getTransfers() {
        return transfers;
    }

    public void setTransfers(List<Transfer> transfers) {
        this.transfers = transfers;
    }

}
