package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;
import android.graphics.Canvas;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.TextStyle;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.OutsideToolLocation;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.SubGroupCategory;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.log.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import std.annotations.NotInMain;
import std.datasource.abstractions.dao.Id;

public abstract class PEE_Cewe extends AbsEngineTask implements IProjectEditEngine<Canvas, GroupId> {

    // ---------------------------------- ToolsTemplate ----------------------------------
    /**
     * Outside tool currently used for move. Default is right
     */
    private OutsideToolLocation  mToolLocMove   = OutsideToolLocation.RIGHT;
    /**
     * Outside tool currently used for rotate. Default is bottom
     */
    private OutsideToolLocation  mToolLocRotate = OutsideToolLocation.BOTTOM;
    protected ViewDragTargets.DropSection mSetContentSection;
    protected boolean                     mMultiGroup;

    /**
     * Records, for every non-background area of the group, how much of the group's extent is fixed
     * and how much scales with it, so positions can be recomputed when the group's width or height
     * ratio changes. It replaces any earlier list for the group and resets its overlap flag first.
     */
    public void computeAreaPositions(float widthRatio, float heightRatio, Group group) {
        mAreaPositions.put(group.getId(), new ArrayList());
        mHasOverlappingAreas.put(group.getId(), false);
        List<Area> sortedAreas = group.getSortedAreas();
        // Tolerance in area units. An edge within 20 units of another still counts as touching, so
        // near-adjacent areas chain together.
        float margin = 20;
        // Drawing-area center infos are gathered once per group and kept. Clearing the map entry
        // is the only way to refresh them.
        if (mDrawingAreasCenterInfo.get(group.getId()) == null)
            mDrawingAreasCenterInfo.put(group.getId(), mAreaHelper.gatherDrawingAreaCenterInfos(group));

        Area curR;
        Area area;
        // Pairwise scan: the group is flagged as having overlapping areas as soon as any two
        // distinct non-background, non-drawing areas overlap on both axes within the margin. The
        // flag is never reset inside the loop.
        for (Area curC : sortedAreas) {
            for (Area areac : sortedAreas) {
                if (areac.hasAbstraction(AreaProductionBackground.class) || curC.hasAbstraction(AreaProductionBackground.class))
                    continue;
                if (areac.hasAbstraction(AreaDrawing.class) || curC.hasAbstraction(AreaDrawing.class))
                    continue;
                if (areac != curC) {
                    Boundaries boundsc = getRotatedBoundaries(curC, 0);
                    boolean overlap1 = doAreasOverlapHor(boundsc, areac, margin);
                    boolean overlap2 = doAreasOverlapVert(boundsc, areac, margin);
                    if (overlap1 && overlap2) {
                        mHasOverlappingAreas.put(group.getId(), true);
                    }
                }
            }
        }

        for (Area cur : sortedAreas) {
            if (cur.hasAbstraction(AreaProductionBackground.class))
                continue;
            StaticAreaPos cp = new StaticAreaPos();
            cp.area = cur;
            cp.oldHeightTotal = heightRatio;
            cp.oldWidthTotal = widthRatio;
            cp.oldRotation = cur.getRotation();

            Boundaries bounds = getRotatedBoundaries(cur, 0);
            if (cur.hasAbstraction(AreaImage.class)) {
                AreaImage img = cur.getAbstraction(AreaImage.class);
                if (!img.isEmpty()) {
                    cp.imgSize = getImgSize(cur);
                    img.getImageMatrix(cp.innerMatrix);
                }
            }
            float foundOverlap;
            float calcVal;
            //Left
            calcVal = bounds.left;
            cp.leftStatic = bounds.left;
            float leftOverlap = 0f;
            do {
                foundOverlap = 0f;
                area = null;
                for (Area areas : sortedAreas) {
                    if (areas == cur)
                        continue;
                    if (!doAreasOverlapHor(bounds, areas, margin))
                        continue;
                    if (areas.hasAbstraction(AreaProductionBackground.class) || areas.hasAbstraction(AreaDrawing.class))
                        continue;
                    float posAreaRight = areas.getLeft() + areas.getWidth();
                    // foundOverlap starts at 0 and rises to the largest qualifying right edge, so
                    // the chain picks the closest neighbour, not the first one in sort order.
                    if (posAreaRight - margin < calcVal && posAreaRight + margin > foundOverlap) {
                        foundOverlap = posAreaRight;
                        area = areas;
                    }
                }
                // The loop ends when no further neighbour is found. Each step moves calcVal left
                // by at least the margin, so the chain always advances.
                if (area != null) {
                    calcVal = area.getLeft();
                    cp.leftStatic -= area.getWidth();
                    leftOverlap += area.getWidth();
                }
            } while (area != null);

            //Right
            calcVal = bounds.left + bounds.width;
            cp.rightStatic = widthRatio - bounds.left - bounds.width;

            do {
                // Sentinel larger than any expected coordinate, so the first candidate always wins
                // and later candidates only replace it when they lie further left.
                foundOverlap = Integer.MAX_VALUE;
                float posAreaLeft;
                curR = null;
                for (Area areas : sortedAreas) {
                    if (areas == cur)
                        continue;
                    if (!doAreasOverlapHor(bounds, areas, margin))
                        continue;
                    if (areas.hasAbstraction(AreaProductionBackground.class) || areas.hasAbstraction(AreaDrawing.class))
                        continue;
                    posAreaLeft = areas.getLeft();

                    if (posAreaLeft + margin > calcVal && posAreaLeft - margin < foundOverlap) {
                        foundOverlap = posAreaLeft;
                        curR = areas;
                    }
                }

                if (curR != null) {
                    calcVal = curR.getLeft() + curR.getWidth();
                    cp.rightStatic -= curR.getWidth();
                }
            } while (curR != null);
            // The extent taken by the area and the areas chained to it. Example: widthRatio 1000,
            // leftStatic 100, rightStatic 200 gives widthBounds 700, and a 300-wide area gets
            // widthWeight 0.43. If the static parts sum to widthRatio the divisor is zero and the
            // weights become infinite or NaN.
            float widthBounds = widthRatio - cp.leftStatic - cp.rightStatic;
            cp.widthWeight = bounds.width / widthBounds;
            cp.leftWeight = leftOverlap / widthBounds;

            //top
            calcVal = bounds.top;
            cp.topStatic = bounds.top;
            float topOverlap = 0f;
            do {
                foundOverlap = 0f;
                area = null;
                for (Area areas : sortedAreas) {
                    if (areas == cur)
                        continue;
                    if (!doAreasOverlapVert(bounds, areas, margin))
                        continue;
                    if (areas.hasAbstraction(AreaProductionBackground.class) || areas.hasAbstraction(AreaDrawing.class))
                        continue;
                    float posAreaBottom = areas.getTop() + areas.getHeight();
                    if (posAreaBottom - margin < calcVal && posAreaBottom + margin > foundOverlap) {
                        foundOverlap = posAreaBottom;
                        area = areas;
                    }
                }

                if (area != null) {
                    calcVal = area.getTop();
                    cp.topStatic -= area.getHeight();
                    topOverlap += area.getHeight();
                }
            } while (area != null);

            //bottom
            calcVal = bounds.top + bounds.height;
            cp.bottomStatic = heightRatio - bounds.top - bounds.height;
            do {
                foundOverlap = Integer.MAX_VALUE;
                float posAreaTop;
                curR = null;
                for (Area areas : sortedAreas) {
                    if (areas == cur)
                        continue;
                    if (!doAreasOverlapVert(bounds, areas, margin))
                        continue;
                    if (areas.hasAbstraction(AreaProductionBackground.class) || areas.hasAbstraction(AreaDrawing.class))
                        continue;
                    posAreaTop = areas.getTop();

                    if (posAreaTop + margin > calcVal && posAreaTop - margin < foundOverlap) {
                        foundOverlap = posAreaTop;
                        curR = areas;
                    }
                }
                if (curR != null) {
                    calcVal = curR.getTop() + curR.getHeight();
                    cp.bottomStatic -= curR.getHeight();
                }
            } while (curR != null);
            // Same derivation as widthBounds, applied vertically, and with the same zero-divisor
            // case.
            float heightBounds = heightRatio - cp.topStatic - cp.bottomStatic;
            cp.heightWeight = bounds.height / heightBounds;
            cp.topWeight = topOverlap / heightBounds;
            mAreaPositions.get(group.getId()).add(cp);
        }
    }

