/*
 * Walks all groups of a project document to gather issues, and can separately strip areas lying
 * outside each group's single page cut. The check runs GroupCheck on every group with one shared
 * collector and one shared empty flag. It adds a project-empty issue if no group cleared the flag,
 * and only then collects.
 */
package de.brilaro.cewe.project.check;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.project.check.issues.ProjectEmptyIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.CollectorCallback;
import de.brilaro.core.concurrent.ForkedCollector;
import de.brilaro.core.lang.ProgressCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import std.annotations.NotInMain;

/** Removes areas which are not visible and finds the project issues. */
public class ProjectCheck {

	/** Removes (unoptimized) all areas from the project document, which are not visible at the product.
	 * Areas that go into the page shall not be removed*/
	public static void removeAllAreasNotVisible(ProjectDocument projectDocument) {
        for (Group group : projectDocument.getGroups()) {
            // iterate over all groups: remove each area (and its entangled areas) not colliding with the single page cut plane
            Plane singlePageCutPlane = group.getPlane(PlaneType.SinglePageCut);
            for(Area area: group.getSortedAreas()) {
                // An area is kept if it touches the single page cut at all, so areas reaching into
                // the page survive even when they lie partly outside it.
                if (!UtilArea.areaCollidesWithPlane(area, singlePageCutPlane)) {
					// Entangled areas are removed along with it, even if they themselves collide
					// with the page cut.
					for(Area a:UtilArea.getAllEntangledAreas(area)){
						projectDocument.removeArea(a.getId());
					}
                    projectDocument.removeArea(area.getId());
				}
            }
        }
	}

	@NotInMain
	public static List<Issue> check(
			CheckContext ctx, ProjectDocument projectDocument,
			@Nullable ProgressCallback<Float> progressCallback,
			@Nullable CollectorCallback<Issue> collectorCallback) throws InterruptedException {
		ForkedCollector<Issue> collector = new ForkedCollector<>();

		// Starts true and is only cleared by GroupCheck when an image area has content.
		AtomicBoolean projectEmpty = new AtomicBoolean(true);

		for (Group group : projectDocument.getGroups()) {
			GroupCheck.check(ctx, collector, group, projectEmpty);
		}

		if(projectEmpty.get()){
			collector.add(new ProjectEmptyIssue());
		}

		// Called after every group has added its direct issues and checker suppliers, so all of
		// them are registered before collection.
		return collector.collect(progressCallback, collectorCallback);
	}
}
