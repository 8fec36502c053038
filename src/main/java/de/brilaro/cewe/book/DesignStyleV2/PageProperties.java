/*
 * Chooses and applies page layouts and backgrounds for a book project, driven by a V2 design
 * style. Each cover or double-page half is mapped to a linear page number: the cover's left side
 * is 0, the spine 1 and the right side 2, with double pages from 3 on. That number selects the
 * design-style template and its orientation, which supplies a layout filter and a ruleset. The
 * two-step applyLayout searches templates through findMatchingTemplateIds, lets a LayoutChooser
 * pick one and places it with UtilEditor, then returns the ruleset. applyPageProperties takes that
 * ruleset and a CounterState and sets the page's background area, creating it if needed and
 * aligning the two halves of a spread.
 */
package de.brilaro.cewe.book.DesignStyleV2;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.Backgrounds;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Page;
import de.brilaro.cewe.resources.designstyle.V2.model.PageType;
import de.brilaro.cewe.resources.designstyle.V2.model.PageTypeEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Pages;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.datasource.abstractions.dao.Id;

public class PageProperties {
    public static class PagePropertiesRuntimeData {

    }
    public interface LayoutChooser {
        /**
         * Called with all templates that match the search for a page.
         * @param ref The layout filter that was used for this list.
         * @param validTemplates List of TemplateIds. The list will contain at
         * least one entry, as an empty search result leads to a MissingLayoutsException instead.
         * @return The chosen template ID. Any exception thrown here is wrapped into an ApplicationException.
         */
        public String choose(LayoutProvider.LayoutFilterRef ref, List<String> validTemplates) throws Exception;
    }

    /**
     * Selects a random template from the given list.
     */
    public static final LayoutChooser randomLayoutChooser = (ref, list) -> {
        // The guard gives a clear message for an empty list; after it, the index below is always
        // within range.
        if (list.size() <= 0) {
            throw new IllegalArgumentException("empty list");
        }
        // Math.random() lies in [0, 1), so the index runs from 0 to size-1; for example, with 4
        // ids and 0.99 the product is 3.96, which truncates to index 3.
        return list.get((int) (Math.random() * list.size()));
    };

    /**
     * Holds the image-count range of the search that found nothing, so callers can read which
     * bounds left no layout.
     */
    public static class MissingLayoutsException extends ApplicationException {
        int minImages;
        int maxImages;
        public MissingLayoutsException(int minImages, int maxImages) {
            this.minImages = minImages;
            this.maxImages = maxImages;
        }
        public int getMinImages(){
            return minImages;
        }
        public int getMaxImages(){
            return maxImages;
        }
    }

    /**
     * Convenience method for finding orientation by orientation enum and page.
     */
    public static Orientation findMatchingOrientation(DesignStyleV2 designStyle, ProjectDocumentBook book, CWResources resources, GroupId pageId, PlaneType pageType) throws ApplicationException {
        // The orientation enum comes from the book's article categories; the matching orientation
        // is then read from the design-style template that belongs to this page position.
        OrientationEnum oe = getOrientationEnum(resources, book);
        return findMatchingTemplate(designStyle, book, pageId, pageType).getOrientation(oe);
    }

    public static OrientationEnum getOrientationEnum(CWResources resources, ProjectDocumentBook book) throws ApplicationException {
        // Categories are checked in the order the provider returns them, and the first one that
        // maps to an orientation wins. It returns null when no category maps to one, and an
        // unknown article becomes an ApplicationException.
        try {
            List<ArticleCategory> categories = resources.getArticleProvider().getArticleCategories(book.getArticleIdAsInt());
            for (ArticleCategory c : categories)
            {
                OrientationEnum oe = OrientationEnum.fromArticleCategory(c);
                if (oe != null) {
                    return oe;
                }
            }
            return null;
        } catch (EntityNotFoundException e) {
            throw new ApplicationException(e);
        }

    }