    protected void nullifyAreaPositions() {
        nullifyAreaPositions(getGroup());
    }

    /**
     * Sets the stored list to null rather than removing the entry, so callers must test for null
     * and not only for a missing key.
     */
    protected void nullifyAreaPositions(Group group) {
        mAreaPositions.put(group.getId(), null);
        mHasOverlappingAreas.put(group.getId(), false);
    }

    /**
     * True when the area's vertical span overlaps the bounds' span, allowing margin of slack. Such
     * areas lie in the same row and are candidates for the left and right walks.
     */
    private boolean doAreasOverlapHor(Boundaries boundsM, Area curR, float margin) {
        if (curR.getTop() + curR.getHeight() - margin < boundsM.top)
            return false;
        else if (curR.getTop() + margin > boundsM.top + boundsM.height) return false;
        return true;
    }

    /**
     * True when the horizontal spans overlap within margin, so the area lies in the same column
     * for the top and bottom walks.
     */
    private boolean doAreasOverlapVert(Boundaries boundsM, Area curR, float margin) {
        if (curR.getLeft() + curR.getWidth() - margin < boundsM.left)
            return false;
        else if (curR.getLeft() + margin > boundsM.left + boundsM.width) return false;
        return true;
    }

    public ListenerOnFile getListenerOnImage() {
        return mListenerOnImage;
    }

