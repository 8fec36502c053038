/*
 * Checks a QR-code area that stands for a video. It finds the video's data source id through the
 * area's single AREA_SET_META marker and the document's PropertiesVideo entry for that area set,
 * then proves the video can be read with UtilAccess.checkAccess. A failure to find the id is
 * returned as an AreaBrokenIssue and a read failure as a VideoAccessIssue, so supply reports at
 * most one issue.
 */
package de.brilaro.cewe.project.check.internal;

import de.brilaro.cewe.project.check.CheckContext;
import de.brilaro.cewe.project.check.UtilAccess;
import de.brilaro.cewe.project.check.issues.AreaBrokenIssue;
import de.brilaro.cewe.project.check.issues.VideoAccessIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

public class VideoChecker extends AreaCheckerBase {
    public VideoChecker(CheckContext context, List<Plane> planes, Area area) {
        super(context, planes, area);
    }

    /**
     * Returns a Result so a broken link comes back as the issue itself rather than being thrown.
     */
    protected Result<Id, AreaBrokenIssue> getDataSourceId() {
        ProjectDocument doc = getArea().getParentDocument();
        List<String> areaSetIds = Collections.asList(getArea().getMarkers().get(Markers.Namespace.AREA_SET_META));
        // The marker list must hold exactly one value; none and several give separate messages,
        // and the second lists all ids joined by commas.
        if (areaSetIds.isEmpty()) {
            String errorMsg = "the given qrcode '" + getArea().getId() + "' must belong to exact one loose area set, but does not have any at all.";
            return Result.err(new AreaBrokenIssue(
                    getArea(),
                    getAreaPlanes(),
                    new IllegalArgumentException(errorMsg)));
        }

        if (areaSetIds.size() > 1) {
            String errorMsg = "the given qrcode '" + getArea().getId() +
                    "' must belong to exact one loose area set, but has: " + UtilText.join(areaSetIds, ",");
            return Result.err(new AreaBrokenIssue(
                    getArea(),
                    getAreaPlanes(),
                    new IllegalArgumentException(errorMsg)));
        }
        String areaSetId = areaSetIds.get(0);
        // The first PropertiesVideo whose area set matches is used; later matches are ignored.
        for (PropertiesVideo props : doc.getProperties(PropertiesVideo.class)) {
            if (props.getAreaSetMeta().equals(areaSetId)) {
                Id id = props.getVideoURI();
                return Result.ok(id);
            }
        }

        // no video properties belong to the area set
        String errorMsg = "the given qrcode refers to the AREA_SET_META " + areaSetId +
                " which is not connected to any PropertiesVideo";
        return Result.err(new AreaBrokenIssue(
                getArea(),
                getAreaPlanes(),
                new IllegalArgumentException(errorMsg)));
    }

    @Override
    public List<Issue> supply() throws InterruptedException {
        List<Issue> list = new ArrayList<Issue>();
        Result<Id, AreaBrokenIssue> id = getDataSourceId();
        if (id.hasErr()) {
            // The broken-area issue is reported directly and no access check is attempted.
            list.add(id.getErr());
        } else {
            Id datasourceId = id.get();
            Result<None, DSErr> accessRes = UtilAccess.checkAccess(getContext().getDSPool(), datasourceId);
            if (accessRes.hasErr()) {
                // The issue keeps the id that failed together with the exception from the data
                // source error.
                list.add(new VideoAccessIssue(getArea(), getAreaPlanes(), datasourceId, accessRes.getErr().asException()));
            }
        }

        return list;
    }
}