    public static Orientation findMatchingOrientation(DesignStyleV2 designStyle, ProjectDocumentBook book, OrientationEnum oe, GroupId pageId, PlaneType pageType) throws ApplicationException {
        // Same lookup as the overload above, but the caller supplies the enum, so the article
        // categories are not queried.
        return findMatchingTemplate(designStyle, book, pageId, pageType).getOrientation(oe);
    }

    /**
     * Returns a non-empty List of suitable templates for the given page,
     * or throws a MissingLayoutsException if no layout fits.
     *
     * minImages: minimum of image areas allowed
     * maxImages: maximum of image areas allowed
     * maxTextAreas: maximum of text areas allowed
     * selectedFiltersDump: if not null, receives the used layout filter at index 0
     */
    public static List<String> findMatchingTemplateIds(PagePropertiesRuntimeData prd,
                                                     DesignStyleV2 designStyle,
                                                     ProjectDocumentBook book,
                                                     GroupId pageId,
                                                     PlaneType pageType,
                                                     CWResources resources,
                                                     int minImages,
                                                     int maxImages,
                                                     int maxTextAreas,
                                                     LayoutProvider.LayoutFilterRef[] selectedFiltersDump) throws ApplicationException {

        // The orientation comes from the design-style template for this page's position, as worked
        // out by findMatchingTemplate.
        Orientation orientation = findMatchingOrientation(designStyle, book, resources, pageId, pageType);
        PageTypeEnum pe = PageTypeEnum.fromGroupId(pageId);
        LayoutProvider layoutProvider = resources.getLayoutProvider();

        LayoutProvider.LayoutFilterRef f = orientation.getLayoutFilter(layoutProvider);
        // The filter is stored before either return below, so the caller gets it even when a fixed
        // template id short-circuits the search.
        if (selectedFiltersDump != null) selectedFiltersDump[0] = f;

        // Case 1. Check if a specific template Id is selected
        List<PageType> pt = orientation.getPageType() == null ? null : java.util.Arrays.asList(orientation.getPageType());
        // If the orientation names a fixed template for this page type, that single id is returned
        // without checking the image or text-area limits.
        if (pt != null) for (PageType t : pt)
        {
            if (t.getPageType() == pe) {
                return Arrays.asList(t.getId());
            }
        }
        // Case 2. Search for all templates by given parameters.
        List<LayoutProvider.Filter> search = new ArrayList<LayoutProvider.Filter>(3);
        search.add(new LayoutProvider.Filter(FilterEnum.PageType, pe.getTemplateFilterValue()));
        search.add(new LayoutProvider.FilterBetween(FilterEnum.ImageAreas, minImages, maxImages));
        search.add(new LayoutProvider.FilterBetween(FilterEnum.TextAreas, 0, maxTextAreas));
        try {
            List<String> templateIds = layoutProvider.getTemplateIdsByFilter(search, f);
            // An empty result and a not-found result are both turned into MissingLayoutsException,
            // so the returned list is never empty.
            if (templateIds.size() == 0) {
                throw new EntityNotFoundException();
            }
            return templateIds;
        } catch (EntityNotFoundException e) {
            throw new MissingLayoutsException(minImages, maxImages);
        }
    }

    public static boolean isLeftPlane(PlaneType planeType) {
        // Only the three left-page planes count as left; right-page and cover-spine planes return
        // false.
        switch (planeType) {
            case LeftPageCut:
            case LeftPageSafe:
            case LeftPageBleed:
                return true;
            default:
                return false;
        }
    }