    /**
     * Blocks the calling thread until the size is computed on the GCD executor. Any failure is
     * logged and null is returned, so imgSize can stay null even for a non-empty image.
     */
    private Dimension getImgSize(final Area area) {

        try {

            return GCD.submit("getImgSize", new Callable<Dimension>() {
                @Override
                public Dimension call() throws Exception {
                    return mImageController.getRotImageSize(area.getAbstraction(AreaImage.class).getImage());
                }
            }).get();
        } catch (Throwable throwable) {
            Log.e(getClass(), throwable);
        }
        return null;
    }

    /**
     * Holds a static position of an area.
     */
    private class StaticAreaPos {
        float  leftStatic;
        float  rightStatic;
        float  topStatic;
        float  bottomStatic;
        float  leftWeight;
        float  widthWeight;
        float  topWeight;
        float  heightWeight;
        Area   area;
        Dimension imgSize;
        float[] innerMatrix = new float[9];
        float oldWidthTotal;
        float oldHeightTotal;
        int oldRotation;

        public void copy(StaticAreaPos cp) {
            leftStatic = cp.leftStatic;
            rightStatic = cp.rightStatic;
            topStatic = cp.topStatic;
            bottomStatic = cp.bottomStatic;
            leftWeight = cp.leftWeight;
            widthWeight = cp.widthWeight;
            topWeight = cp.topWeight;
            heightWeight = cp.heightWeight;
            area = cp.area;
            imgSize = cp.imgSize;
            // Allocates a fresh array so the copy never shares its matrix with the source.
            innerMatrix = new float[9];
            for (int i = 0; i < cp.innerMatrix.length; i++) {
                innerMatrix[i] = cp.innerMatrix[i];
            }
            oldWidthTotal = cp.oldWidthTotal;
            oldHeightTotal = cp.oldHeightTotal;
            oldRotation = cp.oldRotation;
        }
    }

    private class Boundaries {
        float left;
        float top;
        float width;
        float height;
    }

    private Map<GroupId, List<StaticAreaPos>> mAreaPositions;
    private Map<GroupId, Boolean> mHasOverlappingAreas;
    protected Map<GroupId, AreaHelper.DrawingAreasCenterInfos> mDrawingAreasCenterInfo;

    protected final AreaHelper mAreaHelper;
    private final AreaInfosEdit mAreaInfos;
    protected final ImageController mImageController;

    protected ExecutorService mThreadPoolSetLayout;
    /**
     * Offset for all outside tools
     */
    private final int mOutsideToolOffset;

    protected abstract ListenableFuture<List<String>> setBackground(Object obj, RectF drawingArea);

    @NotInMain
    protected void setAreaPropertiesForNewArea(Area area) {

    }

