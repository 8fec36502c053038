/*
 * Checks that a group freshly added to an empty project document holds no planes and no subgroups,
 * and that a copy made with createCopy has no planes to filter.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GroupTest {

    @Test
    public void newGroupHasNoPlanes() {
        Group group = ProjectDocument.createEmpty().addGroup(GroupId.Cover);

        assertTrue(group.getPlanes().isEmpty());
        assertTrue(group.filterPlaneTypes(type -> true).isEmpty());
    }

    @Test
    public void newGroupIteratesOverNoSubgroups() {
        assertFalse(ProjectDocument.createEmpty().addGroup(GroupId.Cover).iterator().hasNext());
    }

    @Test
    public void detachedCopyHasNoPlanesToFilter() {
        Group group = ProjectDocument.createEmpty().addGroup(GroupId.Cover);
        group.addPlane(PlaneType.LeftPageCut);

        // The original holds one plane, yet the copy's filter with an always-true predicate
        // returns nothing.
        assertTrue(Group.createCopy(group).filterPlanes(type -> true).isEmpty());
    }
}
