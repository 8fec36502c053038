/*
 * Wraps a splits element whose repeated split entries are held as a list of Split. The list field
 * stays null until something assigns it, and the getter hands out the list itself.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "splits")
public class Splits implements java.io.Serializable {

    @ElementList(entry = "split", order = 1)
    protected List<Split> splits;


    public List<Split> getSplits() {
        return splits;
    }

    public void setSplits(List<Split> splits) {
        this.splits = splits;
    }

}