    /**
     * Applies the template on the given page.
     */
    public static void applyLayout(ProjectDocumentBook book, GroupId pageToApplyTemplate, PlaneType pageType, Template template) {
        // Cut, safe and bleed insets are taken from one side only; any plane that is not a left
        // plane, including the spine, uses the right-side rectangles.
        final RectF layoutArea = book.getPlane(pageToApplyTemplate, isLeftPlane(pageType) ? PlaneType.LeftPageCut : PlaneType.RightPageCut).getInset().asRectF();
        final RectF sicherheitsArea = book.getPlane(pageToApplyTemplate, isLeftPlane(pageType) ? PlaneType.LeftPageSafe : PlaneType.RightPageSafe).getInset().asRectF();
        RectF b = book.getPlane(pageToApplyTemplate, isLeftPlane(pageType) ? PlaneType.LeftPageBleed : PlaneType.RightPageBleed).getInset().asRectF();

        // matrices of the areas are left untouched
        UtilEditor.MatrixOperations ignoreMatrix = new UtilEditor.MatrixOperations() {
            @Override
            public void resetMatrix(Area area) {}
        };

        UtilEditor.setTemplate(book, pageToApplyTemplate, null, template, null, new UtilEditor.TemplateProvider() {
            @Override
            public boolean isAreaInPlane(Area area, RectF planeRect) {
                // An area belongs to a plane when its centre lies inside the rectangle. For
                // example, left 10, width 20, top 0 and height 40 give a centre of (20, 20).
                float relX = area.getLeft() + area.getWidth() / 2f;
                float relY = area.getTop() + area.getHeight() / 2f;
                return planeRect.contains(relX, relY);
            }
        }, layoutArea, sicherheitsArea, b, UtilWDYPPM.Orientation.DEFAULT, ignoreMatrix);
    }

    /**
     * Searches for the templates matching the page, lets the chooser pick one and applies this layout to the page.
     * The cover spine gets no layout; only its ruleset is returned.
     */
    public static Ruleset applyLayout(PagePropertiesRuntimeData prd,
                                      DesignStyleV2 designStyle,
                                      ProjectDocumentBook book,
                                      GroupId pageId,
                                      PlaneType pageType,
                                      CWResources cWResources,
                                      int minImages,
                                      int maxImages,
                                      int maxTextAreas,
                                      LayoutChooser chooser
    ) throws ApplicationException {
        // A one-element array acts as an out parameter that receives the layout filter used by the
        // search.
        LayoutProvider.LayoutFilterRef[] f = new LayoutProvider.LayoutFilterRef[1];
        List<String> validTemplateIds = findMatchingTemplateIds(prd, designStyle, book, pageId, pageType, cWResources, minImages, maxImages, maxTextAreas, f);

        String chosenTemplateId;
        try {
            // Any exception from the chooser, including one for a bad list, is wrapped in an
            // ApplicationException.
            chosenTemplateId = chooser.choose(f[0], validTemplateIds);
        } catch (Exception e) {
            throw new ApplicationException(e);
        }

        Orientation o = findMatchingOrientation(designStyle, book, cWResources, pageId, pageType);
        // For the spine the chooser is still called, but no template is fetched or applied; only
        // the ruleset is returned.
        if (pageType == PlaneType.CoverSpineBleed) {// ignore
            return o.getEffectiveRuleset();
        }

        LayoutProvider layoutProvider = cWResources.getLayoutProvider();
        Template t = null;
        try {
            // The template is fetched with the same orientation's filter as the search, and a null
            // result is handled like a missing id.
            t = layoutProvider.getTemplateById(chosenTemplateId, o.getLayoutFilter(layoutProvider));
            if (t == null) throw new EntityNotFoundException(chosenTemplateId);
        } catch (EntityNotFoundException infe) {
            throw new ApplicationException("missing template " + chosenTemplateId);
        }
        applyLayout(book, pageId, pageType, t);
        return o.getEffectiveRuleset();
    }
    public static void applyPageProperties(PagePropertiesRuntimeData prd, CWProjectBook book, Ruleset ruleset, CounterState state, GroupId pageId, PlaneType pageType) throws ApplicationException {
        try {
            // Only the background is applied here, and any Throwable from it is wrapped in an
            // ApplicationException.
            applyBackground(prd, book.getModel().get(), pageId, pageType, ruleset, state);
        } catch (Throwable t) {
            throw new ApplicationException(t);
        }
    }

