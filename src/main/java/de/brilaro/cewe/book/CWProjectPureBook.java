/*
 * Variant of the book project with its own kind identifier and one extra migration appended after
 * all inherited ones. It changes which check issues are ignored: empty-page issues are always
 * ignored, and empty-area issues are ignored unless the area collides with the front cover.
 */
package de.brilaro.cewe.book;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.book.migration.pure.Migrate_SetPureDesignStyle;
import de.brilaro.cewe.project.check.issues.AreaEmptyIssue;
import de.brilaro.cewe.project.check.issues.PageEmptyIssue;
import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.projectmanager.Migration;

import java.util.List;

public class CWProjectPureBook extends CWProjectBook {
    public final static String ID = "cwpurebook";

    /**
     * The migration is added last, so it runs after every book migration.
     */
    @Override protected List<Migration> getProjectMigrations() {
        List<Migration> m = super.getProjectMigrations();
        m.add(Migration.create(new Migrate_SetPureDesignStyle(), 2018, 6, 22, 16, 52,
                "Set migration style for old books"));
        return m;
    }

    /**
     * True only for area issues in the cover group whose area collides with the cover's right page
     * cut plane.
     */
    protected boolean isAreaIssueOnFrontCover(Issue i) {
        if (i instanceof AreaIssue && i.getGroupId() == GroupId.Cover) {
            // The front cover is the right-hand cut plane of the cover group.
            Plane frontCover = getModel().get().getPlane(GroupId.Cover, PlaneType.RightPageCut);
            return UtilArea.areaCollidesWithPlane(((AreaIssue) i).getArea(), frontCover);
        }
        return false;
    }

    @Override
    protected boolean isIssueIgnored(Issue i) {
        // && binds tighter than ||, so every PageEmptyIssue is ignored, while an AreaEmptyIssue is
        // ignored only when it is off the front cover.
        return i instanceof PageEmptyIssue || i instanceof AreaEmptyIssue && !isAreaIssueOnFrontCover(i);
    }

    @Override public String getProjectModelKind() {
        return ID;
    }
}
