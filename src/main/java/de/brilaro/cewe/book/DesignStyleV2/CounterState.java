package de.brilaro.cewe.book.DesignStyleV2;

import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Iterate;
import de.brilaro.cewe.resources.designstyle.V2.model.Order;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Reset;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupCategory;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CounterState {

    /**
     * Fixed plane walk order: left page, then spine, then right page.
     */
    private static PlaneType[] sPlaneTypeEnum = {PlaneType.LeftPageBleed, PlaneType.CoverSpineBleed, PlaneType.RightPageBleed};

    private static class Counter {
        /**
         * objects counted overall
         */
        public int overall;

        /**
         * objects counted within the current page (plane), reset per plane
         */
        public int onPage;

        /**
         * objects counted within the current double page, reset per group
         */
        public int onDoublePage;

        Counter() {

        }

        Counter(Counter other) {
            overall = other.overall;
            onPage = other.onPage;
            onDoublePage = other.onDoublePage;
        }

        public void inc() {
            overall++;
            onPage++;
            onDoublePage++;
        }

        public void resetOnPage() {
            onPage = 0;
        }

        public void resetOnDoublePage() {
            onDoublePage = 0;
        }

        /**
         * END_OF_LIST maps to the count that is never reset. An unhandled reset value throws.
         */
        public int get(Reset reset) {


            switch (reset) {
                case PER_PAGE:
                    return onPage;
                case PER_DOUBLE_PAGE:
                    return onDoublePage;
                case END_OF_LIST:
                    return overall;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public enum CounterEnum {
        /**
         * The flag marks the counters that are shared across all rulesets through getCounters.
         */
        PAGE(true), DOUBLE_PAGE(true), IMAGE_AREA(false), TEXT_AREA(false), CLIPART_AREA(false), BORDER_AREA(false), PASSPARTOUTS_AREA(false);

        boolean mGlobal;

        CounterEnum(boolean global) {
            mGlobal = global;
        }

        public boolean isGlobal() {
            return mGlobal;
        }
    }


    /**
     * Globale Counter, wenn nicht ruleset-spezifische Counter abgebildet werden sollen
     */
    Counter[] mGlobalCounters = new Counter[CounterEnum.values().length];

    /**
     * Ruleset-spezifische Counter, werden bei Bedarf angelegt; die globalen Counter
     * werden darin übernommen
     */
    Map<String, Counter[]> mCounters;

    static Counter[] createCounters() {
        Counter[] list = new Counter[CounterEnum.values().length];
        for (int i = 0; i < list.length; i++) {
            list[i] = new Counter();
        }
        return list;
    }

    static Counter[] copyCounters(Counter[] src) {
        Counter[] dst = new Counter[CounterEnum.values().length];
        for (int i = 0; i < dst.length; i++) {
            dst[i] = new Counter(src[i]);
        }
        return dst;
    }

    static Map<String, Counter[]> copyCounterMap(Map<String, Counter[]> src) {
        Map<String, Counter[]> dst = new TreeMap<>();
        for (Map.Entry<String, Counter[]> entry : src.entrySet()) {
            dst.put(entry.getKey(), copyCounters(entry.getValue()));
        }
        return dst;
    }


    public CounterState() {
        mCounters = new TreeMap<>();
        mGlobalCounters = createCounters();
    }

    /**
     * Creates a deep copy of the given state.
     */
    public CounterState(CounterState other) {
        // The map is copied before the globals, so each ruleset array in the copy holds its own
        // PAGE and DOUBLE_PAGE objects until the next getCounters call links them back to the
        // copied globals.
        mCounters = copyCounterMap(other.mCounters);
        mGlobalCounters = copyCounters(other.mGlobalCounters);
    }

    Counter[] getCounters(String rulesetName) {
        Counter[] list = mCounters.get(rulesetName);
        if (list == null) {
            list = createCounters();
            mCounters.put(rulesetName, list);
        }

        // copy over globals
        for (CounterEnum c : CounterEnum.values()) {
            if (c.isGlobal()) {
                // Global kinds (PAGE, DOUBLE_PAGE) are stored by reference, not copied, so a
                // ruleset array and mGlobalCounters share one Counter object, and an increment
                // through either is seen by both. This runs on every lookup, so a fresh array
                // always rejoins the globals.
                list[c.ordinal()] = mGlobalCounters[c.ordinal()];
            }
        }

        return list;
    }

    public void incrementCounters(Ruleset ruleset, CounterEnum... cs) {
        // A null ruleset updates only the global array, so only PAGE and DOUBLE_PAGE then show
        // through in ruleset arrays; area counts stay global-only.
        if (ruleset != null) {
            Counter[] counters = getCounters(ruleset.getName());
            for (CounterEnum c : cs) {
                counters[c.ordinal()].inc();
            }
        } else {
            for (CounterEnum c : cs) {
                mGlobalCounters[c.ordinal()].inc();
            }
        }
    }

    public void incrementByArea(Ruleset ruleset, Area area) {
        // Only areas in EDITABLE subgroups are counted. Area types other than Html, Image and SVG
        // fall through and count nothing.
        if (!area.getParentSubGroup().getId().is(SubGroupCategory.EDITABLE)) {
            return;
        }
        switch (area.getType()) {
            case Html:
                incrementCounters(ruleset, CounterEnum.TEXT_AREA, CounterEnum.BORDER_AREA);
                break;
            case Image:
                // One image area adds to three counters, so BORDER_AREA totals text and image
                // areas together; for example, 2 texts and 3 images give BORDER_AREA 5.
                incrementCounters(ruleset, CounterEnum.IMAGE_AREA, CounterEnum.BORDER_AREA, CounterEnum.PASSPARTOUTS_AREA);
                break;
            case SVG:
                incrementCounters(ruleset, CounterEnum.CLIPART_AREA);
                break;
        }

    }

    public void incrementByPlane(Ruleset ruleset, GroupId groupId, PlaneType planeType) {

        switch (planeType) {
            case LeftPageBleed:
            case RightPageBleed:
            case CoverSpineBleed:
                incrementCounters(ruleset, CounterEnum.PAGE);
                break;
        }

        Counter[] arr;
        if (ruleset != null) {
            arr = getCounters(ruleset.getName());
        } else {
            arr = mGlobalCounters;
        }

        // Every counter in the array has its onPage reset, the PAGE counter included, so a
        // PER_PAGE reset reads 0 until new areas are counted on the next plane.
        for (Counter c : arr) {
            c.resetOnPage();
        }

    }


    public void incrementByPage(Ruleset ruleset, GroupId groupId) {
        // Only the cover and groups whose enum name starts with "DoublePage" add to DOUBLE_PAGE,
        // yet every group resets onDoublePage.
        if (groupId == GroupId.Cover || groupId.name().startsWith("DoublePage")) {
            incrementCounters(ruleset, CounterEnum.DOUBLE_PAGE);
        }
        // As in the other increment methods, a null ruleset resets only the global array.
        Counter[] arr = ruleset != null ? getCounters(ruleset.getName()) : mGlobalCounters;
        for (Counter c : arr) {
            c.resetOnDoublePage();
        }


    }


    /**
     * Increments the counters for all areas, planes and pages, starting at the given
     * start page/plane/area and stopping before the given current area.
     *
     * @param ds           the designstyle to be used for the iteration
     * @param orientation  a certain orientation to be used
     * @param document     the book document
     * @param minGroupId   the page to start at, null for the first one
     * @param currentGroup the page to stop at, null for no limit
     * @param minPlaneType the plane to start at, null for the first one
     * @param currentPlane the plane to stop at, null for no limit
     * @param minArea      the area to start at, null for the first one
     * @param currentArea  the area to stop at (not counted), null for no limit
     */
    public void countFromTo(DesignStyleV2 ds, OrientationEnum orientation, ProjectDocument document, GroupId minGroupId, GroupId currentGroup, PlaneType minPlaneType, PlaneType currentPlane, Area minArea, Area currentArea) throws ApplicationException {
        final boolean UNLIMIT_EARLIER = true;
        boolean stop = !UNLIMIT_EARLIER;
        boolean firstGroup = false;
        boolean lastGroup = false;
        boolean firstPlane = false;
        boolean lastPlane = false;
        boolean lastArea = false;
        boolean firstArea = false;

        for (Group group : document.getGroups()) {
            if (stop) {
                break;
            }

            ProjectDocumentBook book = (ProjectDocumentBook) document;

            // we cannot easily predict the spine property changes accross book parts, so lets just recheck each page
            Orientation orientationLeft = PageProperties.findMatchingOrientation(ds, book, orientation, group.getId(), PlaneType.LeftPageBleed);
            Orientation orientationSpine = null;
            Orientation orientationRight = PageProperties.findMatchingOrientation(ds, book, orientation, group.getId(), PlaneType.RightPageBleed);

            // Groups are matched by logical page number rather than identity. firstGroup is never
            // cleared again, so every later group is counted as well.
            if (minGroupId == null || (minGroupId.getLogicalPageNumber() == group.getId().getLogicalPageNumber())) {
                firstGroup = true;
            }
            if (!firstGroup) {
                continue;
            }

            // Uses <=, so if no group has exactly currentGroup's number, the first group past it
            // acts as the last one.
            if (currentGroup == null || (currentGroup.getLogicalPageNumber() <= group.getId().getLogicalPageNumber())) {
                lastGroup = true;
            }

            for (PlaneType pt : sPlaneTypeEnum) {
                if (!group.hasPlane(pt)) {
                    continue;
                }

                if (minPlaneType == null || minPlaneType == pt) {
                    firstPlane = true;
                }
                if (!firstPlane) {
                    continue;
                }

                if (lastGroup && (currentPlane == null || currentPlane == pt)) {
                    lastPlane = true;
                }
                Orientation currentOrientation = orientationLeft;
                switch (pt) {
                    case LeftPageBleed:
                        currentOrientation = orientationLeft;
                        break;
                    case CoverSpineBleed:
                        // The spine orientation is looked up lazily, only when a group actually
                        // has a spine plane, and at most once per group.
                        currentOrientation = orientationSpine;
                        if (currentOrientation == null) {
                            orientationSpine = PageProperties.findMatchingOrientation(ds, book, orientation, group.getId(), PlaneType.CoverSpineBleed);
                            currentOrientation = orientationSpine;
                        }
                        break;
                    case RightPageBleed:
                        currentOrientation = orientationRight;
                        break;
                    default:
                        throw new IllegalStateException("unsupported planetype");
                }

                List<Area> areaLst = group.getSortedAreas();
                if (areaLst.size() == 0) {
                    // A plane with no areas at all can still end the walk when it is the last
                    // plane, so its own plane and page increments are skipped as well.
                    stop = lastPlane;
                }

                for (Area area : areaLst) {

                    if (AreaProperties.getAreaPlaneType(area) != pt) {
                        continue;
                    }

                    if (minArea == null || minArea.getId().equals(area.getId())) {
                        firstArea = true;
                    }
                    if (!firstArea) {
                        continue;
                    }

                    // lastArea needs lastPlane, which needs lastGroup, so an area with a matching
                    // id only stops the walk inside the current group and plane. The matching area
                    // is not counted, because stop is set before the increment.
                    lastArea = lastPlane && (currentArea == null || currentArea.getId().equals(area.getId()));
                    if (lastArea) {
                        // Once stop is true, the plane, page and group increments are all skipped
                        // and the outer loop breaks, so the counters stand just before
                        // currentArea.
                        stop = UNLIMIT_EARLIER;
                    }
                    if (stop) {
                        break;
                    }
                    // If findMatchingOrientation returned null for this plane, this dereference
                    // throws; the plane order is fixed by sPlaneTypeEnum.
                    incrementByArea(currentOrientation.getEffectiveRuleset(), area);


                }

                if (!stop) {
                    incrementByPlane(currentOrientation.getEffectiveRuleset(), group.getId(), pt);
                }
            }

            if (!stop) {
                // The left page's ruleset decides the double-page counting; the right page is used
                // only when there is no left orientation, and if both are missing nothing is
                // counted.
                if (orientationLeft != null) {
                    incrementByPage(orientationLeft.getEffectiveRuleset(), group.getId());
                } else {
                    if (orientationRight != null) {
                        incrementByPage(orientationRight.getEffectiveRuleset(), group.getId());
                    }
                }
            }

        }


    }

    /**
     * Adopt the given counter state to the page/plane/area by simply incrementing all counters
     * until the point is reached
     *
     * @param ds           the designstyle to be used for the iteration
     * @param orientation  a certain orientation to be used
     * @param document     the book document
     * @param currentGroup which page, from left to right, it must match
     * @param currentPlane which plane, starting with page left, must match
     * @param currentArea  which area the iteration must match
     */
    public void countTo(DesignStyleV2 ds, OrientationEnum orientation, ProjectDocument document, GroupId currentGroup, PlaneType currentPlane, Area currentArea) throws ApplicationException {
        countFromTo(ds, orientation, document, null, currentGroup, null, currentPlane, null, currentArea);
    }


    public int getCounter(Ruleset ruleset, Iterate iterate, Reset reset, Order order, CounterEnum areaCounter) {
        if (order == Order.RANDOM) {
            // RANDOM ignores all counters and returns a value in 0 to 9998.
            return (int) (Math.random() * 9999);
        }
        int result;
        switch (iterate) {
            case PER_DOUBLE_PAGE:
                result = getCounters(ruleset.getName())[CounterEnum.DOUBLE_PAGE.ordinal()].get(reset);
                break;
            case PER_PAGE:
                result = getCounters(ruleset.getName())[CounterEnum.PAGE.ordinal()].get(reset);
                break;
            case PER_AREA:
                // Only PER_AREA reads areaCounter; the other iterate modes ignore it.
                if (areaCounter == null) {
                    throw new IllegalArgumentException("per-area iterate but no area counter");
                }

                result = getCounters(ruleset.getName())[areaCounter.ordinal()].get(reset);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return result;
    }
}
