/*
 * Answers page-count and print-geometry questions for a simple photobook manual. The constructor
 * rejects any other production type and indexes the cover's spine entries by single-page count.
 * isValidQuantity, getSpineCoverDeclaration, getGroups and getBoundsCover all go through that
 * index, and the last three throw for counts it lacks. getBoundsCover lays out the left panel,
 * spine and right panel side by side. getBoundsDoublePage places two inner pages of the cut width
 * next to each other. getGroups and isEmpty agree that a book has (singlePages + 2) / 2 double
 * pages.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.collections.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PPMManual {
    /**
     * Its production section is read on every bounds call, so geometry reflects the manual's
     * current cover and pages objects.
     */
    private ConstructionManualPhotobook book;

    PPMManual(ConstructionManualPhotobook book) {
        this.book = book;
        Production prod = book.getProduction();
        if (!prod.getType().equals("simple")) {
            throw new IllegalArgumentException("can only handle simple book declarations");
        }

        calculate();


    }

    /**
     * Built once in calculate and never rebuilt, so cover entries replaced later by
     * setPageStepAndSpineWidth are not seen here. If two entries share a single-page count, the
     * later one in the list wins.
     */
    private Map<Integer, CoverPages> spinePagesReverseLookup;

    private void calculate() {
        spinePagesReverseLookup = new HashMap<>();
        for (CoverPages coverPages : book.getProduction().getCover().getPages()) {
            spinePagesReverseLookup.put(coverPages.getSinglePages(), coverPages);
        }
    }

    public boolean isValidQuantity(int singlePageCount) {
        return spinePagesReverseLookup.containsKey(singlePageCount);
    }

    public CoverPages getSpineCoverDeclaration(int singlePageCount) {
        CoverPages coverPages = spinePagesReverseLookup.get(singlePageCount);
        if (coverPages == null) {
            throw new IllegalArgumentException(book.getTypeId() + " does not define " + singlePageCount + " pages");
        }
        return coverPages;
    }

    /**
     * Example: 26 single pages give 28 total pages, so the list is the cover followed by
     * getDoublePage(1) through getDoublePage(14), which is 15 groups.
     */
    public List<GroupId> getGroups(int singlePageCount) {
        CoverPages coverPages = spinePagesReverseLookup.get(singlePageCount);
        if (coverPages == null) {

            throw new IllegalArgumentException(book.getTypeId() + " does not define " + singlePageCount + " pages");
        }

        // Adding 2 lets an even page count split into whole double pages; an odd total reaches the
        // InternalError below.
        int totalPageCount = singlePageCount + 2;
        int innerPageCount = totalPageCount / 2;
        int rest = totalPageCount % 2;
        if (rest != 0) {
            throw new InternalError("total pages uneven is unexpected " + totalPageCount);
        }

        ArrayList<GroupId> res = new ArrayList<>();
        res.add(GroupId.Cover);
        for (int x = 0; x < innerPageCount; x++) {
            res.add(GroupId.getDoublePage(x + 1));
        }

        return res;
    }

    /**
     * Removes Spawn from the full PlaneType list. getBoundsCover throws for any type not covered
     * by its cases.
     */
    public List<PlaneType> getPlaneTypesCover() {
        List<PlaneType> res = Collections.asList(PlaneType.values());
        res.remove(PlaneType.Spawn);
        return res;
    }

    /**
     * Each panel is baseWidth minus the entry's additional width wide, and the spine between them
     * is the entry's width. Example: base 1000, additional 3 and spine width 110 put the left
     * panel at 0 to 997, the spine at 997 to 1107 and the right panel at 1107 to 2104.
     * computeSpineWidth already adds the additional width to the spine twice, so this width moves
     * from the panels into the spine.
     */
    public RectF getBoundsCover(PlaneType type, int singlePages) {
        CoverPages coverPages = spinePagesReverseLookup.get(singlePages);
        if (coverPages == null) {
            throw new IllegalArgumentException(book.getTypeId() + " does not define " + singlePages + " pages");
        }

        RectF r = new RectF();
        Cover c = book.getProduction().getCover();
        switch (type) {
            // Spans the whole cover, from the left panel's outer edge to the right panel's outer
            // edge.
            case SinglePageCut:
                r.left = 0;
                r.top = 0;
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth() + (c.getBaseWidth()) - coverPages.getAdditionalWidth();
                r.bottom = c.getCutHeight();
                break;
            // Bleed extends only the outer edges: left and right by the horizontal margin, top and
            // bottom by the vertical one.
            case SinglePageBleed:
                r.left = -c.getBleedMarginHorizontal();
                r.top = -c.getBleedMarginVertical();
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth() + (c.getBaseWidth()) + c.getBleedMarginHorizontal() - coverPages.getAdditionalWidth();
                r.bottom = c.getCutHeight() + c.getBleedMarginVertical();
                break;
            case SinglePageSafe:
                r.left = c.getSafetyMarginHorizontal();
                r.top = c.getSafetyMarginVertical();
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth() + (c.getBaseWidth()) - coverPages.getAdditionalWidth() - c.getSafetyMarginHorizontal();
                r.bottom = c.getCutHeight() - c.getSafetyMarginVertical();
                break;


            // The spine planes differ only vertically; bleed and safety margins are never applied
            // to the spine's sides.
            case CoverSpineCut:
                r.left = c.getBaseWidth() - coverPages.getAdditionalWidth();
                r.top = 0;
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth();
                r.bottom = c.getCutHeight();
                break;
            case CoverSpineBleed:
                r.left = c.getBaseWidth() - coverPages.getAdditionalWidth();
                r.top = -c.getBleedMarginVertical();
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth();
                r.bottom = c.getCutHeight() + c.getBleedMarginVertical();
                break;
            case CoverSpineSafe:
                r.left = c.getBaseWidth() - coverPages.getAdditionalWidth();
                r.top = c.getSafetyMarginVertical();
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth();
                r.bottom = c.getCutHeight() - c.getSafetyMarginVertical();
                break;


            case LeftPageCut:
                r.left = 0;
                r.top = 0;
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth();
                r.bottom = c.getCutHeight();
                break;
            case LeftPageBleed:
                r.left = -c.getBleedMarginHorizontal();
                r.top = -c.getBleedMarginVertical();
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth();
                r.bottom = c.getCutHeight() + c.getBleedMarginVertical();
                break;
            // The safe area is inset from the outer, top and bottom edges only; its right edge
            // stays on the spine.
            case LeftPageSafe:
                r.left = c.getSafetyMarginHorizontal();
                r.top = c.getSafetyMarginVertical();
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth();
                r.bottom = c.getCutHeight() - c.getSafetyMarginVertical();
                break;


            case RightPageCut:
                r.left = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth();
                r.top = 0;
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth() + (c.getBaseWidth()) - coverPages.getAdditionalWidth();
                r.bottom = c.getCutHeight();
                break;
            case RightPageBleed:
                r.left = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth();
                r.top = -c.getBleedMarginVertical();
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth() + (c.getBaseWidth()) - coverPages.getAdditionalWidth() + c.getBleedMarginHorizontal();
                r.bottom = c.getCutHeight() + c.getBleedMarginVertical();
                break;
            case RightPageSafe:
                r.left = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth();
                r.top = c.getSafetyMarginVertical();
                r.right = c.getBaseWidth() - coverPages.getAdditionalWidth() + coverPages.getWidth() + (c.getBaseWidth()) - coverPages.getAdditionalWidth() - c.getSafetyMarginHorizontal();
                r.bottom = c.getCutHeight() - c.getSafetyMarginVertical();
                break;


            default:
                throw new IllegalArgumentException("unsupported type " + type);
        }

        return r;
    }

    public List<PlaneType> getPlaneTypesDoublePage() {
        return Collections.asList(PlaneType.SinglePageCut, PlaneType.SinglePageBleed, PlaneType.SinglePageSafe,
                PlaneType.LeftPageCut, PlaneType.LeftPageBleed, PlaneType.LeftPageSafe,
                PlaneType.RightPageCut, PlaneType.RightPageBleed, PlaneType.RightPageSafe);
    }

    /**
     * Unlike the cover, no spine is inserted. The left page spans 0 to cutWidth and the right page
     * cutWidth to twice cutWidth, so cutWidth 500 gives a spread of 0 to 1000. Types not listed,
     * such as Spawn, throw.
     */
    public RectF getBoundsDoublePage(PlaneType type) {
        RectF r = new RectF();
        Pages c = book.getProduction().getPages();
        switch (type) {

            case SinglePageCut:
                r.left = 0;
                r.top = 0;
                r.right = c.getCutWidth() + c.getCutWidth();
                r.bottom = c.getCutHeight();
                break;
            case SinglePageBleed:
                r.left = -c.getBleedMarginHorizontal();
                r.top = -c.getBleedMarginVertical();
                r.right = c.getCutWidth() + c.getCutWidth() + c.getBleedMarginHorizontal();
                r.bottom = c.getCutHeight() + c.getBleedMarginVertical();
                break;
            case SinglePageSafe:
                r.left = c.getSafetyMarginHorizontal();
                r.top = c.getSafetyMarginVertical();
                r.right = c.getCutWidth() + c.getCutWidth() - c.getSafetyMarginHorizontal();
                r.bottom = c.getCutHeight() - c.getSafetyMarginVertical();
                break;


            case LeftPageCut:
                r.left = 0;
                r.top = 0;

                r.right = c.getCutWidth();


                r.bottom = c.getCutHeight();
                break;
            // Bleed grows only at the outer edges, so the left page's right edge and the right
            // page's left edge both stay on the gutter at cutWidth.
            case LeftPageBleed:
                r.left = -c.getBleedMarginHorizontal();
                r.top = -c.getBleedMarginVertical();
                r.right = c.getCutWidth();

                r.bottom = c.getCutHeight() + c.getBleedMarginVertical();
                break;
            // Here the safe area is also inset on the gutter side, which the cover panels do not
            // do.
            case LeftPageSafe:
                r.left = c.getSafetyMarginHorizontal();
                r.top = c.getSafetyMarginVertical();
                r.right = c.getCutWidth() - c.getSafetyMarginHorizontal();
                r.bottom = c.getCutHeight() - c.getSafetyMarginVertical();
                break;


            case RightPageCut:
                r.left = c.getCutWidth();
                r.top = 0;

                r.right = c.getCutWidth() + c.getCutWidth();


                r.bottom = c.getCutHeight();
                break;
            case RightPageBleed:
                r.left = c.getCutWidth();
                r.top = -c.getBleedMarginVertical();

                r.right = c.getCutWidth() + c.getCutWidth() + c.getBleedMarginHorizontal();

                r.bottom = c.getCutHeight() + c.getBleedMarginVertical();
                break;
            case RightPageSafe:
                r.left = c.getCutWidth() + c.getSafetyMarginHorizontal();
                r.top = c.getSafetyMarginVertical();

                r.right = c.getCutWidth() + c.getCutWidth() - c.getSafetyMarginHorizontal();


                r.bottom = c.getCutHeight() - c.getSafetyMarginVertical();
                break;


            default:
                throw new IllegalArgumentException("unsupported type " + type);
        }

        return r;
    }

    /**
     * Marks planes that hold no printable page. On the double page with logical number 0 these are
     * the left-page planes. On the double page whose number equals the double-page count they are
     * the right-page planes. Groups that are not double pages are never empty, and singlePageCount
     * is read only for numbers other than 0.
     */
    public boolean isEmpty(GroupId group, PlaneType type, int singlePageCount) {
        if (!GroupId.isDoublePage(group)) {
            return false;
        }
        if (group.getLogicalPageNumber() == 0) {

            switch (type) {
                case LeftPageCut:
                case LeftPageBleed:
                case LeftPageSafe:
                    return true;
                default:
                    return false;
            }
        } else {
            // Uses the same count as getGroups: 26 single pages give 14 double pages, so the
            // right-page planes of logical number 14 are empty. An odd total throws
            // IllegalArgumentException here rather than InternalError.
            int totalPageCount = singlePageCount + 2;
            int innerPageCount = totalPageCount / 2;
            int rest = totalPageCount % 2;
            if (rest != 0) {
                throw new IllegalArgumentException("uneven not expected");
            }
            if (group.getLogicalPageNumber() == innerPageCount) {
                switch (type) {
                    case RightPageCut:
                    case RightPageBleed:
                    case RightPageSafe:
                        return true;
                    default:
                        return false;
                }

            }
        }

        return false;
    }


    /**
     * groupId is not consulted, so every group gets the same sub-group list.
     */
    public List<SubGroupId> getSubGroups(GroupId groupId) {
        return Collections.asList(SubGroupId.BACKGROUND(), SubGroupId.BACKGROUND(), SubGroupId.USER(), SubGroupId.ARTWORK_FOREGROUND());
    }


}