    /**
     * Reverse method for computeCewePageNumber.
     */
    public static void computeWdyFromPageNumber(int number, GroupId[] outWdyPage, PlaneType[] outPlaneType) {
        // Numbers 0, 1 and 2 map to the cover's left, spine and right. Negative numbers also take
        // this branch; they set Cover but leave outPlaneType unchanged.
        if (number < 3) {
            outWdyPage[0] = GroupId.Cover;
            switch (number) {
                case 0:
                    outPlaneType[0] = PlaneType.LeftPageBleed;
                    break;
                case 1:
                    outPlaneType[0] = PlaneType.CoverSpineBleed;
                    break;
                case 2:
                    outPlaneType[0] = PlaneType.RightPageBleed;
                    break;
            }
        } else {
            // After removing the three cover numbers, each pair of numbers is one double page,
            // with even numbers on the left. For example, 6 becomes 3, giving double page index 1
            // on the right.
            number = number - 3;
            outWdyPage[0] = GroupId.getDoublePage(number / 2);
            outPlaneType[0] = ((number & 1) == 0) ? PlaneType.LeftPageBleed : PlaneType.RightPageBleed;
        }
    }

    public static int computeCewePageNumber(GroupId wdyPage, PlaneType planeType) {
        int cwPageNumber;
        // Only cover planes are accepted for the cover; any other plane type throws.
        if (wdyPage == GroupId.Cover) {
            switch (planeType) {
                case LeftPageCut:
                case LeftPageSafe:
                case LeftPageBleed:
                    cwPageNumber = 0;
                    break;
                case CoverSpineCut:
                case CoverSpineSafe:
                case CoverSpineBleed:
                    cwPageNumber = 1;
                    break;
                case RightPageCut:
                case RightPageSafe:
                case RightPageBleed:
                    cwPageNumber = 2;
                    break;
                default:
                    throw new IllegalArgumentException("unsupported plane " + planeType);
            }
        } else {// double page
            // The left half of a double page is (logical - 1) * 2 + 3 and the right half is one
            // more. Logical page 2 gives 5 for the left and 6 for the right; any other plane keeps
            // the left number.
            cwPageNumber = (wdyPage.getLogicalPageNumber() - 1) * 2 + 3;
            switch (planeType) {
                case RightPageCut:
                case RightPageSafe:
                case RightPageBleed:
                    cwPageNumber = cwPageNumber + 1;
                    break;
            }
        }
        return cwPageNumber;
    }

