/*
 * Wraps the group entries and can turn them into ShippingGroup values for callers that work with
 * that enum.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "groups")
public class Groups implements java.io.Serializable {

    @ElementList(entry = "group", order = 1)
    protected List<Group> groups;

    /**
     * The groups as shipping groups; ids the client does not know are left out.
     */
    public List<de.brilaro.cewe.xtci.enums.ShippingGroup> getAsShippingGroups() {
        // A fresh list is built on each call, so the result is empty, never null, when groups is
        // null or no id matches.
        List<de.brilaro.cewe.xtci.enums.ShippingGroup> ret = new ArrayList<>();
        if (groups != null) {
            for (Group g : groups) {
                de.brilaro.cewe.xtci.enums.ShippingGroup sg = de.brilaro.cewe.xtci.enums.ShippingGroup.getGroupById(g.getId());
                // Ids that getGroupById maps to null are dropped and the rest keep their order;
                // for example ids 1, 99, 2 with 99 unmatched give two groups, for 1 then 2.
                if (sg != null) {
                    ret.add(sg);
                }
            }
        }
        return ret;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

}
