package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IMatrix;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.OutsideToolLocation;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import java.util.ArrayList;
import java.util.List;

/**
 * Incorporates functionality being needed by the editors:
 * <p></p>
 * - selection handling over areas
 * - z-order changes of areas
 * - move/rotate/resize tools of areas
 */
@SuppressWarnings({"unused", "UnusedReturnValue", "WeakerAccess"})
public abstract class PEE_Cewe extends AbsEngineTask implements IProjectEditEngine<Canvas, GroupId> {
    //_______________________________________________________________
    //MEMBERSMEMBERSMEMBERSMEMBERSMEMBERSMEMBERSMEMBERSMEMBERSMEMBERS

    //Icons
    private BmpIcon mIcoRotate;
    private BmpIcon mIcoScale;
    private BmpIcon mIcoScaleProp;
    private BmpIcon mIcoMove;

    private boolean mInToolProcessingMode;

    private ToolMode mToolMode = ToolMode.NONE;
    private Area mObjSelected;
    //NULL means "unknown"
    private Boolean mObjSelCanZUp = null;
    private Boolean mObjSelCanZDown = null;
    private IProjectEditEngine.ListenerOnDirtyObjects mListenerOnDirtyObjects;
    private OutsideToolLocation mToolLocMove = OutsideToolLocation.RIGHT;
    private OutsideToolLocation mToolLocRotate = OutsideToolLocation.BOTTOM;
    private boolean mIsEditToolsVisible = true;
    private boolean mIsSelectionVisible = true;
    private boolean mOutsideToolRotateEnabled = true;
    private final float[] mTmpRectValues1 = new float[8];

    private final float[] mTmpRectValues2 = new float[8];
    private AreaType[] mZOrderFilterHtml = new AreaType[]{AreaType.Html, AreaType.Image, AreaType.SVG};
    private AreaType[] mZOrderFilterImage = new AreaType[]{AreaType.Html, AreaType.Image, AreaType.SVG
    };

    /**
     * false: view tools are drawn in their default way
     * true: view tools are drawn as active
     */
    private boolean mDrawViewToolsActive = false;
    protected final AreaHelper mAreaHelper;
    protected ImagePreviewsCallbacks mImagePreviewsCallbacks;
    private final AreaInfosEdit mAreaInfos;
    private Paint mPaintSelect;
    private final int mOutsideToolOffset;
    private final IMatrix mTmpMatrix;

    //_______________________________________________________________
    //ZORDERZORDERZORDERZORDERZORDERZORDERZORDERZORDERZORDERZORDERZ

    /**
     * Gets the areas (sorted by z) of the frame's sub group which match the filter AreaTypes and
     * intersect the frame, the frame itself included.
     * <p></p>
     * The ref is set to the index of the frame within the returned list.
     */
    private List<Area> getIntersectingAreasSorted(Area frame, RefInt refIdxOfGivenFrame,
                                                  AreaType... filter) {
        // Only areas of the frame's own sub group are candidates, in ascending z order as returned
        // by getSortedAreas, so the result keeps that order.
        List<Area> areasMatching = getData().getSubGroupOfArea(frame.getId()).getSortedAreas();
        List<Area> areasFinal = new ArrayList<>();
        // The frame's converted rect is written into mTmpRectValues1 and must stay untouched for
        // the whole loop, because every candidate's rect is compared against it.
        UtilArea.getAreaConverted(frame, mTmpRectValues1, mTmpMatrix);

        find_by_rects:
        for (Area a : areasMatching) {
            // A null filter accepts every type, while an empty filter array accepts none, since no
            // entry can match.
            if (filter != null) {
                //filter enabled
                boolean filterMatches = false;
                for (AreaType tFilter : filter) {
                    if (tFilter == a.getType()) {
                        filterMatches = true;
                        break;
                    }
                }
                if (!filterMatches) {
                    continue find_by_rects;
                }
            }

            // The frame is always added regardless of collision, so the ref index is set whenever
            // the frame passes the filter. If its own type is filtered out, the ref keeps its
            // prior value.
            if (a.getId().equals(frame.getId())) {
                //the frame itself keeps its place in the z-sorted list
                refIdxOfGivenFrame.set(areasFinal.size());
                areasFinal.add(a);
                continue find_by_rects;
            }

            // This reuses mTmpRectValues2 for every candidate, so aRect is only valid until the
            // next iteration and must not be kept.
            final float[] aRect = UtilArea.getAreaConverted(a, mTmpRectValues2, mTmpMatrix);

            //Area collides with frame?
            if (UtilMath.areRectsColliding(mTmpRectValues1, aRect)) {
                areasFinal.add(a);
            }
        }
        return areasFinal;
    }