    public static de.brilaro.cewe.resources.designstyle.V2.model.Template findMatchingTemplate(de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2 designStyle,
                                                ProjectDocument document,
                                                GroupId wdyPage,
                                                PlaneType pageType) throws ApplicationException {
        Pages pages = designStyle.getPages();
        // The book's page number is converted to the design style's count before indexing into its
        // page lists.
        int cwPageNumber = computeCewePageNumber(wdyPage, pageType);
        // from page 4 on, the design style counts one page less
        if (cwPageNumber >= 4) {
            cwPageNumber--;
        }

        //first we look at the first pages
        if (cwPageNumber < pages.getFirstPages().length) {
            return designStyle.getTemplates().getTemplate(pages.getFirstPages()[cwPageNumber].getTemplate());
        }

        // then we check the pages at the end of the book by their distance
        // to the left side of the last double spread
        List<Group> groups = document.getGroups();

        // This is the adjusted number of the last group's left side, so dToLastPage is 0 there.
        // For example, a last left of 9 adjusts to 8, and page 8 adjusts to 7, giving a distance
        // of 1. The document needs at least one group.
        int cwLastPageOffset = computeCewePageNumber(groups.get(groups.size() - 1).getId(), PlaneType.LeftPageBleed);
        if (cwLastPageOffset >= 4) {
            cwLastPageOffset--;
        }
        int dToLastPage = cwLastPageOffset - cwPageNumber;

        // The first particular page whose offset to the last page equals the distance wins.
        for (Page p : pages.getParticularPages()) {
            if (p.getPosition().getOffsetToLastPage() == dToLastPage) {
                return designStyle.getTemplates().getTemplate(p.getTemplate());
            }
        }

        // and now finally we cycle through the undefined pages
        if (pages.getUndefinedPages() != null && pages.getUndefinedPages().length > 0) {
            // Undefined pages repeat from the end of the first pages. For example, with 4 first
            // pages and 2 undefined ones, page 7 gives index 3 and slot 3 % 2 = 1.
            int cwIndexOfUndefinedPages = cwPageNumber - pages.getFirstPages().length;
            return designStyle.getTemplates().getTemplate(pages.getUndefinedPages()[cwIndexOfUndefinedPages % pages.getUndefinedPages().length].getTemplate());
        }

        // This is reached only when no first, particular or undefined page applies.
        throw new ApplicationException("no template for page " + cwPageNumber);
    }

    protected static void applyBackground(PagePropertiesRuntimeData prd, ProjectDocument document, GroupId pageId, PlaneType pageType, Ruleset ruleset, CounterState state) {
        Backgrounds backgrounds = ruleset.getBackgrounds();
        // Without backgrounds the page's current background stays as it is.
        if (backgrounds == null || backgrounds.getBackgroundCount() == 0) {
            return;
        }
        // The counter state, keyed by the ruleset and its iterate, reset and order settings, picks
        // a slot, and the modulo wraps it. For example, counter 5 with 3 backgrounds gives slot 2.
        int current = state.getCounter(ruleset, backgrounds.getIterate(), backgrounds.getReset(), backgrounds.getOrder(), null) % backgrounds.getBackgroundCount();
        String id = backgrounds.getBackgroundId(current);
        // An empty or missing id in the chosen slot leaves the background unchanged.
        if (id == null || id.isEmpty()) {
            return;
        }
        // The background id is looked up in the "cw" "backgrounds" namespace.
        setBackground(document, pageId, pageType, Id.create("cw", "backgrounds", id));
    }

    public static boolean doublePageBackgroundsEqual(ProjectDocument document, GroupId pageId) {
        // getBackgroundArea creates missing areas, so this comparison can add both background
        // areas to the page. A null left background gives false even if the right one is also
        // null.
        AreaProductionBackground apbLeft = getBackgroundArea(document, pageId, PlaneType.LeftPageBleed);
        AreaProductionBackground apbRight = getBackgroundArea(document, pageId, PlaneType.RightPageBleed);
        if (apbLeft.getBackground() == null) return false;
        return apbLeft.getBackground().equals(apbRight.getBackground());
    }

    /**
     * This method applies a background.
     * <p/>
     * A background is always applied for the whole page!
     */
    public static void setBackground(ProjectDocument document, GroupId pageId, PlaneType pageType, Id background) {
        // The cover gets one background on the spine plane, which getBackgroundArea maps to the
        // single-page planes, centred with CENTER2.
        if (pageId == GroupId.Cover) {
            AreaProductionBackground bg1Area = getBackgroundArea(document, pageId, PlaneType.CoverSpineBleed);
            bg1Area.setAlignment(BackgroundAlignment.CENTER2);
            bg1Area.setBackground(background);
        } else {
            // Only the given half gets the new background; the other half's area is fetched, or
            // created, just so its alignment can be set.
            AreaProductionBackground bg1Area = getBackgroundArea(document, pageId, pageType);
            bg1Area.setBackground(background);
            AreaProductionBackground bg2Area = getBackgroundArea(document, pageId, pageType == PlaneType.LeftPageBleed ? PlaneType.RightPageBleed : PlaneType.LeftPageBleed);
            // check if they are equal
            boolean dpbae = doublePageBackgroundsEqual(document, pageId);
            if (dpbae) {
                // When both halves show the same background, each half is aligned to its own side
                // of the spread, depending on the side pageType names.
                if (!isLeftPlane(pageType)) {
                    bg1Area.setAlignment(BackgroundAlignment.RIGHT);
                    bg2Area.setAlignment(BackgroundAlignment.LEFT);
                } else {
                    bg1Area.setAlignment(BackgroundAlignment.LEFT);
                    bg2Area.setAlignment(BackgroundAlignment.RIGHT);
                }
            } else {
                // When the halves differ, each background is centred on its own half.
                bg1Area.setAlignment(BackgroundAlignment.CENTER);
                bg2Area.setAlignment(BackgroundAlignment.CENTER);
            }
        }
    }

