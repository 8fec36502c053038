/*
 * Area issue that also carries a Throwable supplied by the caller; the Throwable is stored as
 * given and returned by getThrowable, and TextEmojiIssue reuses it.
 */
package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AreaIssueBase;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

public class AreaBrokenIssue extends AreaIssueBase {

    /**
     * No null check is made, so a null throwable is accepted and returned as null.
     */
    private Throwable mThrowable;

    public AreaBrokenIssue(Area area, List<Plane> planes, Throwable throwable){
        super(area, planes);
        mThrowable = throwable;
    }

    public Throwable getThrowable(){
        return mThrowable;
    }
}