    /**
     * Returns the intersecting areas sorted by z, filtered by the z-order filter of the given area's type.
     * <p></p>
     * The ref receives the index of the given area within the returned list.
     */
    private List<Area> getIntersectingAreasSortedFiltered(Area areaRef, RefInt refInsertPos) {
        // Image and SVG areas use one filter and Html areas another. Both filters currently list
        // the same three types, so the z neighbours are the same for all of them.
        final AreaType[] filter;
        switch (areaRef.getType()) {
            case Image:
            case SVG:
                filter = mZOrderFilterImage;
                break;

            case Html:
                filter = mZOrderFilterHtml;
                break;


            default:
                // Any other area type, for example a type outside these three, cannot take part in
                // z reordering and must be rejected before these methods are called.
                throw new IllegalStateException("You can't do that");
        }

        List<Area> list = getIntersectingAreasSorted(areaRef, refInsertPos, filter);
        return list;
    }

    private void checkChangeZOrder() {
        RefInt refInsertPos = new RefInt();
        List<Area> a = getIntersectingAreasSortedFiltered(mObjSelected, refInsertPos);
        // Example: with 4 intersecting areas and the selection at index 2, it can move up (2 < 3)
        // and down (2 > 0). At index 3 it is the topmost and can only move down.
        mObjSelCanZUp = refInsertPos.get() < (a.size() - 1);
        mObjSelCanZDown = refInsertPos.get() > 0;
    }

    @Override
    public boolean changeZUp() {
        RefInt refInsertPos = new RefInt();
        // The flags are recomputed from the current data rather than trusting the cache, because
        // other edits may have changed the z order since the last check.
        List<Area> intersectingAreasByZ = getIntersectingAreasSortedFiltered(mObjSelected, refInsertPos);
        mObjSelCanZUp = refInsertPos.get() < (intersectingAreasByZ.size() - 1);
        mObjSelCanZDown = refInsertPos.get() > 0;

        if (!canChangeZUp()) {
            //can't
            return false;
        }

        final String idAreaSelected = mObjSelected.getId();
        // The selected area is put in front of its direct neighbour above it in the intersecting
        // list, not in front of the topmost one, so each call moves it exactly one step.
        final String idAreaInFront = intersectingAreasByZ.get(refInsertPos.get() + 1).getId();
        getData().areaInFrontOf(idAreaSelected, idAreaInFront);
        // After moving one step up, the area sits at index+1, so this updates the cached flags
        // without recomputing the list. Example: index 1 of 4 becomes 2, and 2 < 3 keeps up
        // enabled.
        mObjSelCanZUp = (refInsertPos.get() + 1) < (intersectingAreasByZ.size() - 1);
        mObjSelCanZDown = true;

        // This must run after the reorder, so that areas tied to the selection follow it before
        // listeners are told to redraw.
        restoreZOrderForEntangledAreas(mObjSelected);
        //callback to apply new order
        dispatchOnDirtyObjectsAll();
        return true;
    }

