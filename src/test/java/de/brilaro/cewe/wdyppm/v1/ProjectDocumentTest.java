/*
 * Tests edge cases of ProjectDocument on small documents built with createEmpty. The cases are
 * swapped area ids, the planes of a removed group, and lookups and checks on documents with no
 * areas, planes, groups or subgroups. Several tests pass simply when no exception is thrown.
 */
package de.brilaro.cewe.wdyppm.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProjectDocumentTest {

    @Test
    public void swappedAreasAreFoundAndRemovedByTheirNewIds() {
        ProjectDocument doc = ProjectDocument.createEmpty();
        doc.addGroup(GroupId.Cover);
        doc.addSubGroup(GroupId.Cover, SubGroupId.USER_1);
        Area a = doc.addArea(GroupId.Cover, SubGroupId.USER_1, "a", AreaType.Image);
        Area b = doc.addArea(GroupId.Cover, SubGroupId.USER_1, "b", AreaType.Html);

        // After the swap, each area object is reached through the other's id.
        doc.swapId("a", "b");

        assertSame(b, doc.getArea("a"));
        assertSame(a, doc.getArea("b"));
        // Removing by "a" removes b, the object now under that id, and leaves one area.
        assertSame(b, doc.removeArea("a"));
        assertFalse(doc.hasArea("a"));
        assertEquals(1, doc.getAreaCount());
    }

    @Test
    public void planesOfARemovedGroupAreGone() {
        ProjectDocument doc = ProjectDocument.createEmpty();
        doc.addGroup(GroupId.Cover);
        Plane global = new Plane();
        // A null group stores the plane for the whole document.
        doc.putPlane(null, PlaneType.LeftPageCut, global);
        doc.putPlane(GroupId.Cover, PlaneType.LeftPageCut, new Plane());

        doc.removeGroup(GroupId.Cover, true);

        // Once the group's own plane is removed, the lookup for Cover gets the document-wide
        // plane.
        assertSame(global, doc.getPlane(GroupId.Cover, PlaneType.LeftPageCut));
    }

    @Test
    public void emptyDocumentHasNoAreas() {
        ProjectDocument doc = ProjectDocument.createEmpty();

        assertEquals(0, doc.getAreaCount());
        // A missing id throws ValidationException instead of returning null.
        assertThrows(ProjectDocument.ValidationException.class, () -> doc.getArea("a"));
    }

    @Test
    public void subgroupWithoutAreasPassesTheIdCheck() {
        ProjectDocument doc = ProjectDocument.createEmpty();
        doc.addGroup(GroupId.Cover);
        doc.addSubGroup(GroupId.Cover, SubGroupId.USER_1);

        // Passes when no exception is thrown.
        doc.validateUniqueIds();
    }

    @Test
    public void groupIsRenamedInADocumentWithoutPlanes() {
        ProjectDocument doc = ProjectDocument.createEmpty();
        doc.addGroup(GroupId.Cover);

        doc.changeGroupId(GroupId.Cover, GroupId.Month1);

        assertTrue(doc.hasGroup(GroupId.Month1));
        assertFalse(doc.hasGroup(GroupId.Cover));
    }

    @Test
    public void groupIsRemovedWithItsPlanesFromADocumentWithoutPlanes() {
        ProjectDocument doc = ProjectDocument.createEmpty();
        doc.addGroup(GroupId.Cover);

        doc.removeGroup(GroupId.Cover, true);

        assertFalse(doc.hasGroup(GroupId.Cover));
    }

    @Test
    public void emptyDocumentIteratesOverNoGroups() {
        assertFalse(ProjectDocument.createEmpty().iterator().hasNext());
    }

    @Test
    public void documentWithoutGroupsOrSubgroupsIsScanned() {
        ProjectDocument doc = ProjectDocument.createEmpty();
        // Scanned once with no groups and once with a group that has no subgroups; neither scan
        // may throw.
        doc.scanDocument();
        doc.addGroup(GroupId.Cover);

        doc.scanDocument();
    }
}
