/*
 * Classifies a page group by the text of its group id with trailing digits removed, and refines
 * double pages by the cut plane they lie on. The declaration order is the fallback sort order used
 * by PageGroup.compareTo. isCard and isAnyBookDoublePage pick the types that PageGroup compares
 * first by card number or by group id.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

import javax.annotation.Nullable;

public enum PageGroupType {
    UNDEFINED,
    COVER,
    CALENDAR_MONTH,
    BOOK_DOUBLE_PAGE_LEFT,
    BOOK_DOUBLE_PAGE_RIGHT,
    BOOK_DOUBLE_PAGE,
    CREATIVE_PRINT_PAGE,
    CARD_FRONT,
    CARD_INTERIOR_FIRST,
    CARD_INTERIOR_SECOND,
    CARD_BACK,
    POSTCARD_IMAGE_SIDE,
    POSTCARD_ADDRESS_SIDE;

    private static boolean isOnlyOnOnePage(@Nullable Plane[] planes, PlaneType planeType) {
        // True only for exactly one plane with the given id; a null array, no planes or several
        // planes all give false.
        return (planes != null && planes.length == 1 && planes[0].getId() == planeType);
    }

    public boolean isAnyBookDoublePage() {
        switch (this) {
            case BOOK_DOUBLE_PAGE_LEFT:
            case BOOK_DOUBLE_PAGE_RIGHT:
            case BOOK_DOUBLE_PAGE:
                return true;
        }
        return false;
    }

    public boolean isCard() {
        switch (this) {
            case CARD_FRONT:
            case CARD_INTERIOR_FIRST:
            case CARD_INTERIOR_SECOND:
            case CARD_BACK:
                return true;
        }
        return false;
    }


    public static PageGroupType of(GroupId groupId, Plane... planes) {
        if (groupId == null) {
            return UNDEFINED;
        }
        // Example: a group id printing as DoublePage12 becomes DoublePage, and Month3 becomes
        // Month. Matching is case-sensitive, and any unlisted name falls to UNDEFINED.
        String groupType = groupId.toString().replaceAll("\\d*$", "");
        switch (groupType) {
            case "Cover":
                return COVER;
            case "DoublePage":
                if (isOnlyOnOnePage(planes, PlaneType.LeftPageCut)) {
                    return BOOK_DOUBLE_PAGE_LEFT;
                } else if (isOnlyOnOnePage(planes, PlaneType.RightPageCut)) {
                    return BOOK_DOUBLE_PAGE_RIGHT;
                } else {
                    // Reached for null planes, no planes, several planes, or a single plane of
                    // another type.
                    return BOOK_DOUBLE_PAGE;
                }
            case "Month":
                return CALENDAR_MONTH;
            case "Page":
                return CREATIVE_PRINT_PAGE;
            case "Exterior_Front":
                return CARD_FRONT;
            case "Interior_Front":
                return CARD_INTERIOR_FIRST;
            case "Interior_Back":
                return CARD_INTERIOR_SECOND;
            case "Exterior_Back":
                return CARD_BACK;
            case "ImageSide":
                return POSTCARD_IMAGE_SIDE;
            case "AddressSide":
                return POSTCARD_ADDRESS_SIDE;
            default:
                return UNDEFINED;
        }
    }

}