    @Override
    public boolean changeZDown() {
        RefInt refFromPos = new RefInt();
        List<Area> intersectingAreasByZ = getIntersectingAreasSortedFiltered(mObjSelected, refFromPos);
        mObjSelCanZUp = refFromPos.get() < (intersectingAreasByZ.size() - 1);
        mObjSelCanZDown = refFromPos.get() > 0;

        if (!canChangeZDown()) {
            //can't
            return false;
        }

        final String idAreaSelected = mObjSelected.getId();
        // This is the mirror of changeZUp. The area goes directly behind its nearest lower
        // neighbour, moving down one step.
        final String idAreaBehind = intersectingAreasByZ.get(refFromPos.get() - 1).getId();
        getData().areaBehindOf(idAreaSelected, idAreaBehind);
        mObjSelCanZUp = true;
        // After moving down, the area sits at index-1. It can go further down only if that new
        // index is still above 0. Example: from index 1 it lands at 0, and down becomes disabled.
        mObjSelCanZDown = (refFromPos.get() - 1) > 0;

        restoreZOrderForEntangledAreas(mObjSelected);
        //callback to apply new order
        dispatchOnDirtyObjectsAll();
        return true;
    }

    @Override
    public boolean canChangeZUp() {
        // Null marks the cached value as unknown. The first query computes both flags from the
        // current selection, which must then be non-null.
        if (mObjSelCanZUp == null) {
            checkChangeZOrder();
        }
        return mObjSelCanZUp;
    }

    @Override
    public boolean canChangeZDown() {
        if (mObjSelCanZDown == null) {
            checkChangeZOrder();
        }
        return mObjSelCanZDown;
    }

    //____________________________________________________________________
    //rest

    @Override
    public void hideEditTools() {
        mIsEditToolsVisible = false;
    }

    @Override
    public void showEditTools() {
        mIsEditToolsVisible = true;
    }

    @Override
    public void hideSelection() {
        mIsSelectionVisible = false;
    }

    @Override
    public void showSelection() {
        mIsSelectionVisible = true;
    }

    @Override
    public boolean isEditToolsVisible() {
        return mIsEditToolsVisible;
    }

    @Override
    public void setListenerOnDirtyObjects(ListenerOnDirtyObjects listener) {
        mListenerOnDirtyObjects = listener;
    }

    /**
     * Drops all zoom operations of the image and crops it centered to its intrinsic size.
     * Errors are logged.
     */
    protected final void resetMatrixIntrinsic(AreaImage ai) {
        // Empty image areas have no content to fit, so they keep their matrix unchanged.
        if (ai.isEmpty()) {
            //we have nothing to do here
            return;
        }
        try {
            final Dimension size = mImagePreviewsCallbacks.getImageSizeOf(ai.getArea());
            if (size != null) {
                UtilWDYPPM.scale_cropCenter(size, ai);
            } else {
                // A missing size is turned into an exception so that it takes the same logging
                // path as failures inside the scaling. The area is left unchanged.
                throw new Exception("Image has unknown size");
            }
        } catch (Exception e) {
            Log.e(getClass(), e);
        }
    }

    /**
     * Returns if the project rotation may be applied to the given area,
     * i.e. the area has no fixed auto rotation.
     */
    protected boolean isApplyProjectRotationEnabled(Area a) {
        return !a.getMarkerHelper().isFixedAutoRotation();
    }

    /**
     * Rotates the area against the project rotation and resets the matrix of image areas.
     *
     * @return false if applying the project rotation is not enabled for the area
     */
    public boolean applyProjectRotation(Area a) {
        if (!isApplyProjectRotationEnabled(a)) {
            return false;
        }

        // The orientation is derived from the negated sum, so the area ends up rotated against the
        // project rotation. Example: a project rotation of 90 and an area rotation of 0 give an
        // orientation for -90.
        UtilWDYPPM.rotateArea(a, UtilWDYPPM.Orientation.getOrientation(-getProjectRotation() - a.getRotation()));
        // Only image areas get their matrix reset after rotation, so that the content fits the
        // rotated frame again.
        if (a.hasAbstraction(AreaImage.class)) {
            final AreaImage ai = a.getAbstraction(AreaImage.class);
            resetMatrixIntrinsic(ai);
        }

        return true;
    }

    //____________________________________________________________________
    //drawingdrawingdrawingdrawingdrawingdrawingdrawingdrawingdrawingd

    public void setDrawViewToolsActive(boolean drawViewToolsActive) {
        this.mDrawViewToolsActive = drawViewToolsActive;
    }


