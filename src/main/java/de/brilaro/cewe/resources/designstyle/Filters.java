/*
 * Decides whether a page set or page entry applies to a page: filterMatches tests the optional
 * pagetype and alignment attributes against the page's group and alignment, and returns false as
 * soon as one condition disagrees.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Conditions of a page set or page of a design style: the kind of page ("cover" or "page") and
 * its alignment ("left", "center", "right"); a missing condition always holds.
 */
@Root(name = "filters")
public class Filters implements Serializable {
    @Attribute
    private String pagetype;
    @Attribute
    private String alignment;

    public boolean filterMatches(CWResources res, ProjectDocument doc, GroupId groupId, DesignStyle.Alignment pageAlignment) {
        // A non-empty pagetype sorts pages into two kinds only: "cover" requires GroupId.Cover,
        // and any other value, such as "page", requires a group other than Cover, so pagetype
        // "page" with GroupId.Cover returns false.
        if (pagetype != null && !pagetype.trim().isEmpty()) {
            boolean cover = groupId == GroupId.Cover;
            if (cover != pagetype.trim().equalsIgnoreCase("cover")) {
                return false;
            }
        }
        // The alignment test is skipped when the page has no alignment; otherwise the constant's
        // name must equal the trimmed value ignoring case, so " left " matches a constant named
        // LEFT.
        if (alignment != null && !alignment.trim().isEmpty() && pageAlignment != null) {
            return pageAlignment.name().equalsIgnoreCase(alignment.trim());
        }
        return true;
    }
}
