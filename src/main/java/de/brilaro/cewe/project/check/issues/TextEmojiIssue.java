/*
 * Specialises AreaBrokenIssue without adding state, so the area, plane and Throwable accessors all
 * come from that class.
 */
package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

public class TextEmojiIssue extends AreaBrokenIssue {

    public TextEmojiIssue(Area area, List<Plane> planeList, Throwable throwable){
        super(area, planeList, throwable);
    }
}
