/*
 * Checks one group of the project. It works out the page planes that count, reports user areas
 * that are empty together with all their entangled areas, and reports planes that no non-empty
 * area touches. Each area's planes are the check planes it collides with, and that list goes both
 * into issues and to AreaCheck, which registers the image or video checks. The shared projectEmpty
 * flag is only ever cleared here, by a non-empty image area, so across all groups it stays true
 * only if no such area exists.
 */
package de.brilaro.cewe.project.check;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.project.check.issues.AreaEmptyIssue;
import de.brilaro.cewe.project.check.issues.PageEmptyIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ForkedCollector;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class GroupCheck {

    /** Get all visible, user-editable, non-SVG areas of the given group, in sorted order */
    private static List<Area> getCheckAreas(Group group) {
        return Collections.filter(group.getSortedAreas(),
                area -> UtilArea.isUserArea(area) &&
                        area.getVisibility() != Area.Visibility.INVISIBLE &&
                        area.getType() != AreaType.SVG);
    }

    /** Return the page cut planes of the group; if a spawn plane exists, only those planes
     *  which contain the center of the spawn plane. */
    private static List<Plane> getCheckPlanes(Group group) {
        // The cover is always checked as one single plane, even if it has left or right cuts.
        if (group.getId() == GroupId.Cover) {
            return Collections.asList(group.getPlane(PlaneType.SinglePageCut));
        } else {
            List<Plane> planes = new ArrayList<>();
            for (PlaneType type : new PlaneType[]{PlaneType.LeftPageCut, PlaneType.RightPageCut}) {
                if (group.hasPlane(type)) {
                    planes.add(group.getPlane(type));
                }
            }
            if (group.hasPlane(PlaneType.Spawn)) {
                final RectF spawnPlaneRect = group.getPlane(PlaneType.Spawn).getInset().asRectF();
                // Example: with left and right cuts and a spawn plane whose centre lies in the
                // right cut, only the right cut remains.
                planes = Collections.filter(planes,
                        plane -> plane.getInset().asRectF().contains(
                                spawnPlaneRect.centerX(),
                                spawnPlaneRect.centerY()));
            }
            // As fallback, ensure at least a single plane is returned
            if (planes.isEmpty()) {
                planes.add(group.getPlane(PlaneType.SinglePageCut));
            }
            return planes;
        }
    }

    private static List<Plane> getAreaPlanes(Area area, List<Plane> allPlanes) {
        return Collections.filter(allPlanes,
                plane -> UtilArea.areaCollidesWithPlane(area, plane));
    }

    /**
     * Recomputes the group's check planes on every call, so callers get the same plane set that
     * check uses for this area.
     */
    public static List<Plane> getAreaPlanes(Area area) {
        List<Plane> allPlanes = getCheckPlanes(area.getParentGroup());
        return getAreaPlanes(area, allPlanes);
    }

    /** Checks for checkable areas which are empty as well as for planes which do not have any user area on them. */
	public static  void check(
			CheckContext ctx, ForkedCollector<Issue> forkedCollector, Group group, AtomicBoolean projectEmpty) {
        // Matching is on the string prefix of the group id, so any group whose id starts with
        // Interior is skipped, with no issues and no change to projectEmpty.
        if (ctx.isCardSimplex() && group.getId().toString().startsWith("Interior")) {
            // Interior groups of simplex cards are not checked
            return;
        }
        List<Area> areas = getCheckAreas(group);
        List<Plane> allPlanes = getCheckPlanes(group);

        // Insertion order is kept, so page-empty issues come out in the order of the check planes.
        Set<Plane> emptyPlanes = new LinkedHashSet<>(allPlanes);

        // First we collect all empty areas, simultaneously removing all planes that are not empty
        for (Area area : areas) {
            // An area touching no check plane gets an empty list, so it clears no plane and its
            // issues carry no planes.
            List<Plane> affectedPlanes = getAreaPlanes(area, allPlanes);
            // An empty area whose entangled areas are not all empty falls to the else branch and
            // counts as content: it clears its planes and, if it is an image, the project-empty
            // flag.
            if (UtilArea.isEmpty(area) && UtilArea.areAllEntangledAreasEmpty(area)) {
                // An area is only reported as empty, if all its entangled areas are empty as well.
                forkedCollector.add(new AreaEmptyIssue(area, affectedPlanes, UtilArea.hasVisibleBorder(area)));
            } else {
                // If this plane is not empty anyway, remove it from the candidates to warn about
                emptyPlanes.removeAll(affectedPlanes);

                // Further, update the info whether the project has a non-empty area
                switch (area.getType()) {
                    case Image:
                        //Image configured
                        projectEmpty.set(false);
                        break;

                    default: break;
                }
            }
            // Runs for empty and non-empty areas alike, because AreaCheck itself skips empty ones.
            AreaCheck.check(ctx, forkedCollector,affectedPlanes,area);
        }

        // Now warn about all pages which do not contain any non-empty area
        for (Plane p : emptyPlanes) {
            forkedCollector.add(new PageEmptyIssue(group, p));
        }
	}
}