    /**
     * Draws the custom view tools, always active in VIEW_CUSTOM mode
     */
    private boolean drawToolsView(Canvas view) {
        switch (mToolMode.type) {
            case VIEW_CUSTOM:
                return drawViewToolCustom(view, true);

            default:
                return drawViewToolCustom(view, mDrawViewToolsActive);
        }
    }

    /**
     * Draws the tools of the selected area for the current tool mode, relative to the area's
     * top left corner in view scale.
     */
    private boolean drawToolsSelectedArea(final @NonNull Area area, final @NonNull Canvas view) {
        // The sizes are converted to view scale, because the tools are drawn in view pixels
        // relative to the area's top left corner.
        final float w = area.getWidth() * mViewMatrixS;
        final float h = area.getHeight() * mViewMatrixS;

        switch (mToolMode.type) {
            case SEL_AREA_INNER_MATRIX:
                if (mAreaHelper.hasIssues(area))
                    mAreaInfos.drawAreaInfo(area, view, false, w, h, getProjectRotation(), mInToolProcessingMode);
                break;

            case ANY_AREA_INFO:
                mAreaInfos.drawAreaInfo(area, view, true, w, h, getProjectRotation(), mInToolProcessingMode);
                break;

            case SEL_AREA_CUSTOM:
                drawToolCustom(view, w, h, true);
                break;

            case NONE:
                if (mAreaHelper.hasIssues(area))
                    mAreaInfos.drawAreaInfo(area, view, false, w, h, getProjectRotation(), mInToolProcessingMode);

                // The rotate and move tools are drawn only when the respective marker allows that
                // change, so a locked area shows no handle it cannot use.
                if (mOutsideToolRotateEnabled && !area.getMarkerHelper().isFixedRotation()) {
                    drawToolLine(view, w, h, mToolLocRotate);
                    drawToolOutside(view, mIcoRotate.get(), w, h, mToolLocRotate);
                }
                if (!area.getMarkerHelper().isFixedTopLeft()) {
                    drawToolLine(view, w, h, mToolLocMove);
                    drawToolOutside(view, mIcoMove.get(), w, h, mToolLocMove);
                }
                // Areas that are still loading, or have a fixed size, get no scale handles at all.
                if (!area.getMarkerHelper().isFixedWidthHeight() && !area.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING)) {
                    drawToolScale(view, mIcoScaleProp.get(), 0, 0, ToolMode.TMType.SEL_AREA_SCALE_TOPLEFT);
                    drawToolScale(view, mIcoScaleProp.get(), w, 0, ToolMode.TMType.SEL_AREA_SCALE_TOPRIGHT);

                    // Edge handles change only one dimension, so they are left out when the aspect
                    // ratio must stay fixed. The corner handles are still offered.
                    if (!area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                        drawToolScale(view, mIcoScale.get(), w / 2, 0, ToolMode.TMType.SEL_AREA_SCALE_TOP);
                        drawToolScale(view, mIcoScale.get(), 0, h / 2, ToolMode.TMType.SEL_AREA_SCALE_LEFT);
                        drawToolScale(view, mIcoScale.get(), w, h / 2, ToolMode.TMType.SEL_AREA_SCALE_RIGHT);
                        drawToolScale(view, mIcoScale.get(), w / 2, h, ToolMode.TMType.SEL_AREA_SCALE_BOTTOM);
                    }

                    drawToolScale(view, mIcoScaleProp.get(), 0, h, ToolMode.TMType.SEL_AREA_SCALE_BOTTOMLEFT);
                    drawToolScale(view, mIcoScaleProp.get(), w, h, ToolMode.TMType.SEL_AREA_SCALE_BOTTOMRIGHT);
                }
                //custom tools, inactive
                drawToolCustom(view, w, h, false);
                break;


            case SEL_AREA_SCALE_TOPLEFT:
                if (mAreaHelper.hasIssues(area))
                    mAreaInfos.drawAreaInfo(area, view, false, w, h, getProjectRotation(), mInToolProcessingMode);
                // The circle help line is drawn only when there is no outside rotate tool.
                if (!mOutsideToolRotateEnabled) {
                    drawHelpLineCircle(view, w / 2, h / 2, 0, 0, false);
                }
                drawHelpLineDiag(view, 0, 0, w, h);
                drawToolScale(view, mIcoScaleProp.getActive(), 0, 0, mToolMode.type);
                break;
            case SEL_AREA_SCALE_TOP:
                if (mAreaHelper.hasIssues(area))
                    mAreaInfos.drawAreaInfo(area, view, false, w, h, getProjectRotation(), mInToolProcessingMode);
                if (!area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                    drawToolScale(view, mIcoScale.getActive(), w / 2, 0, mToolMode.type);
                }
                break;
            case SEL_AREA_SCALE_TOPRIGHT:
                if (mAreaHelper.hasIssues(area))
                    mAreaInfos.drawAreaInfo(area, view, false, w, h, getProjectRotation(), mInToolProcessingMode);
                if (!mOutsideToolRotateEnabled) {
                    drawHelpLineCircle(view, w / 2, h / 2, 0, 0, false);
                }
                drawHelpLineDiag(view, w, 0, 0, h);
                drawToolScale(view, mIcoScaleProp.getActive(), w, 0, mToolMode.type);
                break;
            case SEL_AREA_SCALE_LEFT:
                if (mAreaHelper.hasIssues(area))
                    mAreaInfos.drawAreaInfo(area, view, false, w, h, getProjectRotation(), mInToolProcessingMode);
                if (!area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                    drawToolScale(view, mIcoScale.getActive(), 0, h / 2, mToolMode.type);
                }
                break;
            case SEL_AREA_SCALE_RIGHT:
                if (mAreaHelper.hasIssues(area))
                    mAreaInfos.drawAreaInfo(area, view, false, w, h, getProjectRotation(), mInToolProcessingMode);
                if (!area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO))
                    drawToolScale(view, mIcoScale.getActive(), w, h / 2, mToolMode.type);
                break;
            case SEL_AREA_SCALE_BOTTOMLEFT:
                if (mAreaHelper.hasIssues(area))
                    mAreaInfos.drawAreaInfo(area, view, false, w, h, getProjectRotation(), mInToolProcessingMode);
                if (!mOutsideToolRotateEnabled) {
                    drawHelpLineCircle(view, w / 2, h / 2, 0, 0, false);
                }
                drawHelpLineDiag(view, 0, h, w, 0);
                drawToolScale(view, mIcoScaleProp.getActive(), 0, h, mToolMode.type);
                break;
            case SEL_AREA_SCALE_BOTTOM:
                if (mAreaHelper.hasIssues(area))
                    mAreaInfos.drawAreaInfo(area, view, false, w, h, getProjectRotation(), mInToolProcessingMode);
                if (!area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO))
                    drawToolScale(view, mIcoScale.getActive(), w / 2, h, mToolMode.type);
                break;
            case SEL_AREA_SCALE_BOTTOMRIGHT:
                if (mAreaHelper.hasIssues(area))
                    mAreaInfos.drawAreaInfo(area, view, false, w, h, getProjectRotation(), mInToolProcessingMode);
                if (!mOutsideToolRotateEnabled) {
                    drawHelpLineCircle(view, w / 2, h / 2, 0, 0, false);
                }
                drawHelpLineDiag(view, w, h, 0, 0);
                drawToolScale(view, mIcoScaleProp.getActive(), w, h, mToolMode.type);
                break;

            case SEL_AREA_ROTATE:
                // With the outside rotate tool, only its active icon is drawn. Otherwise the
                // rotation is shown as a help circle around the centre.
                if (mOutsideToolRotateEnabled) {
                    if (!area.getMarkerHelper().isFixedRotation()) {
                        drawToolOutside(view, mIcoRotate.getActive(), w, h, mToolLocRotate);
                    }
                    break;
                }
                drawHelpLineCircle(view, w / 2, h / 2, 0, 0, true);
                break;

            case SEL_AREA_MOVE:
                if (!area.getMarkerHelper().isFixedTopLeft()) {
                    drawToolOutside(view, mIcoMove.getActive(), w, h, mToolLocMove);
                }
                break;

            default:
                break;
        }
        // This always returns false, whatever was drawn.
        return false;
    }

    /**
     * Draws a line of the outside tool offset's length from the mid of the given area edge,
     * outwards or (for the *_INSIDE locations) inwards
     */
    private final void drawToolLine(Canvas view, float w, float h, OutsideToolLocation loc) {
        switch (loc) {
            case LEFT:
                // Negative coordinates place the line outside the area, to the left of or above
                // its top left origin.
                view.drawLine(-mOutsideToolOffset, h / 2, 0, h / 2, mPaintSelect);
                break;

            case TOP:
                view.drawLine(w / 2, -mOutsideToolOffset, w / 2, 0, mPaintSelect);
                break;

            case RIGHT:
                view.drawLine(w, h / 2, w + mOutsideToolOffset, h / 2, mPaintSelect);
                break;

            case RIGHT_INSIDE:
                view.drawLine(w - mOutsideToolOffset, h / 2, w, h / 2, mPaintSelect);
                break;

            case BOTTOM:
                view.drawLine(w / 2, h, w / 2, h + mOutsideToolOffset, mPaintSelect);
                break;

            case BOTTOM_INSIDE:
                view.drawLine(w / 2, h - mOutsideToolOffset, w / 2, h, mPaintSelect);
                break;

            default:
                break;
        }
    }

    // The icon is shifted so that a chosen point of it lies on (x, y). For corners and edges that
    // point is 1/3 or 2/3 into the icon, so most of the icon sits outside the area.
    private void drawToolScale(Canvas canvas, Bitmap icon, float x, float y, ToolMode.TMType mode) {
        float f2x;
        float f2y;
        switch (mode) {
            case SEL_AREA_SCALE_TOPLEFT:
                // Offsets are always taken from the proportional scale icon, even when another
                // icon is drawn, so both icons are assumed to share its size.
                f2x = mIcoScaleProp.get().getWidth() * 0.66666667f;
                // Example: for a 30x30 icon the TOPLEFT offset is 20,20, so the icon spans -20..10
                // around the corner and stays mostly outside the area.
                f2y = mIcoScaleProp.get().getHeight() * 0.66666667f;
                break;
            case SEL_AREA_SCALE_TOP:
                f2x = mIcoScaleProp.get().getWidth() / 2;
                f2y = mIcoScaleProp.get().getHeight() * 0.66666667f;
                break;
            case SEL_AREA_SCALE_TOPRIGHT:
                f2x = mIcoScaleProp.get().getWidth() * 0.333333334f;
                f2y = mIcoScaleProp.get().getHeight() * 0.66666667f;
                break;
            case SEL_AREA_SCALE_LEFT:
                f2x = mIcoScaleProp.get().getWidth() * 0.666666667f;
                f2y = mIcoScaleProp.get().getHeight() / 2;
                break;
            case SEL_AREA_SCALE_RIGHT:
                f2x = mIcoScaleProp.get().getWidth() * 0.333333334f;
                f2y = mIcoScaleProp.get().getHeight() / 2;
                break;
            case SEL_AREA_SCALE_BOTTOMLEFT:
                f2x = mIcoScaleProp.get().getWidth() * 0.66666667f;
                f2y = mIcoScaleProp.get().getHeight() * 0.333333334f;
                break;
            case SEL_AREA_SCALE_BOTTOM:
                f2x = mIcoScaleProp.get().getWidth() / 2;
                f2y = mIcoScaleProp.get().getHeight() * 0.333333334f;
                break;
            case SEL_AREA_SCALE_BOTTOMRIGHT:
                f2x = mIcoScaleProp.get().getWidth() * 0.333333334f;
                f2y = mIcoScaleProp.get().getHeight() * 0.333333334f;
                break;
            default:
                f2x = mIcoScaleProp.get().getWidth() / 2;
                f2y = mIcoScaleProp.get().getHeight() / 2;
                break;
        }
        // A null paint draws the bitmap with default settings.
        canvas.drawBitmap(icon, x - f2x, y - f2y, null);
    }

}