    /**
     * Gets or creates a new background area for a certain page
     */
    public static AreaProductionBackground getBackgroundArea(ProjectDocument document, GroupId pageId, PlaneType planeType) {

        //Variables for creating an area
        PlaneType backgroundPlaneType;
        PlaneType backgroundBoundsType;
        String idStart;

        //Determines, which kind of background plane should be the background plane and which
        //kind copy this place area. (In this case this bounds for the background)
        switch (planeType) {
            case RightPageBleed:
            case RightPageCut:
            case RightPageSafe:
                backgroundPlaneType = PlaneType.RightPageBleed;
                backgroundBoundsType = PlaneType.RightPageCut;
                idStart = UID_PREFIX_RIGHT_BACKGROUND;
                break;
            case LeftPageBleed:
            case LeftPageCut:
            case LeftPageSafe:
                backgroundPlaneType = PlaneType.LeftPageBleed;
                backgroundBoundsType = PlaneType.LeftPageCut;
                idStart = UID_PREFIX_LEFT_BACKGROUND;
                break;
            case CoverSpineBleed:
            case CoverSpineCut:
            case CoverSpineSafe:
                backgroundPlaneType = PlaneType.SinglePageBleed;
                backgroundBoundsType = PlaneType.SinglePageCut;
                idStart = "cover_production_background";
                break;

            default:
                throw new IllegalArgumentException("unsup plane type " + planeType);
        }

        // The first background area whose id starts with the prefix is reused, and its rectangle
        // is recomputed each time so it follows the current page geometry.
        for (Area a : document.getGroup(pageId).getSubGroup(SubGroupId.BACKGROUND())) {
            if (a.getId().startsWith(idStart)) {
                a.set(BookEditor.getBackgroundRect(document, pageId, backgroundPlaneType, backgroundBoundsType));
                return a.getAbstraction(AreaProductionBackground.class);
            }
        }
        // missing connected background
        String id;
        // Double-page areas get the prefix plus a fresh UUID, while the cover uses the bare
        // prefix; either way, the prefix search above finds the area later.
        if (pageId != GroupId.Cover) {
            //WARN: random id
            id = idStart + document.nextUUID();
        } else {
            id = idStart;
        }


        // New areas are added to the background subgroup with the production-background type, then
        // sized like reused ones.
        Area a2 = document.addArea(pageId, SubGroupId.BACKGROUND(), id,
                AreaType.ProductionBackground);
        a2.set(BookEditor.getBackgroundRect(document, pageId, backgroundPlaneType, backgroundBoundsType));
        return a2.getAbstraction(AreaProductionBackground.class);
    }

    /**
     * These prefixes serve both to create and to find background areas; changing them makes
     * existing areas unrecognised, so new ones would be added.
     */
    public static final String UID_PREFIX_LEFT_BACKGROUND = "page_production_background_left_";
    public static final String UID_PREFIX_RIGHT_BACKGROUND = "page_production_background_right_";
}
