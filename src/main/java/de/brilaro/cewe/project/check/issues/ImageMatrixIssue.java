/*
 * Area issue with no state of its own; callers identify the kind of problem from the subclass type
 * alone.
 */
package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AreaIssueBase;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

public class ImageMatrixIssue extends AreaIssueBase {

    public ImageMatrixIssue(Area area, List<Plane> planes){
        super(area, planes);
    }
}