    protected void onSetTemplate(String[] mdPath) {

    }

    @NotInMain
    protected void setAreaPropertiesAfterSetTemplate(String[] mdPath) {

    }

    public TextStyle getTemplateFontConfig() {
        return null;
    }

    protected void onSelectionChanged(Area currentSelection) {
    }

    /**
     * Runs f once for each entry on the set-layout pool, while holding the data lock. Entries are
     * skipped when their group has no EDITABLE subgroup, has no plane of the requested type, or
     * has a first such plane outside the group's Spawn plane. The result is true only if every
     * applied call returned true. The project group id is switched to each entry's group while it
     * runs, and the finally block restores the previous id even when f throws.
     */
    protected Future<Boolean> applyToEach(final de.brilaro.core.lang.Function<ToApply, Boolean> f, final List<ToApply> toApply) {
        return mThreadPoolSetLayout.submit(() -> {
            synchronized (getData()) {
                GroupId storedGid = mPrjGroupId;
                boolean success = true;
                try {
                    for (ToApply t : toApply) {
                        //After we edit one page, we have to update our selected page
                        mPrjGroupId = t.group;
                        setProjectGroupId(mPrjGroupId);
                        //Skip groups without editable subgroups
                        boolean containsEditable = false;
                        synchronized (getData().getGroup(mPrjGroupId)) {
                            List<SubGroupId> sgs = getData().getGroup(mPrjGroupId).getSubGroupIds();
                            for (SubGroupId sg : sgs) {
                                if (sg.getCategories().contains(SubGroupCategory.EDITABLE)) {
                                    containsEditable = true;
                                    break;
                                }
                            }
                        }
                        if (!containsEditable)
                            continue;
                        // Only the first matching plane is checked against the spawn plane.
                        List<Plane> planes = getData().getGroup(t.group).filterPlanes(type -> type == t.plane);
                        if (planes.isEmpty()) {
                            continue;
                        }
                        if (planeIsInSpawnPlane(t.group, planes.get(0)))
                            success &= f.apply(t);
                    }
                } finally {
                    setProjectGroupId(storedGid);
                }
                return success;
            }
        });

    }

    private Plane getSpawnPlane(GroupId gId) {
        return getData().getGroup(gId).hasPlane(PlaneType.Spawn) ? getData().getGroup(gId).getPlane(PlaneType.Spawn) : null;
    }

    /**
     * Containment includes shared edges, so a plane with the same inset as its container counts as
     * inside it.
     */
    private boolean planeContainsPlane(Plane container, Plane inner) {
        Rect pl = container.getInset();
        Rect pl2 = inner.getInset();
        return pl.getLeft() <= pl2.getLeft()
            && pl.getTop() <= pl2.getTop()
            && pl.getBottom() >= pl2.getBottom()
            && pl.getRight() >= pl2.getRight();
    }

    private boolean planeIsInSpawnPlane(GroupId gId, Plane inner) {
        Plane spawn = getSpawnPlane(gId);
        // A group with no Spawn plane accepts every plane.
        if (spawn == null) return true;
        return planeContainsPlane(spawn, inner);
    }

    /**
     * Moves a QR code area on the cover horizontally, one unit at a time, until it no longer
     * intersects the cover spine bleed plane.
     */
    public void relocateIfQRCode(String mAreaId) {
        Area area = getData().getArea(mAreaId);
        if (!area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE))
            return;
        GroupId gid = area.getParentGroup().getId();
        // Compared by reference, so this relies on GroupId.Cover being a shared instance.
        if (gid == GroupId.Cover) {
            do {
                RectF safeSpawn = getData().getPlaneBounds(gid, PlaneType.CoverSpineBleed);
                RectF box = new RectF(area.getLeft(), area.getTop(), area.getLeft() + area.getWidth(), area.getTop() + area.getHeight());
                if (AreaHelper.rectsIntersect(safeSpawn, 0, box, area.getRotation())) {
                    if (box.left + box.width() / 2 < safeSpawn.left + safeSpawn.width() / 2) {
                        area.setLeft(area.getLeft() - 1);
                    } else
                        area.setLeft(area.getLeft() + 1);
                } else return;
            } while (true);
        }
    }

    public interface PreparationLocker {
        public void cancelAndLockPreparation(String key);

        public void lockPreparation(String key);

        public void unlockPreparation(String key);

        public void delayLowRes(boolean delay);
    }

    /**
     * For each area that either has no entanglement set or lists itself in that set, brings that
     * area to the front and then its entangled areas above it, updating each entangled area's
     * drawing matrix from it. Both the document lock and the group lock are held, in that order.
     */
    public void restoreZOrderForEntangledAreas(Area area) {
        synchronized (area.getParentDocument()) {
            synchronized (area.getParentGroup()) { //Get all entangled areas from src

                List<Area> toCheck = new ArrayList(16);
                List<Area> areas = area.getParentSubGroup().getSortedAreas();
                for (Area ca : areas) {
                    Markers.MarkerSet<String> s = ca.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED);
                    // && binds tighter than ||, so this reads as "no set, or the set contains this
                    // area's own id".
                    if (s.getSize() == 0 || s.getSize() >= 1 && s.has(ca.getId())) {
                        toCheck.add(ca);
                    }
                }
                if (toCheck.isEmpty()) return;
                AreaHelper helper = AreaHelper.CreateWithProject(mProject);
                for (int i = 0; i < toCheck.size(); i++) {
                    Area da = toCheck.get(i);
                    getData().areaSendToFront(da.getId());
                    List<Area> entangled = helper.getAllEntangledAreas(da);
                    for (Area e : entangled) {
                        getData().areaSendToFront(e.getId());
                        AreaHelper.updateDrawingMatrix(e, da);
                    }
                }
            }
        }
    }

    public void setContentSection(ViewDragTargets.DropSection set) {
        mSetContentSection = set;

    }

    public interface ListenerOnTemplate {
        public void onTemplate(Template t);

        public void onTemplateSet(Template t);
    }

    public interface ListenerOnFile {
        void onFileAdd(Id fileId);

        void onFileRemove(Id fileId);
    }

    public interface ListenerOnVideo {
        void onVideoAreaAdd(AreaImage areaForVideo, PropertiesVideo properties, RunnableOnce initOnce);
    }

    public interface ListenerOnContent {
        /**
         * Called when an image effect was set.
         */
        void onSetImageEffect(AreaImage ai);
    }

    public OutsideToolLocation getToolLocMove() {
        return mToolLocMove;
    }
    public OutsideToolLocation getToolLocRotate() {
        return mToolLocRotate;
    }
    public float getOutsideToolOffset() {
        return mOutsideToolOffset;
    }

    /**
     * Callback for action on an single image
     */
    private ListenerOnFile mListenerOnImage;

    @Override
    public void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info) {
        mAreaInfos.add(area, info);
    }

    @Override
    public void remAreaInfo(String areaId) {
        mAreaInfos.rem(areaId);

    }

    /**
     * In multi-group mode the infos of all pages must survive, so this call has no effect there.
     */
    @Override
    public void clearAreaInfos() {
        //We have to save the mAreaInfos for multiple pages
        if (!mMultiGroup)
            mAreaInfos.clear();
    }


    protected boolean drawToolCustom(Canvas canvas, float tx, float ty, boolean forIn) {
        return false;
    }

    protected boolean drawViewToolCustom(Canvas canvas, boolean forIn) {
        return false;
    }

    protected boolean isAreaInPlane(Area a, RectF safeSpawn) {
        return true;
    }

    public void setIsInToolProcessingMode(boolean status) {
        mInToolProcessingMode = status;
    }

    public boolean isInToolProcessingMode() {
        return mInToolProcessingMode;
    }

    /**
     * Switching groups always leaves tool processing mode.
     */
    @Override
    protected void onSetProjectGroupId(GroupId gid, GroupId lastGid) {
        super.onSetProjectGroupId(gid, lastGid);
        mInToolProcessingMode = false;
    }

    private boolean mInToolProcessingMode = false;



    public class ToApply {
        public GroupId   group;
        public PlaneType plane;

        public ToApply(GroupId group, PlaneType plane) {
            this.group = group;
            this.plane = plane;
        }
    }

    private void onDirtyIntrinsic() {}

    protected String getCurrentBackgroundId(RectF drawingArea) {
        return null;
    }
}
