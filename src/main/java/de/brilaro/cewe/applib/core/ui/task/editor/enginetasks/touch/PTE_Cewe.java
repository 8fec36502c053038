/*
 * Turns touch events on a project editor view into tool actions on the areas of one group, and
 * into view pan and zoom. onTouch sends each event either to drag-and-drop handling or to the
 * default path. In the default path, touch-down picks the closest tool hit (scale handles, outside
 * rotate and move tools, area info, content swap) by comparing squared distances. Moves then drive
 * the active mToolMode, and up or cancel finishes the tool or turns the tap into a mark or
 * selection change. Two GDZoomTranslateRotate detectors handle the view matrix and the matrix of
 * content inside the selected area, and delayed runnables on mHandler turn long presses into swap
 * or scale modes. Many helpers share mTmpPointValues, mTmpRectF and mTmpMatrix1 as scratch space,
 * so the order of calls inside a gesture matters.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.touch.GDZoomTranslateRotate;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.OutsideToolLocation;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.UtilInnerMatrix;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.SubGroupCategory;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.lang.RefFloat;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidMatrix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_CUSTOM;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_INNER_MATRIX;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_MOVE;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_ROTATE;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_SCALE_BOTTOM;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_SCALE_BOTTOMLEFT;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_SCALE_BOTTOMRIGHT;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_SCALE_LEFT;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_SCALE_RIGHT;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_SCALE_TOP;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_SCALE_TOPLEFT;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_SCALE_TOPRIGHT;
import static de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode.SEL_AREA_SWAP_CONTENT;

/**
 * Holds the selected, marked and last-marked area plus the active tool mode across a gesture.
 * Results are reported only through the listener interfaces declared at the end of the class.
 * mListenerTouchEngine, mListenerTools, mListenerViewMatrix and mListenerOnMarkPlane are called
 * without null checks, so they must be set before touches arrive.
 */
public class PTE_Cewe
        extends AbsEngineTask
        implements IProjectTouchEngine<Area, GroupId>
{

    private static final  boolean        DEBUG                                 = false;
    private static final  boolean        DEBUG_LOG_ROTATION                    = false;
    /**
     * On ACTION_UP, buffered moves newer than this many milliseconds that also lie within
     * DISTANCE_IGNORE_LAST_MOVES_DIP of the lift-off point are skipped when choosing which move to
     * replay.
     */
    private static final  long           TIME_IGNORE_LAST_MOVES                = 150;
    /**
     * Compared as-is against the view-space distance computed by getDistance(float, float, float,
     * float); it is not passed through a dip conversion before that comparison.
     */
    private static final  long           DISTANCE_IGNORE_LAST_MOVES_DIP        = 10;
    public static final   boolean        ENABLE_SCALE_TOOLS_ON_THE_OUTSIDE     = true;
    /**
     * snapEveryAngle pulls rotations to multiples of this angle when they come within
     * ROTATION_TOLERANCE_TO_SNAP_DEGREE of one, for example 92 becomes 90.
     */
    private static final  float          ROTATION_SNAPPING_DEGREE              = 90;
    private static final  float          ROTATION_TOLERANCE_TO_SNAP_DEGREE     = 3;
    /**
     * Converted once in the constructor to device pixels (mSnapDistance), then divided by the view
     * scale in snapToCustomLines so that the snap reach stays the same on screen at every zoom
     * level.
     */
    private static final  float          SNAPPING_DISTANCE_DIP                 = 6;
    /**
     * This value is squared before the dip conversion, so mMinDistToStartRot is dipToPix(30.25),
     * while onTouchMoveTool compares it against a plain screen-pixel distance to the scale
     * diagonal.
     */
    private static final  float          MIN_DIST_TO_START_ROTATION_DIP        = 5.5f;
    protected             ImagePreviewsCallbacks mImagePreviewsCallbacks;
    /**
     * Maps view coordinates into the unrotated local frame of the selected (or, during touch-down,
     * the marked) area: translate by minus left and top, then rotate back about the area's centre.
     * It is rebuilt before each use and read by convertViewToObjSel.
     */
    private final         IMatrix        mInvertedObjSelMatrix;
    /**
     * Scratch matrix shared by convertViewToObj, the solid-area avoidance code, getToolViewportLoc
     * and the inner-matrix listener, so its value is valid only until the next helper call.
     */
    private final         IMatrix        mTmpMatrix1;
    private final         IMatrix        mTmpMatrix2;
    /**
     * Optional vertical snap lines in raw units. mSnapOffsetX is added to each line before
     * comparing, and snapToCustomLines uses the lines only for view-tool touch points.
     */
    private               List<Float>    mCustomSnapLinesV;
    private               List<Float>    mCustomSnapLinesH;
    private               float          mSnapOffsetX;
    private               float          mSnapOffsetY;
    /**
     * Set of allowed tool types. A null or empty set means every tool is allowed, and a non-empty
     * set also suppresses marking on touch-down.
     */
    private               HashSet<ToolMode.TMType> mAllowedToolsFilter;
    protected             ListenerTouchEngine      mListenerTouchEngine;
    protected             ListenerOnMarkPlane      mListenerOnMarkPlane;
    private               ListenerTools            mListenerTools;
    private               ListenerSnapping         mListenerSnapping;
    /**
     * Counts border-snap events during one gesture. It is reset on each touch-down and on every
     * unsnap, and reported to ListenerSnapping on lift-off when it is above zero.
     */
    private               int                      mSnapBorderCounter;
    /**
     * Records whether touch-down landed on an area or to the left or right of the project.
     * onTouchUpOrCancel fires a side click only when the lift-off lands on the same side.
     */
    private               TouchLoc       mTouchDownLoc          = TouchLoc.NONE;
    private               boolean        mIsViewFullscreen      = false;
    private               TouchMode      mTouchMode             = TouchMode.DEFAULT;
    /**
     * The tool that currently owns the gesture. mNextToolMode collects the best candidate during
     * touch-down hit tests, and the candidate becomes active only through setToolMode or the
     * delayed checks.
     */
    protected             ToolMode       mToolMode              = ToolMode.NONE;
    protected             ToolMode       mNextToolMode;
    /**
     * Selection filter for drag-and-drop marking and swap previews. It is set by setTouchModeDnD
     * and replaced with a same-type area filter when touch-down lands inside the selected area's
     * content.
     */
    private               ISelectionFilter mFilterDnD;
    private               Area           mObjSelected;
    private               Area           mObjMarked;
    /**
     * The previous value of mObjMarked, updated whenever a mark is replaced or cleared so that
     * getObjMarkedLastId can report which area was last marked.
     */
    private               Area           mObjMarkedLast;
    // the object that was selected when a drag and drop starts, enables rx-automatic interaction for empty placeholder
    private               Area           mObjSelectedOnDnDStart;
    private               RectF          mRectToAvoidPlacingTools;
    /**
     * Ring buffer of recent move positions used to replay a settled position on lift-off.
     * mLastMovesIdxEnd is the next write slot and mLastMovesLooping turns true once the buffer has
     * wrapped past 1000 entries.
     */
    private               LastMove[]     mLastMoves             = new LastMove[1000];
    private               int            mLastMovesIdxEnd;
    private               boolean        mLastMovesLooping;
    /**
     * Image size of the selected area, loaded lazily by getObjSelImgSize. It is reset to null by
     * every path that changes the selection, so a stale size cannot be reused for another area.
     */
    private               Dimension      mObjSelectedImageSize;
    /**
     * Side of the selected area where the move tool sits. relocateToolsIfNeeded picks it and
     * containsToolOutside hit-tests it.
     */
    private               OutsideToolLocation           mToolLocMove        = OutsideToolLocation.RIGHT;
    private               OutsideToolLocation           mToolLocRotate      = OutsideToolLocation.BOTTOM;
    protected             float                         mTouchDownXView;
    protected             float                         mTouchDownYView;
    /**
     * Pivot handle point in object coordinates, written by containsToolScale when a scale handle
     * wins. onTouchMoveToolScale measures finger movement from this point.
     */
    private               float                         mTouchDownXObj;
    private               float                         mTouchDownYObj;
    private               MotionEvent                   mTouchDownMotionEvent;
    /**
     * Centre of the selected area and the touch-down point. Together they define the diagonal that
     * a corner drag follows, and leaving it far enough switches scaling to rotation.
     */
    private               Vec2f                         mTouchDownDiagP1;
    private               Vec2f                         mTouchDownDiagP2;
    private               float                         mTouchDownPivotX;
    private               float                         mTouchDownPivotY;
    /**
     * Rotation of the selected area when rotation editing began. Each move adds the angle swept
     * since touch-down to this baseline instead of accumulating small increments.
     */
    private               float                         mLastRotation;
    private               float          mTouchDownSnappingX;
    private               float          mTouchDownSnappingY;
    /**
     * Becomes true once the finger has moved past the touch slop (or a long press started a swap).
     * Many branches treat a gesture as a tap until then.
     */
    private               boolean        mIsInToolEditMode;
    /**
     * Left, top, width, height and inner-matrix values captured when a move or scale edit starts.
     * New positions and sizes are computed from this snapshot rather than from the live area.
     */
    private               float          mLastObjSelLeft;
    private               float          mLastObjSelTop;
    private               float          mLastObjSelWidth;
    private               float          mLastObjSelHeight;
    private final         float[]        mLastObjSelInnerMatrixValues         = new float[9];
    private               boolean        mEnabledSnappingBorders              = true;
    /**
     * Default filter for touch-down and tap picking, limited to image, html, html-with-address and
     * SVG areas.
     */
    private               SelectionFilterArea mFilterDefaultPick           = new SelectionFilterArea(AreaType.Image,
            AreaType.Html, AreaType.HtmlWithAddress, AreaType.SVG);
    private               boolean        mOutsideToolRotateEnabled            = true;
    protected final       AreaHelper     mAreaHelper;
    private               float          mLastXView;
    private               float          mLastYView;
    private               float          mPaddingTop, mPaddingBottom, mPaddingRight, mPaddingLeft;
    private               UtilInnerMatrix mUtilInnerMatrix                    = new UtilInnerMatrix();
    /**
     * Extra hit margin around each tool handle in sub-pixels. It is divided by the view scale
     * before use, so it stays constant on screen.
     */
    final                 float          mToolRadiusHitPadding;
    /**
     * Delay in milliseconds before checkScale re-tests the handles. A scale handle becomes active
     * only if no other tool took over during that time.
     */
    private               long           mScaleTimeThreshold                  = 100;
    /**
     * Touch slop in pixels. A scale drag must move farther than this from mScaleStartPoint before
     * any size change is applied.
     */
    private               float          mScaleMoveThreshold;
    final                 float          mToolRadius;
    /**
     * Pending long-press and delayed-scale runnables. Each is removed from mHandler before
     * rescheduling and on lift-off so that a stale check cannot fire.
     */
    private               Runnable       mRunCheckSwap;
    private               Runnable       mRunCheckScale;
    private               Vec2f          mScaleStartPoint                     = new Vec2f(0, 0);
    private               Area           mAreaSwapSource;
    private               ListenerOnEditingMode        mOnEditingMode;
    /**
     * Only areas whose subgroup carries the EDITABLE category pass filterAreas, so areas outside
     * editable subgroups can never be picked, marked or swapped by touch.
     */
    private               Predicate<SubGroupId>                   mSubGroupFilter                 =
            (Predicate<SubGroupId>) subGroup -> (subGroup.getCategories().contains(SubGroupCategory.EDITABLE));
    private ListenerOnChangedLocTool mListenerOnChangedLocTool;
    /**
     * The view detector pans and zooms the whole page, and the inner detector pans and zooms the
     * content inside the selected area.
     */
    protected             GDZoomTranslateRotate mGDviewMatrix;
    private               GDZoomTranslateRotate mGDinnerMatrix;
    private               ListenerViewMatrix    mListenerViewMatrix;
    /**
     * When true, onTouch reports every event as consumed, whether or not the engine changed
     * anything.
     */
    private               boolean               mOnTouchReturnsTrue                 = true;
    private               ListenerOnFullscreenChanged mListenerOnFullscreenChanged;
    private ListenerOnToolModeChanged mListenerOnToolModeChanged;
    /**
     * Not final because several methods reassign it to the array returned by convertViewToObjSel
     * or convertViewToObj. Both return this same array, so the values are overwritten by the next
     * conversion.
     */
    private               float[]        mTmpPointValues                      = new float[2];
    private final         float[]        mTmpRectValues1                      = new float[8];
    private final         float[]        mTmpRectValues2                      = new float[8];
    private final         RectF          mTmpRectF                            = new RectF();
    private final         RectF          mTmpRectF2                           = new RectF();
    /**
     * Square of the system touch slop in pixels, compared against scale-weighted squared distances
     * in checkIfEditMode.
     */
    private               int            mTouchSlopSquare;
    private final         int            mSnapDistance;
    private final         long           mTimeLongPress;
    private final         int            mOutsideToolOffset;
    private final         SnapController mSnapController;
    /**
     * Nesting counter for setIgnoreAllEvents. Events are dropped while it is above zero.
     */
    private               AtomicInteger mIgnoreAllEvents                     = new AtomicInteger(0);
    private final         int            mMinDistToStartRot;
    /**
     * Collects hit regions of area info badges. onTouchDown and onTouchDownToolSelected query it
     * before the content tools.
     */
    private final         AreaInfosTouch mAreaInfos;

    public PTE_Cewe(Context context, IGraphics graphics, int outsideToolOffsetPix, float toolRadiusPix,
                    AreaHelper areaHelper, SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks)
    {
        // The base class supplies mGraphics, which must exist before the scratch matrices below
        // are created from it.
        super(graphics);
        mImagePreviewsCallbacks = imagePreviewsCallbacks;
        mInvertedObjSelMatrix = mGraphics.createMatrix();
        mTmpMatrix1 = mGraphics.createMatrix();
        mTmpMatrix2 = mGraphics.createMatrix();

        mAreaHelper = areaHelper;
        // All four view paddings start at 8 dip. setPadding can replace them, and they affect the
        // fill scale and centring of the view reset.
        mPaddingTop = mPaddingBottom = mPaddingRight = mPaddingLeft = UIProperties.dipToSubPix(8);
        mOutsideToolOffset = outsideToolOffsetPix;
        mToolRadiusHitPadding = UIProperties.dipToSubPix(10);
        mToolRadius = toolRadiusPix;
        // Squaring happens in dip before conversion: 5.5 * 5.5 = 30.25 dip is converted to pixels
        // and stored as the rotation threshold.
        mMinDistToStartRot = UIProperties.dipToPix(MIN_DIST_TO_START_ROTATION_DIP * MIN_DIST_TO_START_ROTATION_DIP);
        mSnapDistance = UIProperties.dipToPix(SNAPPING_DISTANCE_DIP);
        final ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlopSquare = vc.getScaledTouchSlop();
        // The slop is stored squared so that checkIfEditMode can compare squared distances without
        // a square root.
        mTouchSlopSquare = mTouchSlopSquare * mTouchSlopSquare;
        mScaleMoveThreshold = vc.getScaledTouchSlop();
        // The long-press timeout is read once. checkSwapContent waits this long before starting a
        // content swap.
        mTimeLongPress = ViewConfiguration.getLongPressTimeout();

        mSnapController = snapController;
        // AreaInfosTouch receives this engine, so it can reach the engine's package-private
        // helpers such as convertViewToObj and getDistance.
        mAreaInfos = new AreaInfosTouch(this);
        initGestureDetector(context);
    }

    /**
     * Controls the outside rotate tool. When it is disabled, no rotate handle is hit-tested or
     * relocated, and a corner scale drag that leaves the diagonal switches to rotation.
     */
    public void setOutsideToolRotateEnabled(boolean outsideToolRotateEnabled)
    {
        mOutsideToolRotateEnabled = outsideToolRotateEnabled;
    }

    /**
     * Only the mode's type is stored, so every ToolMode sharing a TMType, such as ANY_AREA_INFO
     * with different ids, becomes allowed at once. Adding the first mode also turns on the filter.
     */
    public final void addAllowedToolMode(ToolMode mode)
    {
        if (mAllowedToolsFilter == null)
        {
            mAllowedToolsFilter = new HashSet<>();
        }
        mAllowedToolsFilter.add(mode.type);
    }

    /**
     * Setting the filter to null allows every tool again and restores marking on touch-down.
     */
    public final void clearAllowedToolModeList()
    {
        mAllowedToolsFilter = null;
    }

    /**
     * Builds both gesture detectors. The view detector's listener switches into VIEW_VIEW mode and
     * clears any mark, and the inner detector's listener enters SEL_AREA_INNER_MATRIX and reports
     * each matrix to mListenerTools.
     */
    private void initGestureDetector(Context ctx)
    {
        this.mGDviewMatrix = new GDZoomTranslateRotate(ctx);
        this.mGDviewMatrix.setOnGestureListener(new GDZoomTranslateRotate.GDListener()
        {
            @Override
            public void onInteractionStart(boolean multiTouch)
            {
                mListenerViewMatrix.onViewMatrixStart();
                // A single-finger drag during a content swap keeps its swap mode. Any other start,
                // including every multi-touch start, turns the gesture into a view pan.
                if (mToolMode != SEL_AREA_SWAP_CONTENT || multiTouch)
                {
                    setIsEditing(true);
                    if (mToolMode != ToolMode.VIEW_VIEW)
                    {
                        setToolMode(ToolMode.VIEW_VIEW);
                        // Clearing the mark at pan start keeps the following lift-off from
                        // treating the pan as a tap that selects the marked area.
                        if (mObjMarked != null)
                        {
                            mListenerTouchEngine.onRemMark(mObjMarked.getId());
                            mObjMarkedLast = mObjMarked;
                            mObjMarked = null;
                        }
                        if (mIsViewFullscreen)
                        {
                            setIsViewFullscreen(false);
                        }
                    }
                }

            }

            @Override
            public void onMatrixChanged(Matrix androidMatrix, boolean multiTouch)
            {
                // mTmpMatrixValuesA is the base class's scratch array. The Android matrix is
                // copied through it into the engine's own IMatrix.
                androidMatrix.getValues(mTmpMatrixValuesA);
                // The view matrix is created on first use, then reused and overwritten in place on
                // every change.
                if (mViewMatrix == null)
                {
                    mViewMatrix = mGraphics.createMatrix();
                }
                mViewMatrix.setValues(mTmpMatrixValuesA);
                setViewMatrix(mViewMatrix);

                mListenerViewMatrix.onViewMatrixChanged(mViewMatrix);
                onViewMatrixChangedByGD(mViewMatrix);
            }

            @Override
            public void onInteractionEnd(boolean multiTouch)
            {
                mListenerViewMatrix.onViewMatrixEnd();
                // Only a single-pointer gesture end resets the mode and editing state. A
                // multi-touch end leaves them until the remaining finger lifts.
                if (!multiTouch)
                {
                    if (mToolMode == ToolMode.VIEW_VIEW)
                    {
                        setToolMode(ToolMode.NONE);
                    }

                    // During a content swap the editing flag stays on, so the swap's long-press
                    // state survives the end of the pan.
                    if (mToolMode != SEL_AREA_SWAP_CONTENT)
                    {
                        setIsEditing(false);
                    }
                }
            }
        });
        // The page pans with one or two fingers and zooms with two, and rotating the view by
        // gesture is switched off.
        GDZoomTranslateRotate.GDOptions options = new GDZoomTranslateRotate.GDOptions();
        options.panMatrixWith1Pointer = true;
        options.panMatrixWith2Pointers = true;
        options.zoomMatrixWith2Pointers = true;
        options.rotateMatrixWith2Pointers = false;
        this.mGDviewMatrix.setGestureOptions(options);

        // inner matrix gestures
        this.mGDinnerMatrix = new GDZoomTranslateRotate(ctx);
        // The content inside an area may be zoomed up to 20 times.
        this.mGDinnerMatrix.setMaxScale(20);
        this.mGDinnerMatrix.setOnGestureListener(new GDZoomTranslateRotate.GDListener()
        {
            @Override
            public void onInteractionStart(boolean multiTouch)
            {
                // The inner detector is fed only when a selection exists and nothing is marked, so
                // mObjSelected is non-null here.
                mListenerTools.onInnerMatrixStart(mObjSelected.getId());
                setToolMode(SEL_AREA_INNER_MATRIX);
            }

            @Override
            public void onMatrixChanged(Matrix androidMatrix, boolean multiTouch)
            {
                ((AndroidMatrix) mTmpMatrix1).set(androidMatrix);
                // For image areas the matrix goes through fitMatrix with the area size and the
                // image size before it is reported. Other area types pass the raw gesture matrix
                // on.
                if (mObjSelected.hasAbstraction(AreaImage.class))
                {
                    mUtilInnerMatrix.fitMatrix(mTmpMatrix1, mObjSelected.getWidth(), mObjSelected.getHeight(), getObjSelImgSize());
                }
                mTmpMatrix1.getValues(mTmpMatrixValuesA);
                setIsEditing(true);
                mListenerTools.onInnerMatrixSet(mObjSelected.getId(), mTmpMatrixValuesA);

            }

            @Override
            public void onInteractionEnd(boolean multiTouch)
            {
                // Multi-touch since touch-down is passed on, so the listener can tell a pinch from
                // a one-finger drag.
                mListenerTools.onInnerMatrixEnd(mObjSelected.getId(), mGDinnerMatrix.isMultiTouchSinceTouchDown());
            }
        });
        GDZoomTranslateRotate.GDOptions newOptions = new GDZoomTranslateRotate.GDOptions();
        newOptions.panMatrixWith1Pointer = true;
        newOptions.panMatrixWith2Pointers = true;
        newOptions.zoomMatrixWith2Pointers = true;
        // Unlike the view detector, two-finger scale, pan and rotate all wait for the slop, so
        // small finger jitter does not move the content.
        newOptions.scaleCheckSlop2Pointer = true;
        newOptions.panCheckSlop2Pointer = true;
        newOptions.rotateCheckSlop2Pointer = true;
        this.mGDinnerMatrix.setGestureOptions(newOptions);
    }

    /**
     * Leaves only one-finger panning of the view. Two-finger pan and zoom stop until the options
     * are replaced.
     */
    public void disallowViewMatrixGestures()
    {
        GDZoomTranslateRotate.GDOptions newOptions = new GDZoomTranslateRotate.GDOptions();
        newOptions.panMatrixWith1Pointer = true;
        newOptions.panMatrixWith2Pointers = false;
        newOptions.zoomMatrixWith2Pointers = false;
        newOptions.rotateMatrixWith2Pointers = false;
        this.mGDviewMatrix.setGestureOptions(newOptions);
    }

    /**
     * Seeds the view detector with an externally chosen matrix so the next gesture continues from
     * it, then applies the matrix and notifies the view listener.
     */
    protected void dispatchViewMatrix(IMatrix m)
    {
        m.getValues(mTmpMatrixValuesA);
        Matrix M = new Matrix();
        M.setValues(mTmpMatrixValuesA);
        mGDviewMatrix.setCurrentMatrix(M);
        setViewMatrix(m);
        mListenerViewMatrix.onViewMatrixChanged(m);
    }

    @Override
    public void setListenerTouchEngine(ListenerTouchEngine listenerTouchEngine)
    {
        this.mListenerTouchEngine = listenerTouchEngine;
    }

    public void setOnTouchReturnsTrue(boolean b)
    {
        mOnTouchReturnsTrue = b;
    }

    /**
     * Returns false without touching any state while ignoring is active. Otherwise it returns true
     * whenever mOnTouchReturnsTrue is set, or when the handler reports that the mark, the
     * selection or the tool mode changed.
     */
    @Override
    public boolean onTouch(MotionEvent motionEvent)
    {
        if (mIgnoreAllEvents.get() > 0)
        {
            return false;
        }
        long ti = PerfCtr.startMeasure();
        try
        {
            //listener for scale and rotation zoom
            //drag and drop listener
            boolean hasInteracted;
            // The touch mode picks the handler: DRAG_AND_DROP goes to onTouchDnD, and everything
            // else goes to onTouchDefault.
            switch (mTouchMode)
            {
                case DRAG_AND_DROP:
                    hasInteracted = onTouchDnD(motionEvent);
                    break;
                case DEFAULT:
                default:
                    hasInteracted = onTouchDefault(motionEvent);
                    break;
            }

            return mOnTouchReturnsTrue || hasInteracted;
        } finally
        {
            PerfCtr.stopMeasure("PTE_Cewe::onTouch",ti);
        }
    }

    /**
     * returns true if all event are ignored even gestures etc.
     */
    public boolean isIgnoringAllEvent()
    {
        return mIgnoreAllEvents.get() > 0;
    }

    /**
     * Ignore all events with full gestures onTouch and if true
     */
    public void setIgnoreAllEvents(boolean ignore)
    {
        if (ignore)
        {
            mIgnoreAllEvents.incrementAndGet();
        } else
        {
            mIgnoreAllEvents.decrementAndGet();
        }
    }

    /**
     * True when a non-empty allowed-tools set exists, which is the same test isToolModeAllowed
     * uses.
     */
    private boolean hasToolModeFilter()
    {
        return mAllowedToolsFilter != null && !mAllowedToolsFilter.isEmpty();
    }

    /**
     * Runs one event in this order: record the position, start the tool on down or move it on
     * move, feed the view or inner detector, then on up or cancel replay a settled move and finish
     * the gesture. The detectors see the event before onTouchUpOrCancel, so their end callbacks
     * can change the tool mode first.
     */
    protected boolean onTouchDefault(MotionEvent motionEvent)
    {
        Area lastSelectedArea = mObjSelected;
        Area lastMarked = mObjMarked;

        //reset swap object
        mObjSelectedOnDnDStart = null;

        float xWin = motionEvent.getX();
        float yWin = motionEvent.getY();

        float[] temp = mTmpPointValues;
        temp[0] = xWin;
        temp[1] = yWin;

        // Converts the window point in place into view coordinates through the base class. All
        // later hit tests work in these coordinates.
        convertRotWindowToView(temp);

        float xView = temp[0];
        float yView = temp[1];

        final int action = motionEvent.getAction();

        // Kept for getLastXView and getLastYView, so listeners can read the position of the latest
        // event.
        mLastXView = xView;
        mLastYView = yView;

        switch (action)
        {
            // A new gesture restarts the move buffer. The MotionEvent is kept so that a declining
            // custom view tool can replay the down to the view detector.
            case MotionEvent.ACTION_DOWN:
                mTouchDownMotionEvent = motionEvent;
                mLastMovesLooping = false;
                mLastMovesIdxEnd = 0;
                onTouchDown(xView, yView);
                break;
            case MotionEvent.ACTION_MOVE:
                // When the write index reaches 1000 it wraps to 0 and looping is set, so the
                // oldest moves are overwritten from then on.
                if (mLastMovesIdxEnd >= mLastMoves.length)
                {
                    mLastMovesIdxEnd = 0;
                    mLastMovesLooping = true;
                }
                mLastMoves[mLastMovesIdxEnd++] = new LastMove(xView, yView, SystemClock.uptimeMillis());
                onTouchMove(xView, yView);
                break;
        }

        // With no tool, a view pan, or a swap without a selection, the view detector gets the
        // event.
        if (mToolMode == ToolMode.NONE || mToolMode == ToolMode.VIEW_VIEW ||
                (mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT && mObjSelected == null))
        {
            mGDviewMatrix.onTouchEvent(motionEvent);
        } else if (mToolMode == SEL_AREA_INNER_MATRIX
                || mToolMode.type == ToolMode.TMType.ANY_AREA_INFO
                || mToolMode == ToolMode.SEL_AREA_CUSTOM
                || (mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT && mObjSelected != null))
        {
            Area areaUnderFinger = null;
            // The area under the finger is searched only in single-touch mode and only when an
            // area filter is set from touch-down or drag-and-drop.
            if (!mGDinnerMatrix.isMultiTouchSinceTouchDown() && mFilterDnD instanceof SelectionFilterArea)
            {
                List<Area> areasUnderFinger = pickAreas(getGroup(), xView, yView, (SelectionFilterArea) mFilterDnD);
                areaUnderFinger = getAreaOnTop(areasUnderFinger);
                // prefer the selected area if it is under the finger
                for (Area area : areasUnderFinger)
                {
                    if (area == this.mObjSelected)
                    {
                        areaUnderFinger = mObjSelected;
                        break;
                    }
                }
            }

            Area markedBefore = mObjMarked;
            // Swap-preview marks change only while editing and only when the area under the finger
            // differs from the current mark.
            if (areaUnderFinger != markedBefore && this.mIsInToolEditMode)
            {
                // Marking goes ahead only when no product rule forbids it, the area under the
                // finger is not fixed-content-swappable, and innerMatrixSwapAllowed is true. In
                // this class that hook returns false, so unless a subclass overrides it this
                // branch clears the mark.
                if (!(isSwappingForbiddenForProductSpecificReasons(mObjSelected,
                        areaUnderFinger != null ? areaUnderFinger : markedBefore) || (areaUnderFinger != null && areaUnderFinger.getMarkerHelper().isFixedContentSwappable()) || !innerMatrixSwapAllowed()))
                {
                    // Moving back onto the selection removes the preview mark and ends the
                    // preview, unless the previous mark has fixed or variable-background content.
                    if (areaUnderFinger == this.mObjSelected)
                    {
                        if (markedBefore != null && !(markedBefore.getMarkerHelper().isFixedContentSwappable() || markedBefore.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND)))
                        {
                            mark(null);
                            mListenerTools.onSwapInnerMatrixPreviewEnd(mObjSelected.getId(), markedBefore.getId());
                        }
                    } else
                    {
                        // Moving onto another area marks it. The preview starts when both areas
                        // allow content swapping, or ends when the finger left every candidate.
                        mark(areaUnderFinger);
                        if (mObjMarked == null && !(markedBefore.getMarkerHelper().isFixedContentSwappable()) && !mObjSelected.getMarkerHelper().isFixedContentSwappable()
                                && !mObjSelected.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND))
                        {
                            mListenerTools.onSwapInnerMatrixPreviewEnd(mObjSelected.getId(), markedBefore.getId());
                        } else
                        {
                            if (!(mObjSelected.getMarkerHelper().isFixedContentSwappable() || mObjMarked.getMarkerHelper().isFixedContentSwappable())
                                    && !mObjMarked.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND))
                            {
                                mListenerTools.onSwapInnerMatrixPreviewStart(mObjSelected.getId(), mObjMarked.getId());
                            }
                        }
                    }
                } else
                {
                    mark(null);
                }
            }

            // With nothing marked, the event is moved into the selected area's local frame for the
            // inner detector. The location is then restored because the same MotionEvent object
            // goes back to the caller.
            if (mObjMarked == null && mObjSelected != null)
            {
                mInvertedObjSelMatrix.setTranslate(-mObjSelected.getLeft(), -mObjSelected.getTop());
                mInvertedObjSelMatrix.postRotate(-mObjSelected.getRotation(), mObjSelected.getWidth() / 2f, mObjSelected.getHeight() / 2f);
                temp = convertViewToObjSel(xView, yView);
                motionEvent.setLocation(temp[0], temp[1]);
                mGDinnerMatrix.onTouchEvent(motionEvent);
                motionEvent.setLocation(xWin, yWin);
            } else if (mToolMode == SEL_AREA_SWAP_CONTENT)
            {
                mGDviewMatrix.onTouchEvent(motionEvent);
            }
        }

        // On lift-off, the newest buffered move is replayed if it is either older than
        // TIME_IGNORE_LAST_MOVES or farther than DISTANCE_IGNORE_LAST_MOVES_DIP from the lift
        // point, so a last-moment wobble near the lift point is not what the tool ends on.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            long now = SystemClock.uptimeMillis();

            LastMove lm = null;
            if (mLastMovesIdxEnd > 0 || mLastMovesLooping)
            {
                for (int i = mLastMovesIdxEnd - 1; i >= 0; i--)
                {
                    // Example: lift at time 1000 at (100,100) with stored moves (101,100) at 950
                    // and (120,100) at 900. The first is recent and 1 unit away, so it is skipped,
                    // and (120,100) is replayed.
                    if (now - mLastMoves[i].time > TIME_IGNORE_LAST_MOVES || getDistance(
                            xView, yView, mLastMoves[i].x, mLastMoves[i].y) > DISTANCE_IGNORE_LAST_MOVES_DIP)
                    {
                        lm = mLastMoves[i];
                        break;
                    }
                }
                // After wrapping, the search continues from the end of the array down to the write
                // index, which covers the older half of the ring.
                if (lm == null && mLastMovesLooping)
                {
                    for (int i = mLastMoves.length - 1; i >= mLastMovesIdxEnd; i--)
                    {
                        if (now - mLastMoves[i].time > TIME_IGNORE_LAST_MOVES || getDistance(
                                xView, yView, mLastMoves[i].x, mLastMoves[i].y) > DISTANCE_IGNORE_LAST_MOVES_DIP)
                        {
                            lm = mLastMoves[i];
                            break;
                        }
                    }
                }

                if (lm != null)
                {
                    onTouchMove(lm.x, lm.y);
                }
            }

            onTouchUpOrCancel(xView, yView);
        }

        // Reports no interaction only when no tool is active and both the mark and the selection
        // are the same objects as before the event.
        return !(mToolMode == ToolMode.NONE && mObjMarked == lastMarked && mObjSelected == lastSelectedArea);
    }

    /**
     * Removes the old mark, then adds the new one, notifying mListenerTouchEngine for each, and
     * remembers the old mark in mObjMarkedLast. Passing the current mark does nothing, and passing
     * null only removes.
     */
    public void mark(Area markedArea)
    {
        if (markedArea == mObjMarked)
        {
            return;
        }

        if (mObjMarked != null)
        {
            mListenerTouchEngine.onRemMark(mObjMarked.getId());
        }

        if (markedArea != null)
        {
            mListenerTouchEngine.onMark(markedArea.getId());
        }
        mObjMarkedLast = mObjMarked;
        mObjMarked = markedArea;
    }

    /**
     * Uses mInvertedObjSelMatrix exactly as the caller last built it and returns the shared
     * mTmpPointValues, so the result must be read before the next conversion.
     */
    private float[] convertViewToObjSel(float xView, float yView)
    {
        float[] temp = mTmpPointValues;
        temp[0] = xView;
        temp[1] = yView;
        mInvertedObjSelMatrix.mapPoints(temp);
        return temp;
    }

    /**
     * Builds the inverse placement of any area in mTmpMatrix1. For example, an area at left 100,
     * top 50, width 200, height 100, rotation 0 maps view (150,80) to local (50,30).
     */
    final float[] convertViewToObj(Area obj, float xView, float yView)
    {
        mTmpMatrix1.setTranslate(-obj.getLeft(), -obj.getTop());
        mTmpMatrix1.postRotate(-obj.getRotation(), obj.getWidth() / 2f, obj.getHeight() / 2f);

        float[] temp = mTmpPointValues;
        temp[0] = xView;
        temp[1] = yView;
        mTmpMatrix1.mapPoints(temp);

        return temp;
    }

    /**
     * Drag-and-drop handler: every event dispatches a null selection, then marks the plane or the
     * top area under the finger according to mFilterDnD, and up clears the marks. It always
     * returns true so that the drag stays in this mode.
     */
    protected boolean onTouchDnD(MotionEvent motionEvent)
    {
        float xWin = motionEvent.getX();
        float yWin = motionEvent.getY();

        float[] temp = mTmpPointValues;
        temp[0] = xWin;
        temp[1] = yWin;

        convertRotWindowToView(temp);

        float xView = temp[0];
        float yView = temp[1];

        int action = motionEvent.getAction();

        mLastXView = xView;
        mLastYView = yView;

        //only dispatch null selection
        dispatchSelect(null);

        // Down and move behave the same: a plane filter marks or clears the plane under the
        // finger, and an area filter marks the top matching area.
        switch (action)
        {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                if (mFilterDnD instanceof SelectionFilterPlane)
                {
                    SelectionFilterPlane sfp = (SelectionFilterPlane) mFilterDnD;
                    Plane p = pickPlane(xView, yView, sfp);

                    if (p == null)
                    {
                        mListenerOnMarkPlane.onClearPlaneMark();
                    } else
                    {
                        mListenerOnMarkPlane.onMarkPlane(p);
                    }

                } else if (mFilterDnD instanceof SelectionFilterArea)
                {
                    SelectionFilterArea sfa = (SelectionFilterArea) mFilterDnD;
                    Area marked = pickAreaOnTop(xView, yView, sfa);

                    // The first area found under the finger becomes the reference for
                    // product-specific swap checks for the rest of the drag.
                    if (mObjSelectedOnDnDStart == null)
                    {
                        mObjSelectedOnDnDStart = marked;
                    }

                    // Fixed-content-swappable areas, and areas a product rule forbids pairing with
                    // the drag start, keep the previous mark.
                    if (marked != null && marked.getMarkerHelper() != null && (marked.getMarkerHelper()
                            .isFixedContentSwappable() || isSwappingForbiddenForProductSpecificReasons(marked, mObjSelectedOnDnDStart)))
                    {
                        return true;//we don't want to mark any not swappable area, but return true, so that the drag and drop mode will not be terminated
                    }
                    if (marked == mObjMarked)
                    {
                        return true;
                    }

                    mark(marked);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Cancel is not handled here. Only ACTION_UP clears the area and plane marks.
                onDndActionUp();
                break;
        }
        return true;
    }

    /**
     * Clears the area mark with notification and the plane mark. The touch mode stays
     * DRAG_AND_DROP; only setTouchModeNormal switches it back.
     */
    private void onDndActionUp()
    {
        if (mObjMarked != null)
        {
            mListenerTouchEngine.onRemMark(mObjMarked.getId());
            mObjMarkedLast = mObjMarked;
        }
        mListenerOnMarkPlane.onClearPlaneMark();
        mObjMarked = null;
        mObjSelectedOnDnDStart = null;
    }

    /**
     * Keeps invalidating while the view detector still runs an animation such as an animated
     * reset.
     */
    @Override
    public boolean needMoreInvalidate()
    {
        return !mGDviewMatrix.hasAnimationEnded();
    }

    /**
     * Drops selection and mark without notifying any listener, unlike dispatchSelect and mark, and
     * resets the cached image size.
     */
    @Override
    public void clearSelection()
    {
        if (mObjSelected != null)
        {
            mObjSelected = null;
            mObjSelectedImageSize = null;
        }
        if (mObjMarked != null)
        {
            mObjMarkedLast = mObjMarked;
            mObjMarked = null;
        }
    }

    /**
     * Resolves the area by id from the project data and selects it silently, with no listener
     * calls. The cached image size is dropped so it is reloaded for the new area.
     */
    @Override
    public void select(String s)
    {
        mObjSelected = getData().getArea(s);
        mObjSelectedImageSize = null;

    }

    /**
     * Notifies the old area's deselection before the new one's selection, and does nothing when
     * the area is already selected. Passing null only deselects.
     */
    public void dispatchSelect(Area newSelected)
    {
        if (mObjSelected == newSelected)
        {
            return;
        }

        if (mObjSelected != null)
        {
            mListenerTouchEngine.onRemSelect(mObjSelected.getId());
        }

        mObjSelected = newSelected;
        mObjSelectedImageSize = null;

        if (newSelected != null)
        {
            mListenerTouchEngine.onSelect(newSelected.getId());
        }
    }

    private boolean isToolModeAllowed(ToolMode toolMode)
    {
        return isToolModeAllowed(toolMode.type);
    }

    /**
     * With a non-empty filter only listed types pass. Without one every type passes.
     */
    protected boolean isToolModeAllowed(ToolMode.TMType mode)
    {
        if (mAllowedToolsFilter != null && !mAllowedToolsFilter.isEmpty())
        {
            return mAllowedToolsFilter.contains(mode);
        }
        return true;
    }

    /**
     * Probes whether a down at this point would hit a view tool or a tool of the selected area,
     * subtracting offsetYOfView from the window y first. It runs the same hit tests as touch-down,
     * so it also sets touch-down fields, may fire onRotateStart or onMoveStart, and may schedule
     * the delayed scale or swap checks.
     */
    public boolean isTouchOnSelected(MotionEvent motionEvent, int offsetYOfView)
    {
        boolean nextToolModeSelectedObj = false;
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                float xWin = motionEvent.getX();
                float yWin = motionEvent.getY() - offsetYOfView;

                float[] temp = mTmpPointValues;
                temp[0] = xWin;
                temp[1] = yWin;

                convertRotWindowToView(temp);

                float xView = temp[0];
                float yView = temp[1];

                // The candidate and the snap counter are reset first so that leftovers from an
                // earlier gesture cannot decide this probe.
                mNextToolMode = ToolMode.NONE;
                mSnapBorderCounter = 0;
                Vec2f customSnappedTouchPoint = snapToCustomLines(xView, yView);
                float minDistanceSquared = Float.MAX_VALUE;
                minDistanceSquared = onTouchDownViewTool(customSnappedTouchPoint.x, customSnappedTouchPoint.y, minDistanceSquared);

                if (mNextToolMode == ToolMode.NONE)
                {
                    if (mObjSelected != null)
                    {
                        mInvertedObjSelMatrix.setTranslate(-mObjSelected.getLeft(), -mObjSelected.getTop());
                        mInvertedObjSelMatrix.postRotate(-mObjSelected.getRotation(), mObjSelected.getWidth() / 2f, mObjSelected.getHeight() / 2f);

                        temp = convertViewToObjSel(xView, yView);
                        minDistanceSquared = onTouchDownToolSelected(xView, yView, temp[0], temp[1]);
                    }
                }

                boolean callAfterThis = false;
                // With a selection, any tool counts as a hit. Without one, every candidate but a
                // content swap counts.
                if (mNextToolMode != ToolMode.NONE)
                {
                    if ((mObjSelected != null))
                    {
                        nextToolModeSelectedObj = true;
                    } else if (mNextToolMode != ToolMode.SEL_AREA_SWAP_CONTENT)
                    {
                        callAfterThis = true;
                    }
                }

                // The candidate is cleared again so that the probe does not leak into the next
                // real touch-down.
                mNextToolMode = ToolMode.NONE;

                return callAfterThis || nextToolModeSelectedObj;

        }

        return false;
    }

    /**
     * Sets the candidate to an area info tool when a badge in the current project group lies under
     * the point.
     */
    private void onTouchDownAreaInfos(float x, float y)
    {
        Optional<String> idOpt = mAreaInfos.getHit(x, y, mPrjGroupId);
        if (idOpt.isPresent())
        {
            mNextToolMode = ToolMode.ANY_AREA_INFO(idOpt.get());
        }
    }

    /**
     * Chooses the tool for a new gesture: the view tool at the snapped point first, then area info
     * badges, then the selected area's handles and content. The top area under the finger is then
     * marked unless a tool already won or a tool filter is active.
     */
    protected void onTouchDown(float xView, float yView)
    {
        // Setting NONE here also ends the editing flag and any long-press swap left from the
        // previous gesture.
        setToolMode(ToolMode.NONE);
        mTouchDownXView = xView;
        mTouchDownYView = yView;

        mNextToolMode = ToolMode.NONE;
        mSnapBorderCounter = 0;
        float minDistanceSquared = Float.MAX_VALUE;

        // View tools are hit-tested at the point pulled onto the nearest custom snap line, while
        // area tools use the raw point.
        Vec2f customSnappedTouchPoint = snapToCustomLines(xView, yView);
        minDistanceSquared = onTouchDownViewTool(customSnappedTouchPoint.x, customSnappedTouchPoint.y, minDistanceSquared);

        if (mNextToolMode == ToolMode.NONE)
        {
            onTouchDownAreaInfos(xView, yView);
        }

        if (mNextToolMode == ToolMode.NONE)
        {
            if (mObjSelected != null)
            {
                mInvertedObjSelMatrix.setTranslate(-mObjSelected.getLeft(), -mObjSelected.getTop());
                mInvertedObjSelMatrix.postRotate(-mObjSelected.getRotation(), mObjSelected.getWidth() / 2f, mObjSelected.getHeight() / 2f);

                float[] temp = convertViewToObjSel(xView, yView);
                minDistanceSquared = onTouchDownToolSelected(xView, yView, temp[0], temp[1]);
            }
        }

        //now lets check for other touchables
        Area objAtTouch = pickAreaOnTop(xView, yView, mFilterDefaultPick);

        // Swap or inner-matrix candidates count as decided only when the top area is the selection
        // itself. Touching content through another area falls back to marking that area.
        boolean markerHelperTest = mNextToolMode == ToolMode.SEL_AREA_SWAP_CONTENT;
        markerHelperTest = markerHelperTest || mNextToolMode == SEL_AREA_INNER_MATRIX;

        if ((markerHelperTest && objAtTouch != mObjSelected) || mNextToolMode == ToolMode.NONE)
        {
            // When a tool filter is active nothing is marked on touch-down, so taps cannot change
            // the selection.
            if (!hasToolModeFilter())
            {
                if (objAtTouch != null)
                {
                    if (mObjMarked != null)
                    {
                        mListenerTouchEngine.onRemMark(mObjMarked.getId());
                        mObjMarkedLast = mObjMarked;
                    }
                    mListenerTouchEngine.onMark(objAtTouch.getId());
                    mObjMarked = objAtTouch;

                    // A touch on an area records PRJ, so lifting beside the project afterwards
                    // cannot count as a side click.
                    mTouchDownLoc = TouchLoc.PRJ;
                } else
                {
                    if (mObjMarked != null)
                    {
                        mListenerTouchEngine.onRemMark(mObjMarked.getId());
                        mObjMarkedLast = mObjMarked;
                    }
                    mObjMarked = null;
                    // An empty spot records whether it lies left or right of the project for the
                    // side-click check on lift-off.
                    mTouchDownLoc = getDownLoc(xView, yView);
                }

                // Touching a different area than the selection checks whether a long press there
                // should start swapping its content.
                if (mObjMarked != null && mObjMarked != mObjSelected)
                {
                    mInvertedObjSelMatrix.setTranslate(-mObjMarked.getLeft(), -mObjMarked.getTop());
                    mInvertedObjSelMatrix.postRotate(-mObjMarked.getRotation(), mObjMarked.getWidth() / 2f, mObjMarked.getHeight() / 2f);
                    float[] temp = convertViewToObjSel(xView, yView);

                    onTouchDownToolMarked(temp[0], temp[1]);
                }
            }
        } else
        {
            // The winning tool becomes active at once, except that a scale hit has already been
            // turned into UNDECIDED for the delayed check.
            setToolMode(mNextToolMode);
        }
    }

    /**
     * Checks whether the custom view tool is hit.
     *
     * @return minDistanceSquared
     */
    private float onTouchDownViewTool(float xView, float yView, float minDistanceSquared)
    {
        // The distance is measured to the centre of mTmpRectF as it stands after
        // containsToolViewCustom. onTouchDownViewToolCustom runs on every hit, even when the hit
        // is not the closest.
        if (containsToolViewCustom(xView, yView) && isToolModeAllowed(ToolMode.VIEW_CUSTOM))
        {
            float newDistanceSqrd = getDistance(mTmpRectF, xView, yView);
            if (newDistanceSqrd < minDistanceSquared)
            {
                mNextToolMode = ToolMode.VIEW_CUSTOM;
                minDistanceSquared = newDistanceSqrd;
            }
            onTouchDownViewToolCustom(xView, yView);
        }
        return minDistanceSquared;
    }

    /**
     * Starts content swapping if the marked area has content and is touched inside.
     *
     * @param xObj
     * @param yObj
     */
    private void onTouchDownToolMarked(float xObj, float yObj)
    {
        float areaWidth = mObjMarked.getWidth();
        float areaHeight = mObjMarked.getHeight();

        if (mNextToolMode == ToolMode.NONE)
        {
            switch (mObjMarked.getType())
            {
                case Image:
                    if (mObjMarked.getAbstraction(AreaImage.class).isEmpty() && mAreaHelper.getFirstEntangledArea(mObjMarked) == null)
                    {
                        return;
                    }
                    break;
                case Html:
                    if (mObjMarked.getAbstraction(AreaHtml.class).isEmpty() && mAreaHelper.getFirstEntangledArea(mObjMarked) == null)
                    {
                        return;
                    }
                    break;
                case HtmlWithAddress:
                    if (mObjMarked.getAbstraction(AreaHtmlWithAddress.class).isEmpty())
                    {
                        return;
                    }
                    break;
                case SVG:
                case SVGCalendarium:
                    if (mObjMarked.getAbstraction(AreaSVG.class).isEmpty())
                    {
                        return;
                    }
                    break;
                case ProductionBackground:
                    throw new UnsupportedOperationException();
            }


            // A touch inside the marked area's bounds enters swap mode at once and starts the
            // long-press timer that turns it into an editing swap.
            if (containsToolInner(areaWidth, areaHeight, xObj, yObj))
            {
                setToolMode(SEL_AREA_SWAP_CONTENT);
                checkSwapContent();
            }
        }
    }

    /**
     * Returns false in this class, so no custom view tool exists unless a subclass provides one.
     */
    protected boolean containsToolViewCustom(float xView, float yView)
    {
        return false;
    }

    /**
     * Hit-tests every tool of the selected area and leaves the closest in mNextToolMode, returning
     * its squared distance. The handle rect is built in object units: (mToolRadius + padding) /
     * view scale. For example radius 24 and padding 16 at scale 2 give a 40-unit square centred on
     * the origin.
     */
    private float onTouchDownToolSelected(float xView, float yView, float xObj, float yObj)
    {
        // The distance to the Object and other Objects

        float minDistSqrd = Float.MAX_VALUE;

        // Each touch-down starts as a tap. Editing begins only after the slop is passed or a long
        // press fires.
        mIsInToolEditMode = false;

        float toolRadiusInObjectCoordinates = mToolRadius / mViewMatrixS;

        float toolRadiusHitPadding = mToolRadiusHitPadding / mViewMatrixS;// add extra on the outside for touches

        float areaWidth = mObjSelected.getWidth();
        float areaWidthHalf = mObjSelected.getWidth() / 2f;
        float areaHeight = mObjSelected.getHeight();
        float areaHeightHalf = mObjSelected.getHeight() / 2f;
        mTmpRectF.set(-toolRadiusInObjectCoordinates - toolRadiusHitPadding,
                -toolRadiusInObjectCoordinates - toolRadiusHitPadding, toolRadiusInObjectCoordinates + toolRadiusHitPadding, toolRadiusInObjectCoordinates + toolRadiusHitPadding);

        // Fixed-size and loading areas get no scale handles. Side handles also require a free
        // aspect ratio, and corner handles keep the ratio anyway.
        if (!mObjSelected.getMarkerHelper().isFixedWidthHeight() && !mObjSelected.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING))
        {
            if (!mObjSelected.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO))
            {
                if (isToolModeAllowed(SEL_AREA_SCALE_TOP))
                {
                    minDistSqrd = containsToolScale(areaWidthHalf, 0, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_TOP);
                }
                if (isToolModeAllowed(SEL_AREA_SCALE_LEFT))
                {
                    minDistSqrd = containsToolScale(0, areaHeightHalf, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_LEFT);
                }
                if (isToolModeAllowed(SEL_AREA_SCALE_RIGHT))
                {
                    minDistSqrd = containsToolScale(areaWidth, areaHeightHalf, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_RIGHT);
                }
                if (isToolModeAllowed(SEL_AREA_SCALE_BOTTOM))
                {
                    minDistSqrd = containsToolScale(areaWidthHalf, areaHeight, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_BOTTOM);
                }
            }
            if (isToolModeAllowed(SEL_AREA_SCALE_TOPLEFT))
            {
                minDistSqrd = containsToolScale(0, 0, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_TOPLEFT);
            }
            if (isToolModeAllowed(SEL_AREA_SCALE_TOPRIGHT))
            {
                minDistSqrd = containsToolScale(areaWidth, 0, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_TOPRIGHT);
            }
            if (isToolModeAllowed(SEL_AREA_SCALE_BOTTOMLEFT))
            {
                minDistSqrd = containsToolScale(0, areaHeight, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_BOTTOMLEFT);
            }
            if (isToolModeAllowed(SEL_AREA_SCALE_BOTTOMRIGHT))
            {
                minDistSqrd = containsToolScale(areaWidth, areaHeight, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_BOTTOMRIGHT);
            }

            // A scale hit is not activated yet. The touch point and the diagonal are recorded, the
            // candidate becomes UNDECIDED, and checkScale re-tests after mScaleTimeThreshold ms.
            // Its distance stays in minDistSqrd, so later tools must be closer to win.
            if (isToolModeScale(mNextToolMode))
            {
                if (isToolModeScaleProportional(mNextToolMode))
                {
                    mTouchDownDiagP1 = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth() / 2,
                            mObjSelected.getTop() + mObjSelected.getHeight() / 2);
                    mTouchDownDiagP2 = new Vec2f(xView, yView);
                }
                mScaleStartPoint = new Vec2f(xView, yView);

                mNextToolMode = ToolMode.UNDECIDED;
                checkScale(xObj, yObj);
            }
        }

        // The rotate tool is tested only when it is enabled, the area's rotation is not fixed, and
        // the filter allows it.
        if (mOutsideToolRotateEnabled && !mObjSelected.getMarkerHelper().isFixedRotation() && isToolModeAllowed(
                SEL_AREA_ROTATE))
        {
            minDistSqrd = containsToolOutside(mToolLocRotate, xView, yView, minDistSqrd, SEL_AREA_ROTATE);
        }

        if (!mObjSelected.getMarkerHelper().isFixedTopLeft())
        {
            if (isToolModeAllowed(SEL_AREA_MOVE))
            {
                minDistSqrd = containsToolOutside(mToolLocMove, xView, yView, minDistSqrd, SEL_AREA_MOVE);
            }
        }

        // Info badges exist only for areas with issues that are not loading. A closer badge takes
        // over the candidate with the area's id.
        if (mAreaHelper.hasIssues(mObjSelected) && !mObjSelected.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING))
        {
            if (isToolModeAllowed(ToolMode.TMType.ANY_AREA_INFO))
            {
                float newMinDistSQrd = mAreaInfos.containsToolAreaInfo(mObjSelected, xObj, yObj, minDistSqrd);
                if (newMinDistSQrd < minDistSqrd)
                {
                    minDistSqrd = newMinDistSQrd;
                    mNextToolMode = ToolMode.ANY_AREA_INFO(mObjSelected.getId());
                }
            }
        }

        // A custom object tool takes the candidate when closer but does not lower minDistSqrd, so
        // tools tested after it are compared with the earlier distance.
        if (containsToolCustom(xObj, yObj))
        {
            if (isToolModeAllowed(SEL_AREA_CUSTOM))
            {
                float newMinDistSqrd = getDistance(mTmpRectF, xObj, yObj);
                if (newMinDistSqrd < minDistSqrd)
                {
                    mNextToolMode = ToolMode.SEL_AREA_CUSTOM;
                }
            }
        }

        // hack
        if (mNextToolMode.type == ToolMode.TMType.ANY_AREA_INFO)
        {
            // An area info hit returns before the set-up below, so no rotate, move or swap side
            // effects are started for it.
            return minDistSqrd;
        }

        if (isToolModeScaleProportional(mNextToolMode))
        {
            mTouchDownDiagP1 = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth() / 2,
                    mObjSelected.getTop() + mObjSelected.getHeight() / 2);
            mTouchDownDiagP2 = new Vec2f(xView, yView);

            mTouchDownPivotX = mObjSelected.getLeft() + mObjSelected.getWidth() / 2.0f;
            mTouchDownPivotY = mObjSelected.getTop() + mObjSelected.getHeight() / 2.0f;
        } else if (mNextToolMode == SEL_AREA_ROTATE)
        {
            mTouchDownPivotX = mObjSelected.getLeft() + mObjSelected.getWidth() / 2.0f;
            mTouchDownPivotY = mObjSelected.getTop() + mObjSelected.getHeight() / 2.0f;

            mListenerTools.onRotateStart(mObjSelected.getId());
        } else if (mNextToolMode == SEL_AREA_MOVE)
        {
            mLastObjSelLeft = mObjSelected.getLeft();
            mLastObjSelTop = mObjSelected.getTop();
            mListenerTools.onMoveStart(mObjSelected.getId());
        } else if (mObjSelected.hasAbstraction(AreaImage.class))
        {
            if (mNextToolMode == ToolMode.UNDECIDED || mNextToolMode == ToolMode.NONE || mNextToolMode == ToolMode.SEL_AREA_SWAP_CONTENT || mNextToolMode == ToolMode.SEL_AREA_CUSTOM)
            {
                if (containsToolInnerMatrix(mObjSelected, areaWidth, areaHeight, xObj, yObj))
                {
                    mFilterDnD = new SelectionFilterArea(mObjSelected.getType());
                    if (isToolModeAllowed(SEL_AREA_SWAP_CONTENT))
                    {
                        checkSwapContent();
                    }
                }
            }
        } else if (mObjSelected.hasAbstraction(AreaHtml.class))
        {
            if (mNextToolMode == ToolMode.UNDECIDED || mNextToolMode == ToolMode.NONE || mNextToolMode == ToolMode.SEL_AREA_SWAP_CONTENT || mNextToolMode == ToolMode.SEL_AREA_CUSTOM)
            {
                AreaHtml ai = mObjSelected.getAbstraction(AreaHtml.class);
                if (containsToolInnerMatrix(mObjSelected, areaWidth, areaHeight, xObj, yObj))
                {
                    mFilterDnD = new SelectionFilterArea(mObjSelected.getType());
                    if (isToolModeAllowed(SEL_AREA_SWAP_CONTENT))
                    {
                        checkSwapContent();
                    }
                }
            }
        } else if (mObjSelected.hasAbstraction(AreaSVG.class) && !mObjSelected.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_SWAPPABLE))
        {
            if (mNextToolMode == ToolMode.UNDECIDED || mNextToolMode == ToolMode.NONE || mNextToolMode == ToolMode.SEL_AREA_SWAP_CONTENT || mNextToolMode == ToolMode.SEL_AREA_CUSTOM)
            {
                if (containsToolInnerMatrix(mObjSelected, areaWidth, areaHeight, xObj, yObj))
                {
                    mFilterDnD = new SelectionFilterArea(mObjSelected.getType());
                    if (isToolModeAllowed(SEL_AREA_SWAP_CONTENT))
                    {
                        checkSwapContent();
                    }
                }
            }
        }
        return minDistSqrd;
    }

    /**
     * Schedules a re-test of the scale handles at the touch-down point after mScaleTimeThreshold
     * ms. The runnable gives up if the selection changed, or if another tool took over in the
     * meantime.
     */
    private void checkScale(float xObj, float yObj)
    {
        if (mRunCheckScale != null)
        {
            mHandler.removeCallbacks(mRunCheckScale);
        }
        mRunCheckScale = null;
        final Area ScaleArea = mObjSelected;
        mRunCheckScale = new Runnable()
        {
            @Override
            public void run()
            {
                if (ScaleArea != mObjSelected)
                {
                    return;
                }
                // Only an undecided gesture, an idle one, or a swap that has not started editing
                // may still turn into scaling.
                if ((mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT && !mIsInToolEditMode) || mToolMode == ToolMode.NONE || mToolMode == ToolMode.UNDECIDED)
                {
                    float toolRadiusInObjectCoordinates = mToolRadius / mViewMatrixS;

                    //add extra on the outside for touches
                    float toolRadiusHitPadding = mToolRadiusHitPadding / mViewMatrixS;

                    float areaWidth = mObjSelected.getWidth();
                    float areaWidthHalf = mObjSelected.getWidth() / 2f;
                    float areaHeight = mObjSelected.getHeight();
                    float areaHeightHalf = mObjSelected.getHeight() / 2f;
                    // mTmpRectF is rebuilt here because other code may have moved or resized the
                    // shared rect since touch-down.
                    mTmpRectF.set(-toolRadiusInObjectCoordinates - toolRadiusHitPadding, -toolRadiusInObjectCoordinates - toolRadiusHitPadding,
                            toolRadiusInObjectCoordinates + toolRadiusHitPadding, toolRadiusInObjectCoordinates + toolRadiusHitPadding);

                    // minDistSqrd restarts at the maximum, so any handle containing the point can
                    // win here, even one that lost to another tool at touch-down.
                    float minDistSqrd = Float.MAX_VALUE;

                    if (isToolModeAllowed(SEL_AREA_SCALE_TOPLEFT))
                    {
                        minDistSqrd = containsToolScale(0, 0, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_TOPLEFT);
                    }
                    if (isToolModeAllowed(SEL_AREA_SCALE_TOPRIGHT))
                    {
                        minDistSqrd = containsToolScale(areaWidth, 0, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_TOPRIGHT);
                    }
                    if (isToolModeAllowed(SEL_AREA_SCALE_BOTTOMLEFT))
                    {
                        minDistSqrd = containsToolScale(0, areaHeight, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_BOTTOMLEFT);
                    }
                    if (isToolModeAllowed(SEL_AREA_SCALE_BOTTOMRIGHT))
                    {
                        minDistSqrd = containsToolScale(areaWidth, areaHeight, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_BOTTOMRIGHT);
                    }

                    if (!ScaleArea.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO))
                    {
                        if (isToolModeAllowed(SEL_AREA_SCALE_TOP))
                        {
                            minDistSqrd = containsToolScale(areaWidthHalf, 0, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_TOP);
                        }
                        if (isToolModeAllowed(SEL_AREA_SCALE_LEFT))
                        {
                            minDistSqrd = containsToolScale(0, areaHeightHalf, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_LEFT);
                        }
                        if (isToolModeAllowed(SEL_AREA_SCALE_RIGHT))
                        {
                            minDistSqrd = containsToolScale(areaWidth, areaHeightHalf, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_RIGHT);
                        }
                        if (isToolModeAllowed(SEL_AREA_SCALE_BOTTOM))
                        {
                            minDistSqrd = containsToolScale(areaWidthHalf, areaHeight, xObj, yObj, minDistSqrd, SEL_AREA_SCALE_BOTTOM);
                        }
                    }
                    // The re-test leaves its winner in mNextToolMode. Only an actual scale handle
                    // becomes the active tool.
                    if (isToolModeScale(mNextToolMode))
                    {
                        setToolMode(mNextToolMode);
                    }
                }
            }
        };

        mHandler.postDelayed(mRunCheckScale, mScaleTimeThreshold);
    }

    /**
     * Records the swap source now and starts a long-press timer. When it fires while the gesture
     * is still a non-editing swap on the same source area, editing begins and onSwapLongPressStart
     * is sent.
     */
    private void checkSwapContent()
    {
        if (mRunCheckSwap != null)
        {
            mHandler.removeCallbacks(mRunCheckSwap);
        }
        mAreaSwapSource = this.getSwapArea();
        mRunCheckSwap = () ->
        {
            if (mToolMode == ToolMode.SEL_AREA_SWAP_CONTENT && !mIsInToolEditMode)
            {
                Area swapArea = getSwapArea();
                // If the marked area changed during the press, the long press belongs to a
                // different target and is dropped.
                if (mAreaSwapSource != swapArea)
                {
                    return;
                }
                if (swapArea != null)
                {
                    setToolMode(ToolMode.SEL_AREA_SWAP_CONTENT);
                    setIsEditing(true);
                    mListenerTools.onSwapLongPressStart(swapArea.getId());
                }
            }
        };

        mHandler.postDelayed(mRunCheckSwap, mTimeLongPress);
    }

    /**
     * The marked area is preferred over the selected one. Null is returned when neither exists, or
     * when the candidate's content is fixed or has a variable background.
     */
    @Override
    public Area getSwapArea()
    {
        Area areaInSession = mObjMarked;
        if (areaInSession == null)
        {
            areaInSession = mObjSelected;
        }

        if (areaInSession == null)
        {
            return null;
        }

        if (areaInSession.getMarkerHelper().isFixedContentSwappable() || areaInSession.getMarkerHelper()
                .getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND))
        {
            return null;
        }
        return areaInSession;
    }

    /**
     * True for html areas that have content or at least one entangled marker, and whose resources
     * are not missing. Every non-html area gives false.
     */
    protected boolean htmlCheckToolInnerMatrix(Area objSelected)
    {
        if (objSelected.hasAbstraction(AreaHtml.class))
        {
            AreaHtml ai = objSelected.getAbstraction(AreaHtml.class);
            return !(ai.isEmpty() && ai.getArea().getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0) && !objSelected
                    .getMarkerHelper().hasState(Markers.AreaState.ERR_RES_MISSING);
        }
        return false;
    }

    /**
     * Loading areas never count. For a hit inside the bounds, the content's current matrix is
     * handed to the inner detector so panning starts from where the content is, and its slop
     * factor becomes 1 / view scale, for example 0.5 at scale 2.
     */
    private boolean containsToolInnerMatrix(Area objSelected, float w, float h, float xObj, float yObj)
    {
        if (objSelected.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING))
        {
            return false;
        }
        float[] imageMatrixValues = new float[9];
        if (objSelected.hasAbstraction(AreaImage.class))
        {
            AreaImage ai = objSelected.getAbstraction(AreaImage.class);
            // Empty images without an entangled area and images whose resource is missing give no
            // content to move.
            if ((ai.isEmpty() && ai.getArea().getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0) || objSelected
                    .getMarkerHelper().hasState(Markers.AreaState.ERR_RES_MISSING))
            {
                return false;
            }
            ai.getImageMatrix(imageMatrixValues);

        } else if (htmlCheckToolInnerMatrix(objSelected))
        {
            objSelected.getAbstraction(AreaHtml.class).getInnerMatrix(imageMatrixValues);
        }

        if (containsToolInner(w, h, xObj, yObj))
        {
            mNextToolMode = SEL_AREA_SWAP_CONTENT;

            mGDinnerMatrix.setSlopFactor(1 / mViewMatrixS);
            System.arraycopy(imageMatrixValues, 0, mTmpMatrixValuesA, 0, mTmpMatrixValuesA.length);
            mGDinnerMatrix.setCurrentMatrix(mTmpMatrixValuesA);
            return true;
        }
        return false;
    }

    /**
     * Tests the point against (0,0,w,h) in object coordinates and leaves that rect in mTmpRectF,
     * replacing the handle rect.
     */
    private boolean containsToolInner(float w, float h, float xObj, float yObj)
    {
        mTmpRectF.set(0f, 0f, w, h);
        if (mTmpRectF.contains(xObj, yObj))
        {
            return true;
        }
        return false;
    }

    /**
     * Squared distance to the rect's centre, so results can be compared without a root. For
     * example centre (10,10) and point (13,14) give 9 + 16 = 25.
     */
    final float getDistance(RectF targetRect, float x, float y)
    {
        float dx = targetRect.centerX() - x;
        float dy = targetRect.centerY() - y;
        return dx * dx + dy * dy;
    }

    /**
     * Euclidean distance between two points, for example (0,0) and (3,4) give 5.
     */
    private double getDistance(float x1, float y1, float x2, float y2)
    {
        float dx = Math.abs(y1 - y2);
        float dy = Math.abs(x1 - x2);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Moves the handle square in mTmpRectF so that two thirds of a corner handle lie outside the
     * area and side handles lie fully outside. For corners, mTmpRectF2 covers the quarter inside
     * the area, and touches there are ignored. With a 30-unit square at the top-left corner:
     * handle spans -20..10, the ignored part spans 0..10, so (5,5) is rejected and (-5,5) wins at
     * distance 100.
     */
    private float containsToolScale(float cx, float cy, float xObj, float yObj, float minDistSqrd,
                                    ToolMode toolMode)
    {
        // An empty second rect means no exclusion zone, which is what side handles use.
        mTmpRectF2.setEmpty();
        float hw;
        float hh;

        switch (toolMode.type)
        {
            case SEL_AREA_SCALE_TOPLEFT:
            {
                hw = mTmpRectF.width() * (2f / 3f);
                hh = mTmpRectF.height() * (2f / 3f);
                mTmpRectF2.set(mTmpRectF);
                mTmpRectF2.offsetTo(0, 0);
                break;
            }
            case SEL_AREA_SCALE_TOP:
            {
                hw = mTmpRectF.width() / 2f;
                hh = mTmpRectF.height();
                break;
            }
            case SEL_AREA_SCALE_TOPRIGHT:
            {
                hw = mTmpRectF.width() * (1f / 3f);
                hh = mTmpRectF.height() * (2f / 3f);
                mTmpRectF2.set(mTmpRectF);
                mTmpRectF2.offsetTo(-mTmpRectF.width(), 0);
                break;
            }
            case SEL_AREA_SCALE_LEFT:
            {
                hw = mTmpRectF.width();
                hh = mTmpRectF.height() / 2f;
                break;
            }
            case SEL_AREA_SCALE_RIGHT:
            {
                hw = 0;
                hh = mTmpRectF.height() / 2f;
                break;
            }
            case SEL_AREA_SCALE_BOTTOMLEFT:
            {
                hw = mTmpRectF.width() * (2f / 3f);
                hh = mTmpRectF.height() * (1f / 3f);
                mTmpRectF2.set(mTmpRectF);
                mTmpRectF2.offsetTo(0, -mTmpRectF.height());
                break;
            }
            case SEL_AREA_SCALE_BOTTOM:
            {
                hw = mTmpRectF.width() / 2f;
                hh = 0;
                break;
            }
            case SEL_AREA_SCALE_BOTTOMRIGHT:
            {
                hw = mTmpRectF.width() * (1f / 3f);
                hh = mTmpRectF.height() * (1f / 3f);
                mTmpRectF2.set(mTmpRectF);
                mTmpRectF2.offsetTo(-mTmpRectF.width(), -mTmpRectF.height());
                break;
            }
            default:
            {
                hw = mTmpRectF.width() / 2f;
                hh = mTmpRectF.height() / 2f;
                break;
            }
        }

        // offsetTo keeps the size, so the shared square can be repositioned for each handle in
        // turn as long as the caller set its size first.
        mTmpRectF.offsetTo(cx - hw, cy - hh);

        if (mTmpRectF.contains(xObj, yObj))
        {
            if (!mTmpRectF2.isEmpty())
            {
                mTmpRectF2.offset(cx, cy);
                if (mTmpRectF2.contains(xObj, yObj))
                {
                    return minDistSqrd;
                }
            }
            float newDistanceSqrd = getDistance(mTmpRectF, xObj, yObj);
            if (newDistanceSqrd < minDistSqrd)
            {
                mNextToolMode = toolMode;

                //apply pivot
                mTouchDownXObj = cx;
                // The winning handle point becomes the pivot reference from which scaling deltas
                // are measured.
                mTouchDownYObj = cy;
                minDistSqrd = newDistanceSqrd;
            }
        }
        return minDistSqrd;
    }

    /**
     * Places the tool square beside the area at mOutsideToolOffset screen pixels converted to
     * object units. The inside variants sit inward by the same offset. Example: width 200, height
     * 100, offset 40 px at scale 2 puts RIGHT at (220,50).
     */
    private float containsToolOutside(OutsideToolLocation loc, float xView, float yView, float minDistSqrd,
                                      ToolMode toolMode)
    {
        // The size comes from whatever rect was last set in mTmpRectF, which is the handle square
        // from onTouchDownToolSelected.
        float toolRadiusRectHalfWidth = mTmpRectF.width() / 2f;
        float toolRadiusRectHalfHeight = mTmpRectF.height() / 2f;

        float areaWidth = mObjSelected.getWidth();
        float areaHeight = mObjSelected.getHeight();

        // the view related off set
        float offsetViewRelated = mOutsideToolOffset / mViewMatrixS;

        // Locations not listed here leave the square where the previous test put it.
        switch (loc)
        {
            case LEFT:
            {
                mTmpRectF.offsetTo(-offsetViewRelated - toolRadiusRectHalfWidth, areaHeight / 2f - toolRadiusRectHalfHeight);
                break;
            }
            case TOP:
            {
                mTmpRectF.offsetTo(areaWidth / 2f - toolRadiusRectHalfWidth, -offsetViewRelated - toolRadiusRectHalfHeight);
                break;
            }
            case RIGHT:
            {
                mTmpRectF.offsetTo(areaWidth + offsetViewRelated - toolRadiusRectHalfWidth, areaHeight / 2f - toolRadiusRectHalfHeight);
                break;
            }
            case RIGHT_INSIDE:
            {
                mTmpRectF.offsetTo(areaWidth - offsetViewRelated - toolRadiusRectHalfWidth, areaHeight / 2f - toolRadiusRectHalfHeight);
                break;
            }
            case BOTTOM:
            {
                mTmpRectF.offsetTo(areaWidth / 2f - toolRadiusRectHalfWidth, offsetViewRelated + areaHeight - toolRadiusRectHalfHeight);
                break;
            }
            case BOTTOM_INSIDE:
            {
                mTmpRectF.offsetTo(areaWidth / 2f - toolRadiusRectHalfWidth, areaHeight - offsetViewRelated - toolRadiusRectHalfHeight);
                break;
            }
        }

        if (mTmpRectF.contains(xView, yView))
        {
            float newDistanceSqrd = getDistance(mTmpRectF, xView, yView);
            if (newDistanceSqrd < minDistSqrd)
            {
                mNextToolMode = toolMode;
                minDistSqrd = newDistanceSqrd;
            }
        }
        return minDistSqrd;
    }

    /**
     * Classifies a point as left or right of the cut rect. For swapped width and height, the
     * vertical position decides instead, and points beside the page in the other direction give
     * NONE.
     */
    private TouchLoc getDownLoc(float xView, float yView)
    {
        RectF prjViewRect = getFullRectCut();

        if (isProjectWidthHeightSwapped())
        {
            if (yView < prjViewRect.top)
            {
                return TouchLoc.LEFT_OF_PRJ;
            } else if (yView > prjViewRect.bottom)
            {
                return TouchLoc.RIGHT_OF_PRJ;
            }
        } else
        {
            if (xView < prjViewRect.left)
            {
                return TouchLoc.LEFT_OF_PRJ;
            } else if (xView > prjViewRect.right)
            {
                return TouchLoc.RIGHT_OF_PRJ;
            }
        }
        return TouchLoc.NONE;
    }

    /**
     * Moves during a view pan are left to the detector. Otherwise any active tool receives the
     * move.
     */
    private void onTouchMove(float xView, float yView)
    {
        if (mToolMode == ToolMode.VIEW_VIEW)
        {
            return;
        }

        if (mToolMode != ToolMode.NONE)
        {
            onTouchMoveTool(xView, yView);

        }
    }

    /**
     * Compares the squared distance times the view scale (truncated to int) against the squared
     * slop. Example: a 3,4 offset at scale 2 gives 50, which stays under a slop of 8 (64).
     */
    protected final boolean checkIfEditMode(float touchDownXView, float touchDownYView, float xView, float yView)
    {
        float dx = touchDownXView - xView;
        float dy = touchDownYView - yView;
        int distViewRelatedSqrd = (int) ((dx * dx + dy * dy) * mViewMatrixS);
        return distViewRelatedSqrd > mTouchSlopSquare;
    }

    /**
     * Notifies mOnEditingMode only on a real change, so repeated calls with the same value are
     * silent.
     */
    private void setIsEditing(boolean value)
    {
        if (value == mIsInToolEditMode)
        {
            return;
        }
        mIsInToolEditMode = value;
        if (mOnEditingMode != null)
        {
            mOnEditingMode.setEditingMode(mIsInToolEditMode);
        }
    }

    /**
     * Applies one move to the active tool. Scaling waits for the move threshold, rotation and
     * moving wait for the slop and then work from touch-down snapshots, and a custom view tool may
     * hand the gesture back to the view pan.
     */
    private void onTouchMoveTool(float xView, float yView)
    {

        switch (mToolMode.type)
        {
            case SEL_AREA_SCALE_TOPLEFT:
            case SEL_AREA_SCALE_TOPRIGHT:
            case SEL_AREA_SCALE_BOTTOMLEFT:
            case SEL_AREA_SCALE_BOTTOMRIGHT:
            {
                // Scaling starts once the finger leaves the start point by more than the slop. The
                // start point is then moved near the origin (Float.MIN_VALUE is the smallest
                // positive float), so later moves at normal view positions keep passing this
                // check.
                if (mScaleStartPoint.sub(new Vec2f(xView, yView)).length() > mScaleMoveThreshold)
                {
                    mScaleStartPoint = new Vec2f(Float.MIN_VALUE, Float.MIN_VALUE);
                    // Distance from the finger to the line through the centre and the touch-down
                    // point, scaled to screen pixels. Staying near this diagonal means resizing,
                    // and leaving it far enough means rotating.
                    float distToStartRotation = (float) UtilMath.distPointToLine(new Vec2f(
                            xView, yView), mTouchDownDiagP1, mTouchDownDiagP2);
                    distToStartRotation = distToStartRotation * mViewMatrixS;

                    // When the outside rotate tool is off, a corner drag that strays from the
                    // diagonal ends scaling and restarts as rotation about the centre, using the
                    // current finger as the new reference.
                    if (!mOutsideToolRotateEnabled && distToStartRotation > mMinDistToStartRot)
                    {
                        mListenerTools.onScaleEnd(mObjSelected.getId());
                        mTouchDownXView = xView;
                        mTouchDownYView = yView;
                        mTouchDownPivotX = mObjSelected.getLeft() + mObjSelected.getWidth() / 2.0f;
                        mTouchDownPivotY = mObjSelected.getTop() + mObjSelected.getHeight() / 2.0f;
                        mListenerTools.onRotateStart(mObjSelected.getId());
                        setToolMode(SEL_AREA_ROTATE);
                        setIsEditing(true);
                        mLastRotation = mObjSelected.getRotation();
                        mLastRotation = mObjSelected.getRotation();
                    } else
                    {
                        onTouchMoveToolScale(xView, yView);
                    }
                }
                break;
            }
            case SEL_AREA_SCALE_TOP:
            case SEL_AREA_SCALE_LEFT:
            case SEL_AREA_SCALE_RIGHT:
            case SEL_AREA_SCALE_BOTTOM:
            {
                if (mScaleStartPoint.sub(new Vec2f(xView, yView)).length() > mScaleMoveThreshold)

                {
                    mScaleStartPoint = new Vec2f(Float.MIN_VALUE, Float.MIN_VALUE);
                    onTouchMoveToolScale(xView, yView);
                }
                break;
            }

            case SEL_AREA_ROTATE:

                // Rotation changes only after the slop has been passed, so a tap on the rotate
                // tool leaves the angle as it was.
                if (mIsInToolEditMode)
                {
                    // The angle is measured around the centre, from the touch-down point to the
                    // finger.
                    float angle = (float) UtilMath.getAgle(mTouchDownPivotX, mTouchDownPivotY, mTouchDownXView, mTouchDownYView, xView, yView);

                    // The swept angle is added to the baseline, snapped near multiples of 90, and
                    // then adjusted so that solid areas do not overlap before it is sent.
                    float newRotation = mLastRotation + angle;
                    newRotation = snapEveryAngle(newRotation);

                    newRotation = avoidSolidAreasByRotating(newRotation);

                    dispatchRotationSet(newRotation);
                } else
                {
                    // Once the slop is passed the current rotation becomes the baseline. The
                    // touch-down point stays the reference, so the first change covers the full
                    // angle swept so far.
                    setIsEditing(checkIfEditMode(mTouchDownXView, mTouchDownYView, xView, yView));
                    if (mIsInToolEditMode)
                    {
                        mLastRotation = mObjSelected.getRotation();
                    }
                }
                break;
            case SEL_AREA_MOVE:
            {
                // The new top-left is the snapshot plus the finger delta. For example a start at
                // (100,50) with touch-down (300,200) and finger (320,190) gives (120,40).
                if (mIsInToolEditMode)
                {
                    float newLeft = mLastObjSelLeft + xView - mTouchDownXView;
                    float newTop = mLastObjSelTop + yView - mTouchDownYView;
                    if (mEnabledSnappingBorders)
                    {
                        RefFloat snappedNewLeft = new RefFloat(newLeft);
                        RefFloat snappedNewTop = new RefFloat(newTop);

                        // The snap controller may adjust the position first. Then the rotated
                        // rect's bounding box is tested against the page borders, and finally
                        // solid-area avoidance runs.
                        mSnapController.moveToSnap(getProjectGroupId(), mViewMatrixS, mObjSelected, snappedNewLeft, snappedNewTop);

                        float tmpSnappedNewLeft = snappedNewLeft.get();
                        float tmpSnappedNewTop = snappedNewTop.get();
                        float[] temp = mTmpPointValues;
                        temp[0] = tmpSnappedNewLeft;
                        temp[1] = tmpSnappedNewTop;

                        mTmpMatrix1.setTranslate(tmpSnappedNewLeft, tmpSnappedNewTop);
                        mTmpMatrix1.postRotate(mObjSelected.getRotation(), tmpSnappedNewLeft + mObjSelected.getWidth() / 2f, tmpSnappedNewTop + mObjSelected
                                .getHeight() / 2f);

                        // The bounding box of the rotated area at the snapped position is what
                        // borderSnap_move compares with the safe, cut and bleed borders.
                        mTmpRectF.set(0, 0, mObjSelected.getWidth(), mObjSelected.getHeight());
                        mTmpMatrix1.mapRect(mTmpRectF);
                        if (borderSnap_move(temp, mTmpRectF, mObjSelected))
                        {
                            dispatchSnapBorder();
                        } else
                        {
                            dispatchUnSnapBorder();
                        }

                        avoidSolidAreasByMoving(temp);

                        newLeft = temp[0];
                        newTop = temp[1];
                    }
                    mListenerTools.onMoveSet(mObjSelected.getId(), newLeft, newTop);
                } else
                {
                    setIsEditing(checkIfEditMode(mTouchDownXView, mTouchDownYView, xView, yView));
                }
            }
            break;
            case VIEW_CUSTOM:

                Vec2f customSnappedTouchPoint = snapToCustomLines(xView, yView);

                // When the custom view tool declines a move, the gesture becomes a view pan: a
                // copy of the stored down event is replayed to the view detector and then
                // recycled.
                if (!onTouchMoveViewToolCustom(customSnappedTouchPoint.x, customSnappedTouchPoint.y))
                {
                    setToolMode(ToolMode.VIEW_VIEW);
                    MotionEvent sentMotionEvent = MotionEvent.obtainNoHistory(this.mTouchDownMotionEvent);
                    sentMotionEvent.setAction(MotionEvent.ACTION_DOWN);

                    // pass the event back to view matrix
                    this.mGDviewMatrix.onTouchEvent(sentMotionEvent);
                    sentMotionEvent.recycle();
                }

                break;

        }
    }

    /**
     * For solid areas, an angle that pushes a corner out of the safe rect or into another solid
     * area is replaced by the nearest free angle. Probes alternate sides with growing steps: +0.1,
     * -0.1, +0.2, -0.2, +0.3 and so on relative to the request.
     */
    private float avoidSolidAreasByRotating(float angle)
    {
        if (!mObjSelected.getMarkerHelper().isSolid())
        {
            return angle;
        }
        float[] rectPoints = new float[8];
        RectF prjRect = getFullRectSafe();
        mTmpMatrix1.setRotate(angle, mObjSelected.getLeft() + mObjSelected.getWidth() / 2f, mObjSelected.getTop() +
                mObjSelected.getHeight() / 2f);
        rectPoints[0] = mObjSelected.getLeft();
        rectPoints[1] = mObjSelected.getTop();
        rectPoints[2] = mObjSelected.getLeft() + mObjSelected.getWidth();
        rectPoints[3] = mObjSelected.getTop();
        rectPoints[4] = mObjSelected.getLeft();
        rectPoints[5] = mObjSelected.getTop() + mObjSelected.getHeight();
        rectPoints[6] = mObjSelected.getLeft() + mObjSelected.getWidth();
        rectPoints[7] = mObjSelected.getTop() + mObjSelected.getHeight();
        mTmpMatrix1.mapPoints(rectPoints);
        // Starts with the plane test. The loop below also runs if any corner leaves the safe rect.
        boolean collisionAccouredWithPlane = isAreaCollidingWithPlane(rectPoints, false);
        for (int i = 0; i < 8; i += 2)
        {
            if (rectPoints[i] < prjRect.left || rectPoints[i] > prjRect.right || rectPoints[i + 1] < prjRect.top || rectPoints[i + 1] > prjRect.bottom)
            {
                collisionAccouredWithPlane = true;
                break;
            }
        }
        List<Area> intersectingAreas = getIntersectingAreasSolid(mObjSelected, rectPoints);
        float angleOffset = .1f;
        if (collisionAccouredWithPlane || !intersectingAreas.isEmpty())
        {
            while (true)
            {
                boolean collisionOcured = true;
                while (collisionOcured)
                {
                    angle += angleOffset;
                    // The step flips sign and grows by 0.1 each time. Added cumulatively, this
                    // walks outward on both sides of the requested angle.
                    angleOffset = -(float) (angleOffset < 0 ? angleOffset - .1 : angleOffset + .1);
                    mTmpMatrix1.setRotate(angle, mObjSelected.getLeft() + mObjSelected.getWidth() / 2f, mObjSelected.getTop() +
                            mObjSelected.getHeight() / 2f);
                    rectPoints[0] = mObjSelected.getLeft();
                    rectPoints[1] = mObjSelected.getTop();
                    rectPoints[2] = mObjSelected.getLeft() + mObjSelected.getWidth();
                    rectPoints[3] = mObjSelected.getTop();
                    rectPoints[4] = mObjSelected.getLeft();
                    rectPoints[5] = mObjSelected.getTop() + mObjSelected.getHeight();
                    rectPoints[6] = mObjSelected.getLeft() + mObjSelected.getWidth();
                    rectPoints[7] = mObjSelected.getTop() + mObjSelected.getHeight();
                    mTmpMatrix1.mapPoints(rectPoints);
                    boolean areaCollision = false;
                    for (Area area : intersectingAreas)
                    {
                        UtilArea.getAreaConverted(area, mTmpRectValues1, mTmpMatrix1);
                        if (UtilMath.areRectsColliding(mTmpRectValues1, rectPoints))
                        {
                            areaCollision = true;
                            break;
                        }
                    }
                    // The inner loop stops at the first angle that is inside the page and clear of
                    // the already known colliding areas.
                    collisionOcured = isAreaCollidingWithPlane(rectPoints, areaCollision);
                }
                // Solid areas that the new angle newly touches join the list, and the search
                // continues from the current angle.
                List<Area> newIntersectingAreas = getIntersectingAreasSolid(mObjSelected, rectPoints);
                if (newIntersectingAreas.isEmpty())
                {
                    return angle;
                }
                intersectingAreas.addAll(newIntersectingAreas);
            }
        }
        return angle;
    }


    /**
     * Returns true when the incoming flag is already true or when any of the four corners lies
     * outside the safe rect.
     */
    protected boolean isAreaCollidingWithPlane(float[] rectPoints, boolean collisionOcured)
    {
        RectF prjRect = getFullRectSafe();
        for (int i = 0; i < 8; i += 2)
        {
            if (rectPoints[i] < prjRect.left || rectPoints[i] > prjRect.right || rectPoints[i + 1] < prjRect.top || rectPoints[i + 1] > prjRect.bottom)
            {
                collisionOcured = true;
                break;
            }
        }
        return collisionOcured;
    }

    /**
     * Shifts a proposed top-left so that the rotated area stays inside the safe rect, then accepts
     * it if no solid area overlaps. Otherwise it searches outward from the area's current position
     * for the free spot closest to the request, and falls back to the current position if none is
     * found within 25 steps.
     */
    private void avoidSolidAreasByMoving(float[] objLocation)
    {
        if (!mObjSelected.getMarkerHelper().isSolid())
        {
            return;
        }
        float[] rectPoints = new float[8];
        RectF prjRect = getFullRectSafe();
        float newLeft = objLocation[0];
        float newTop = objLocation[1];
        mTmpMatrix1.setRotate(mObjSelected.getRotation(), newLeft + mObjSelected.getWidth() / 2f, newTop + mObjSelected.getHeight() / 2f);
        rectPoints[0] = newLeft;
        rectPoints[1] = newTop;
        rectPoints[2] = newLeft + mObjSelected.getWidth();
        rectPoints[3] = newTop;
        rectPoints[4] = newLeft;
        rectPoints[5] = newTop + mObjSelected.getHeight();
        rectPoints[6] = newLeft + mObjSelected.getWidth();
        rectPoints[7] = newTop + mObjSelected.getHeight();
        mTmpMatrix1.mapPoints(rectPoints);

        // Each corner that leaves the safe rect pushes the whole rect back by its overshoot, and
        // later corners are tested against the already shifted points.
        for (int i = 0; i < 8; i += 2)
        {
            if (rectPoints[i] < prjRect.left)
            {
                newLeft += prjRect.left - rectPoints[i];
                movePoints(rectPoints, prjRect.left - rectPoints[i], 0);
            } else if (rectPoints[i] > prjRect.right)
            {
                newLeft += prjRect.right - rectPoints[i];
                movePoints(rectPoints, prjRect.right - rectPoints[i], 0);
            }

            if (rectPoints[i + 1] < prjRect.top)
            {
                newTop += prjRect.top - rectPoints[i + 1];
                movePoints(rectPoints, 0, prjRect.top - rectPoints[i + 1]);
            } else if (rectPoints[i + 1] > prjRect.bottom)
            {
                newTop += prjRect.bottom - rectPoints[i + 1];
                movePoints(rectPoints, 0, prjRect.bottom - rectPoints[i + 1]);
            }
        }

        boolean collisionOcured = !getIntersectingAreasSolid(mObjSelected, rectPoints).isEmpty();

        if (!collisionOcured)
        {
            objLocation[0] = newLeft;
            objLocation[1] = newTop;
            return;
        }

        float candidateLeft = mObjSelected.getLeft();
        float candidateTop = mObjSelected.getTop();

        // Directions are relative to the requested movement. For a movement of (3,4), forward is
        // (0.6,0.8), right is (0.8,-0.6) and left is (-0.8,0.6), and the eight vectors cover
        // forward, the diagonals, sideways and back.
        Vec2f rawTrans = new Vec2f(newLeft - mObjSelected.getLeft(), newTop - mObjSelected.getTop());
        rawTrans.normalizeEqual();
        Vec2f moveVectorUp = new Vec2f(-rawTrans.getX(), -rawTrans.getY());
        Vec2f moveVectorRight = new Vec2f(rawTrans.getY(), -rawTrans.getX());
        Vec2f moveVectorLeft = new Vec2f(-rawTrans.getY(), rawTrans.getX());

        Vec2f[] transVectors = new Vec2f[8];

        transVectors[0] = rawTrans;
        transVectors[1] = rawTrans.add(moveVectorRight).normalize();
        transVectors[2] = moveVectorRight;
        transVectors[3] = moveVectorUp.add(moveVectorRight).normalize();
        transVectors[4] = moveVectorUp;
        transVectors[5] = moveVectorUp.add(moveVectorLeft).normalize();
        transVectors[6] = moveVectorLeft;
        transVectors[7] = rawTrans.add(moveVectorLeft).normalize();

        float bestLeft = candidateLeft;
        float bestTop = candidateTop;
        float currDist = Float.MAX_VALUE;
        float minDist = Float.MAX_VALUE;
        int counter = 1;
        // Searching continues while the last ring found nothing or found a closer spot. Once a
        // ring brings no improvement the best spot is kept.
        while (collisionOcured || currDist < minDist)
        {
            if (currDist < minDist)
            {
                minDist = currDist;
                bestLeft = candidateLeft;
                bestTop = candidateTop;
            }
            collisionOcured = true;
            for (int currDir = 0; currDir < 8; currDir++)
            {
                // Ring number counter scales every unit direction, so the candidates lie counter
                // units from the current position.
                Vec2f currVec = transVectors[currDir].mul(counter);
                newLeft = mObjSelected.getLeft() + currVec.getX();
                newTop = mObjSelected.getTop() + currVec.getY();
                mTmpMatrix1.setRotate(mObjSelected.getRotation(), newLeft + mObjSelected.getWidth() / 2f, newTop + mObjSelected.getHeight() / 2f);
                rectPoints[0] = newLeft;
                rectPoints[1] = newTop;
                rectPoints[2] = newLeft + mObjSelected.getWidth();
                rectPoints[3] = newTop;
                rectPoints[4] = newLeft;
                rectPoints[5] = newTop + mObjSelected.getHeight();
                rectPoints[6] = newLeft + mObjSelected.getWidth();
                rectPoints[7] = newTop + mObjSelected.getHeight();
                mTmpMatrix1.mapPoints(rectPoints);
                for (int i = 0; i < 8; i += 2)
                {
                    if (rectPoints[i] < prjRect.left)
                    {
                        newLeft += prjRect.left - rectPoints[i];
                        movePoints(rectPoints, prjRect.left - rectPoints[i], 0);
                    } else if (rectPoints[i] > prjRect.right)
                    {
                        newLeft += prjRect.right - rectPoints[i];
                        movePoints(rectPoints, prjRect.right - rectPoints[i], 0);
                    }

                    if (rectPoints[i + 1] < prjRect.top)
                    {
                        newTop += prjRect.top - rectPoints[i + 1];
                        movePoints(rectPoints, 0, prjRect.top - rectPoints[i + 1]);
                    } else if (rectPoints[i + 1] > prjRect.bottom)
                    {
                        newTop += prjRect.bottom - rectPoints[i + 1];
                        movePoints(rectPoints, 0, prjRect.bottom - rectPoints[i + 1]);
                    }
                }
                List<Area> collidingAreas = getIntersectingAreasSolid(mObjSelected, rectPoints);
                if (collidingAreas.isEmpty())
                {
                    // Candidates are ranked by distance to the requested position, not to the
                    // current one, so the result stays as close as possible to where the finger
                    // wants the area.
                    Vec2f diffVect = new Vec2f(newLeft - objLocation[0], newTop - objLocation[1]);
                    float dist = diffVect.length();
                    if (dist < currDist)
                    {
                        currDist = dist;
                        candidateLeft = newLeft;
                        candidateTop = newTop;
                    }
                    collisionOcured = false;
                }
            }
            if (++counter > 25)
            {
                break;
            }
        }
        objLocation[0] = bestLeft;
        objLocation[1] = bestTop;
    }

    private void movePoints(float[] rectPoints, float x, float y)
    {
        for (int i = 0; i < rectPoints.length; i += 2)
        {
            rectPoints[i] += x;
            rectPoints[i + 1] += y;
        }
    }

    /**
     * Lists sibling areas in the same parent group that are solid and whose converted rect
     * collides with rect, excluding the area itself. A null rect means the area's own current
     * rect.
     */
    private List<Area> getIntersectingAreasSolid(Area objSelected, float[] rect)
    {
        List<Area> areas = objSelected.getParentGroup().getSortedAreas();
        List<Area> intersectingAreas = new ArrayList<>();
        if (rect == null)
        {
            rect = mTmpRectValues1;
            UtilArea.getAreaConverted(objSelected, rect, mTmpMatrix1);
        }
        for (Area currArea : areas)
        {
            if (!currArea.getId().equals(objSelected.getId()) && currArea.getMarkerHelper().isSolid() && UtilMath.areRectsColliding(rect,
                    UtilArea.getAreaConverted(currArea, mTmpRectValues2, mTmpMatrix1)))
            {
                intersectingAreas.add(currArea);
            }
        }
        return intersectingAreas;
    }

    private Vec2f snapToCustomLines(float x, float y)
    {
        float snapDistancePix = mSnapDistance / mViewMatrixS;
        float newX = x;
        float newY = y;
        if (mCustomSnapLinesV != null)
        {
            for (Float borderRawPix : mCustomSnapLinesV)
            {
                float tmpDistPix = Math.abs(x - borderRawPix - mSnapOffsetX);
                if (tmpDistPix < snapDistancePix)
                {
                    snapDistancePix = tmpDistPix;
                    newX = borderRawPix + mSnapOffsetX;
                }
            }
        }
        if (mCustomSnapLinesH != null)
        {
            for (Float borderRawPix : mCustomSnapLinesH)
            {
                float tmpDistPix = Math.abs(y - borderRawPix - mSnapOffsetY);
                if (tmpDistPix < snapDistancePix)
                {
                    snapDistancePix = tmpDistPix;
                    newY = borderRawPix + mSnapOffsetY;
                }
            }
        }
        return new Vec2f(newX, newY);
    }

    /**
     * Each snap adds to the gesture's count and notifies the listener immediately.
     */
    private void dispatchSnapBorder()
    {
        mSnapBorderCounter++;
        mListenerSnapping.onSnapBorder();
    }

    private void dispatchUnSnapBorder()
    {
        mSnapBorderCounter = 0;
    }

    /**
     * Turns one move into a size change. Border snapping is tried in view space when the rotation
     * is a multiple of 90, the point is then mapped into the touch-down frame of the area, the
     * delta from the handle is computed, and the new size is clamped and sent.
     */
    private void onTouchMoveToolScale(float xView, float yView)
    {
        if (mEnabledSnappingBorders)
        {
            float[] temp = mTmpPointValues;
            // Normalises negative angles before testing. For example -90 becomes 270, which is a
            // multiple of 90, so snapping runs, while 45 leaves it off.
            if ((mObjSelected.getRotation() + 360) % 360 % 90 == 0)
            {
                if (isToolModeScaleProportional())
                {
                    // p1 is the fixed opposite corner and p2 the dragged corner, both rotated into
                    // view coordinates so that the snap controller can keep the snapped point on
                    // their diagonal.
                    Vec2f p1;
                    Vec2f p2;
                    switch (mToolMode.type)
                    {
                        default:
                        case SEL_AREA_SCALE_TOPLEFT:
                            p1 = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth(), mObjSelected.getTop() + mObjSelected.getHeight());
                            p2 = new Vec2f(mObjSelected.getLeft(), mObjSelected.getTop());
                            break;
                        case SEL_AREA_SCALE_TOPRIGHT:
                            p1 = new Vec2f(mObjSelected.getLeft(), mObjSelected.getTop() + mObjSelected.getHeight());
                            p2 = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth(), mObjSelected.getTop());
                            break;
                        case SEL_AREA_SCALE_BOTTOMLEFT:
                            p1 = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth(), mObjSelected.getTop());
                            p2 = new Vec2f(mObjSelected.getLeft(), mObjSelected.getTop() + mObjSelected.getHeight());
                            break;
                        case SEL_AREA_SCALE_BOTTOMRIGHT:
                            p1 = new Vec2f(mObjSelected.getLeft(), mObjSelected.getTop());
                            p2 = new Vec2f(mObjSelected.getLeft() + mObjSelected.getWidth(), mObjSelected.getTop() + mObjSelected.getHeight());
                            break;
                    }

                    Matrix rotMatrix = new Matrix();
                    rotMatrix.preRotate(mObjSelected.getRotation(), mObjSelected.getLeft() + mObjSelected.getWidth() / 2f, mObjSelected.getTop() + mObjSelected
                            .getHeight() / 2f);
                    float[] tempPoints;
                    for (Vec2f p : new Vec2f[]{p1, p2})
                    {
                        tempPoints = new float[]{p.x, p.y};
                        rotMatrix.mapPoints(tempPoints);
                        p.x = tempPoints[0];
                        p.y = tempPoints[1];
                    }

                    RefFloat rfxView = new RefFloat(xView);
                    RefFloat rfyView = new RefFloat(yView);

                    mSnapController.scaleCornerToSnap(getProjectGroupId(), mObjSelected.getId(), mViewMatrixS, p1, p2, rfxView, rfyView);
                    xView = rfxView.get();
                    yView = rfyView.get();
                    temp[0] = xView;
                    temp[1] = yView;
                    // The corner point is snapped once and then tested again. If it still lands in
                    // a snap band, it is pushed out to the bleed edges.
                    int snaps = borderSnap_scale_corners(temp);
                    if (snaps > 0)
                    {
                        dispatchSnapBorder();
                        snaps = borderSnap_scale_corners(temp);

                    }

                    if (snaps > 0)
                    {
                        borderSnap_scale_corners_justEnlarge(temp);
                    }

                    xView = temp[0];
                    yView = temp[1];
                }
                // Side handles snap each coordinate to the safe or bleed borders independently.
                if (isToolModeScaleUnproportional())
                {
                    RefFloat rfxView = new RefFloat(xView);
                    RefFloat rfyView = new RefFloat(yView);

                    mSnapController.scaleSideToSnap(getProjectGroupId(), mObjSelected.getId(), mViewMatrixS, rfxView, rfyView);
                    xView = rfxView.get();
                    yView = rfyView.get();
                    temp[0] = xView;
                    temp[1] = yView;

                    if (borderSnap_scale_sides(temp))
                    {
                        dispatchSnapBorder();
                    }
                    xView = temp[0];
                    yView = temp[1];
                }
            }
        }

        // The inverse matrix is the one built at touch-down, so coordinates stay in the frame the
        // area had when the drag began, even though onScale moves the area.
        this.mTmpPointValues = convertViewToObjSel(xView, yView);
        xView = this.mTmpPointValues[0];
        yView = this.mTmpPointValues[1];

        float tmpDispatchX;
        float tmpDispatchY;

        switch (mToolMode.type)
        {
            //compute the difference from current xView position to touchdown position in relation to the pivot
            case SEL_AREA_SCALE_TOPLEFT:
                // Each handle grows the area when the finger moves away from the pivot. For the
                // top-left handle at (0,0), a finger at (-10,-5) gives +10 width and +5 height.
                tmpDispatchX = mTouchDownXObj - xView;
                tmpDispatchY = mTouchDownYObj - yView;
                break;
            case SEL_AREA_SCALE_TOP:
                tmpDispatchX = 0;
                tmpDispatchY = mTouchDownYObj - yView;
                xView = mTouchDownXObj;
                break;
            case SEL_AREA_SCALE_TOPRIGHT:
                tmpDispatchX = xView - mTouchDownXObj;
                tmpDispatchY = mTouchDownYObj - yView;
                break;
            case SEL_AREA_SCALE_LEFT:
                tmpDispatchX = mTouchDownXObj - xView;
                tmpDispatchY = 0;
                yView = mTouchDownYObj;
                break;
            case SEL_AREA_SCALE_RIGHT:
                tmpDispatchX = xView - mTouchDownXObj;
                tmpDispatchY = 0;
                yView = mTouchDownYObj;
                break;
            case SEL_AREA_SCALE_BOTTOMLEFT:
                tmpDispatchX = mTouchDownXObj - xView;
                tmpDispatchY = yView - mTouchDownYObj;
                break;
            case SEL_AREA_SCALE_BOTTOM:
                tmpDispatchX = 0;
                tmpDispatchY = yView - mTouchDownYObj;
                xView = mTouchDownXObj;
                break;
            case SEL_AREA_SCALE_BOTTOMRIGHT:
                tmpDispatchX = xView - mTouchDownXObj;
                tmpDispatchY = yView - mTouchDownYObj;
                break;
            default:
                tmpDispatchX = 0;
                tmpDispatchY = 0;
                break;
        }

        // The first move beyond the slop snapshots size and content matrix and fires onScaleStart
        // without resizing. Later moves resize from that snapshot.
        if (!mIsInToolEditMode)
        {
            //compute the distance from the current point to the point of touch down
            setIsEditing(checkIfEditMode(mTouchDownXObj, mTouchDownYObj, xView, yView));
            if (mIsInToolEditMode)
            {
                mLastObjSelWidth = mObjSelected.getWidth();
                mLastObjSelHeight = mObjSelected.getHeight();
                if (mObjSelected.hasAbstraction(AreaImage.class))
                {
                    mObjSelected.getAbstraction(AreaImage.class).getImageMatrix(mLastObjSelInnerMatrixValues);
                } else if (mObjSelected.hasAbstraction(AreaHtml.class))
                {
                    mObjSelected.getAbstraction(AreaHtml.class).getInnerMatrix(mLastObjSelInnerMatrixValues);
                }
                mListenerTools.onScaleStart(mObjSelected.getId());
            }
        } else
        {
            // Corner drags are projected onto the snapshot's diagonal so the aspect ratio holds.
            // Example: width 200, height 100 and a delta of (20,0) give lenSide 16, then 17.889,
            // lenDiag 2.236, so the deltas become (16,8) and the new size is 216x108.
            if (isToolModeScaleProportional())
            {
                float lenDiag = (float) Math.sqrt((mLastObjSelWidth / mLastObjSelHeight) * (mLastObjSelWidth / mLastObjSelHeight) + 1);

                float lenSide = (tmpDispatchY + mLastObjSelWidth * tmpDispatchX / mLastObjSelHeight) / (mLastObjSelWidth / mLastObjSelHeight + mLastObjSelHeight / mLastObjSelWidth);
                // A zero projection would make the sign below 0/0, so it is replaced by 1.
                if (lenSide == 0)
                {
                    lenSide = 1;
                }
                float h = mLastObjSelHeight / mLastObjSelWidth * lenSide;
                float sign = lenSide / Math.abs(lenSide);
                lenSide = (float) Math.sqrt(lenSide * lenSide + h * h) * sign;

                tmpDispatchY = lenSide / lenDiag;
                tmpDispatchX = tmpDispatchY * (mLastObjSelWidth / mLastObjSelHeight);
            }
            float newWidth = mLastObjSelWidth + tmpDispatchX;
            float newHeight = mLastObjSelHeight + tmpDispatchY;

            // Proportional results are clamped between the base class's minimum and
            // getAreaMaxSize, with the other side recomputed from the area's current ratio. A
            // second width check catches a width pushed out of range by the height clamp.
            float minAreaSize = getAreaMinSize();
            float maxAreaSize = getAreaMaxSize();
            if (isToolModeScaleProportional())
            {
                if (newWidth < minAreaSize)
                {
                    newWidth = minAreaSize;
                    newHeight = minAreaSize * mObjSelected.getHeight() / mObjSelected.getWidth();
                }
                if (newHeight < minAreaSize)
                {
                    newHeight = minAreaSize;
                    newWidth = minAreaSize * mObjSelected.getWidth() / mObjSelected.getHeight();
                }
                if (newWidth < minAreaSize)
                {
                    newWidth = minAreaSize;
                    newHeight = minAreaSize * mObjSelected.getHeight() / mObjSelected.getWidth();
                }
                if (newWidth > maxAreaSize)
                {
                    newWidth = maxAreaSize;
                    newHeight = maxAreaSize * mObjSelected.getHeight() / mObjSelected.getWidth();
                }
                if (newHeight > maxAreaSize)
                {
                    newHeight = maxAreaSize;
                    newWidth = maxAreaSize * mObjSelected.getWidth() / mObjSelected.getHeight();
                }
                if (newWidth > maxAreaSize)
                {
                    newWidth = maxAreaSize;
                    newHeight = maxAreaSize * mObjSelected.getHeight() / mObjSelected.getWidth();
                }
            }
            // A final per-side clamp keeps both values in range even for side handles, which skip
            // the ratio-preserving clamps.
            setNewSize(checkMinMaxSize(newWidth), checkMinMaxSize(newHeight));
        }
    }

    /**
     * The longest side of the bleed rect plus 100 screen pixels in object units. For example bleed
     * 300x200 at scale 2 gives 350.
     */
    private float getAreaMaxSize()
    {
        float extraCutPix = 100 / mViewMatrixS;
        float bleedViewWidth = getFullRectBleed().width();
        float bleedViewHeight = getFullRectBleed().height();
        float l = Math.max(bleedViewWidth, bleedViewHeight);
        return l + extraCutPix;
    }

    private float checkMinMaxSize(float s)
    {
        return Math.min(Math.max(s, getAreaMinSize()), getAreaMaxSize());
    }


    /**
     * Computes the new top-left that keeps the opposite edge or corner fixed, and adjusts the
     * content matrix. Corners scale the content uniformly by newWidth / snapshot width, top and
     * left translate it with the moving edge, and right and bottom keep it unchanged.
     */
    private void setNewSize(float newWidth, float newHeight)
    {
        float moveX;
        float moveY;
        float[] temp = mTmpPointValues;
        temp[0] = 0;
        temp[1] = 0;
        float[] innerMatrixValues = mTmpMatrixValuesA;
        IMatrix innerMatrix = mTmpMatrix1;
        //move always back
        switch (mToolMode.type)
        {
            // For the top-left handle the origin shifts by the size change, for example width 200
            // to 220 moves it by -20 so the right edge stays put.
            case SEL_AREA_SCALE_TOPLEFT:
                this.mTmpPointValues[0] = mObjSelected.getWidth() - newWidth;
                this.mTmpPointValues[1] = mObjSelected.getHeight() - newHeight;
                float areaScaleProportion = newWidth / mLastObjSelWidth;
                innerMatrix.setValues(mLastObjSelInnerMatrixValues);
                innerMatrix.postScale(areaScaleProportion, areaScaleProportion, 0, 0);
                break;
            case SEL_AREA_SCALE_TOP:
                this.mTmpPointValues[1] += mObjSelected.getHeight() - newHeight;
                innerMatrix.setValues(mLastObjSelInnerMatrixValues);
                innerMatrix.postTranslate(0, -mLastObjSelHeight + newHeight);
                break;
            case SEL_AREA_SCALE_TOPRIGHT:
                this.mTmpPointValues[1] += mObjSelected.getHeight() - newHeight;
                areaScaleProportion = newWidth / mLastObjSelWidth;
                innerMatrix.setValues(mLastObjSelInnerMatrixValues);
                innerMatrix.postScale(areaScaleProportion, areaScaleProportion, 0, 0);
                break;
            case SEL_AREA_SCALE_LEFT:
                this.mTmpPointValues[0] += mObjSelected.getWidth() - newWidth;
                innerMatrix.setValues(mLastObjSelInnerMatrixValues);
                innerMatrix.postTranslate(-mLastObjSelWidth + newWidth, 0);
                break;
            case SEL_AREA_SCALE_RIGHT:
                innerMatrix.setValues(mLastObjSelInnerMatrixValues);
                break;
            case SEL_AREA_SCALE_BOTTOMLEFT:
                this.mTmpPointValues[0] += mObjSelected.getWidth() - newWidth;
                areaScaleProportion = newWidth / mLastObjSelWidth;
                innerMatrix.setValues(mLastObjSelInnerMatrixValues);
                innerMatrix.postScale(areaScaleProportion, areaScaleProportion, 0, 0);
                break;
            case SEL_AREA_SCALE_BOTTOM:
                innerMatrix.setValues(mLastObjSelInnerMatrixValues);
                break;
            case SEL_AREA_SCALE_BOTTOMRIGHT:
                areaScaleProportion = newWidth / mLastObjSelWidth;
                innerMatrix.setValues(mLastObjSelInnerMatrixValues);
                innerMatrix.postScale(areaScaleProportion, areaScaleProportion, 0, 0);
                break;
        }

        // The shift is rotated about the old centre, then the origin rotated about the new centre
        // is subtracted. This compensates for the rotation pivot moving when the size changes, and
        // with rotation 0 both steps leave the plain shift.
        mTmpMatrix2.setRotate(mObjSelected.getRotation(), mObjSelected.getWidth() / 2f, mObjSelected.getHeight() / 2f);
        mTmpMatrix2.mapPoints(this.mTmpPointValues);

        moveX = this.mTmpPointValues[0];
        moveY = this.mTmpPointValues[1];

        this.mTmpPointValues[0] = 0;
        this.mTmpPointValues[1] = 0;
        mTmpMatrix2.setRotate(mObjSelected.getRotation(), newWidth / 2f, newHeight / 2f);
        mTmpMatrix2.mapPoints(this.mTmpPointValues);

        moveX -= this.mTmpPointValues[0];
        moveY -= this.mTmpPointValues[1];

        // Non-empty image content is refitted to the new size with the image's real size.
        if (mObjSelected.hasAbstraction(AreaImage.class)
                && !mObjSelected.getAbstraction(AreaImage.class).isEmpty())
        {
            mUtilInnerMatrix.fitMatrix(innerMatrix, newWidth, newHeight, getObjSelImgSize());
        }

        innerMatrix.getValues(innerMatrixValues);

        mListenerTools.onScale(mObjSelected.getId(), newWidth, newHeight, mObjSelected.getLeft() + moveX,
                mObjSelected.getTop() + moveY, innerMatrixValues);
    }

    private boolean isToolModeScaleProportional()
    {
        return isToolModeScaleProportional(mToolMode);
    }

    private boolean isToolModeScaleProportional(ToolMode toolMode)
    {
        return toolMode == SEL_AREA_SCALE_TOPLEFT || toolMode == SEL_AREA_SCALE_TOPRIGHT || toolMode == SEL_AREA_SCALE_BOTTOMLEFT || toolMode == SEL_AREA_SCALE_BOTTOMRIGHT;
    }

    private boolean isToolModeScaleUnproportional()
    {
        return isToolModeScaleUnproportional(mToolMode);
    }

    private boolean isToolModeScaleUnproportional(ToolMode toolMode)
    {
        return toolMode == SEL_AREA_SCALE_TOP || toolMode == SEL_AREA_SCALE_RIGHT || toolMode == SEL_AREA_SCALE_LEFT || toolMode == SEL_AREA_SCALE_BOTTOM;
    }

    private boolean isToolModeScale(ToolMode toolMode)
    {
        return (isToolModeScaleProportional(toolMode) || isToolModeScaleUnproportional(toolMode));
    }

    /**
     * Loads the image size on first use by awaiting a background task on the calling thread.
     * Failures are logged and leave null, and the value is cached until the selection changes.
     */
    private Dimension getObjSelImgSize()
    {
        if (mObjSelectedImageSize == null && mImagePreviewsCallbacks != null)
        {
            try
            {
                Task.create(Exec.inBackground(), () ->
                {
                    mObjSelectedImageSize = mImagePreviewsCallbacks.getImageSizeOf(mObjSelected);
                    return Result.none();
                }).await();
            } catch (Throwable e)
            {
                Log.e(getClass(), e);
            }
        }
        return mObjSelectedImageSize;
    }

    private void dispatchRotationEnd()
    {
        mListenerTools.onRotateEnd(mObjSelected.getId());
    }

    private void dispatchRotationSet(float newRotation)
    {
        mListenerTools.onRotateSet(mObjSelected.getId(), newRotation);
    }

    /**
     * Ends a gesture. Pending long-press and scale checks are cancelled first so that neither can
     * fire after lift-off, snaps are cleared and their count reported, and then the active tool is
     * finished or the tap is resolved into a selection change.
     */
    private void onTouchUpOrCancel(float xView, float yView)
    {
        if (mRunCheckSwap != null)
        {
            mHandler.removeCallbacks(mRunCheckSwap);
            mRunCheckSwap = null;
        }
        if (mRunCheckScale != null)
        {
            mHandler.removeCallbacks(mRunCheckScale);
            mRunCheckScale = null;
        }

        mAreaSwapSource = null;

        mSnapController.clearSnaps();
        if (mSnapBorderCounter > 0 && mListenerSnapping != null)
        {
            mListenerSnapping.onSnappedBorder(mSnapBorderCounter);
        }

        // A tool is handled/being edited --> don't do anything else
        if (mToolMode != ToolMode.NONE && onTouchUpTool(xView, yView))
        {
            // A finished tool also ends any mark, so the tap logic below does not run for it.
            if (mObjMarked != null)
            {
                mListenerTouchEngine.onRemMark(mObjMarked.getId());
                mObjMarkedLast = mObjMarked;
                mObjMarked = null;
            }
            return;
        }

        // No tool is handled until now
        if (mObjMarked != null) //no tool mode, but mark
        {
            // A tap that starts and ends on the same marked area selects it, or reports a click
            // when it is already selected. Lifting elsewhere only removes the mark.
            mListenerTouchEngine.onRemMark(mObjMarked.getId());

            Area newMarked = pickAreaOnTop(xView, yView, mFilterDefaultPick);

            if (newMarked == mObjMarked)
            {
                if (newMarked != mObjSelected)
                {
                    dispatchSelect(newMarked);
                } else
                {
                    mListenerTouchEngine.onClickSelected(mObjMarked.getId());
                }

            }
            mObjMarkedLast = mObjMarked;
            mObjMarked = null;
        } else if (mToolMode == ToolMode.NONE)
        {
            Area newMarked = pickAreaOnTop(xView, yView, mFilterDefaultPick);
            if (mObjSelected != null)
            {
                if (mObjSelected != newMarked)
                {
                    dispatchSelect(null);
                }
            } else
            {
                TouchLoc upLoc = getDownLoc(xView, yView);
                if (upLoc == mTouchDownLoc)
                {
                    switch (upLoc)
                    {
                        case LEFT_OF_PRJ:
                            mListenerTouchEngine.onClickLeftOfPrj();
                            break;
                        case RIGHT_OF_PRJ:
                            mListenerTouchEngine.onClickRightOfPrj();
                            break;
                        default:
                            break;
                    }
                }
                mTouchDownLoc = TouchLoc.NONE;
            }
        }
    }

    /**
     * Return true if no other mark-operation is required for the swipe operation.
     *
     * @param xView x position in the view
     * @param yView y position in the view
     */
    private boolean onTouchUpTool(float xView, float yView)
    {
        // An unedited tap inside a selected html area, with no other area marked, turns into
        // inner-matrix mode, which ends below as onClickSelected.
        if (mObjSelected != null && (mObjMarked == mObjSelected || mObjMarked == null) && mObjSelected.hasAbstraction(AreaHtml.class)
                && ((mToolMode == SEL_AREA_SWAP_CONTENT && !mIsInToolEditMode) || mToolMode == ToolMode.UNDECIDED))
        {
            mTmpPointValues = convertViewToObjSel(xView, yView);

            float areaWidth = mObjSelected.getWidth();
            float areaHeight = mObjSelected.getHeight();
            if (containsToolInner(areaWidth, areaHeight, mTmpPointValues[0], mTmpPointValues[1]))
            {
                // Assigned directly, bypassing setToolMode, so no tool-mode listener hears this
                // intermediate mode.
                mToolMode = SEL_AREA_INNER_MATRIX;
                setIsEditing(false);
                mIsInToolEditMode = false;
                mark(null);
            }
        }

        switch (mToolMode.type)
        {
            case SEL_AREA_SCALE_TOPLEFT:
            case SEL_AREA_SCALE_TOP:
            case SEL_AREA_SCALE_TOPRIGHT:
            case SEL_AREA_SCALE_LEFT:
            case SEL_AREA_SCALE_RIGHT:
            case SEL_AREA_SCALE_BOTTOMLEFT:
            case SEL_AREA_SCALE_BOTTOM:
            case SEL_AREA_SCALE_BOTTOMRIGHT:
                mListenerTools.onScaleEnd(mObjSelected.getId());
                break;
            case SEL_AREA_ROTATE:
                dispatchRotationEnd();
                break;
            case SEL_AREA_MOVE:
                mListenerTools.onMoveEnd(mObjSelected.getId());
                break;
            case VIEW_CUSTOM:
                Vec2f customSnappedTouchPoint = snapToCustomLines(xView, yView);
                onTouchUpViewToolCustom(customSnappedTouchPoint.x, customSnappedTouchPoint.y);
                break;
            case ANY_AREA_INFO:
                // Info badges of other areas carry their own id, and badges without an id refer to
                // the selection.
                mListenerTools.onAreaInfo(mToolMode.id.isPresent() ? mToolMode.id.get() : mObjSelected.getId());
                break;
            case SEL_AREA_CUSTOM:
                onTouchUpObjToolCustom(mObjSelected.getId());
                break;
            // A swap ends with its long-press end event. Unless editing ended over the selected
            // area, false is returned so that the normal tap handling runs.
            case SEL_AREA_SWAP_CONTENT:
                if (mIsInToolEditMode)
                {
                    mListenerTools.onSwapLongPressEnd();
                }

                Area newMarked = pickAreaOnTop(xView, yView, mFilterDefaultPick);

                if (mObjSelected == null || !mIsInToolEditMode || mObjSelected != newMarked)
                {
                    setToolMode(ToolMode.NONE);
                    return false;
                }
                break;
            case SEL_AREA_INNER_MATRIX:
                // Releasing over a marked partner performs the content swap only when neither area
                // has fixed or variable-background content and the hook allows it. Otherwise a
                // marked partner reports that the swap is not possible, and no partner with no
                // editing reports a click.
                if (mObjMarked != null && !(mObjSelected.getMarkerHelper().isFixedContentSwappable() || mObjMarked.getMarkerHelper().isFixedContentSwappable()
                        || mObjMarked.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND)) && innerMatrixSwapAllowed())
                {
                    mListenerTools.onSwapInnerMatrixDoIt(mObjSelected.getId(), mObjMarked.getId());
                } else if (mObjMarked != null)
                {
                    mListenerTools.onSwapInnerMatrixNotPossible(mObjSelected.getId());
                } else
                {
                    if (!mIsInToolEditMode)
                    {
                        mListenerTouchEngine.onClickSelected(mObjSelected.getId());
                    }
                }
                break;
            default:
                break;
        }
        // The final mode is also reported to the listener here, whether or not setToolMode changed
        // it.
        setToolMode(ToolMode.NONE);

        if (mListenerOnToolModeChanged != null)
        {
            mListenerOnToolModeChanged.onToolModeChanged(mToolMode);
        }

        return true;
    }

    /**
     * Leaving an editing swap sends onSwapLongPressEnd, and switching to NONE ends editing. The
     * onToolModeChanged hook runs only when a tool-mode listener is set.
     */
    private void setToolMode(ToolMode newToolMode)
    {
        if (mToolMode == newToolMode)
        {
            return;
        }
        if (mToolMode == SEL_AREA_SWAP_CONTENT && mIsInToolEditMode)
        {
            mListenerTools.onSwapLongPressEnd();
        }

        mToolMode = newToolMode;

        if (mToolMode == ToolMode.NONE)
        {
            setIsEditing(false);
        }

        if (mListenerOnToolModeChanged != null)
        {
            mListenerOnToolModeChanged.onToolModeChanged(mToolMode);
            onToolModeChanged(mToolMode);
        }
    }

    /**
     * Subclass hook called after the tool mode changes. It does nothing in this class.
     */
    protected void onToolModeChanged(ToolMode newToolMode)
    {

    }

    /**
     * Subclass method so that you can add view-tools.
     *
     * @param xView
     * @param yView
     */
    protected void onTouchDownViewToolCustom(float xView, float yView)
    {
    }

    /**
     * @param xView
     * @param yView
     * @return true if tool exists
     */
    protected boolean onTouchMoveViewToolCustom(float xView, float yView)
    {
        // No custom view tool exists here, so a VIEW_CUSTOM gesture would fall back to a view pan
        // on its first move.
        return false;
    }

    protected void onTouchUpObjToolCustom(String s)
    {
    }

    protected void onTouchUpViewToolCustom(float xView, float yView)
    {
        float pixXviewScaled = xView * mViewMatrixS;
        float pixYViewScaled = yView * mViewMatrixS;
    }

    /**
     * Subclass method so that you can add object-tools.
     *
     * @return true if the touch point is inside object-tool, otherwise no else tests are required anymore. Ensure that your callback concerns the pivot position
     */
    protected boolean containsToolCustom(float xView, float yView)
    {
        return false;
    }

    /**
     * Tests the filter's plane types in order and returns the first plane of the current group
     * whose inset contains the point, or null.
     */
    protected Plane pickPlane(float xView, float yView, SelectionFilterPlane selectionFilterPlane)
    {
        for (int i = 0; i < selectionFilterPlane.getPlaneTypes().length; i++)
        {
            Plane plane = getData().getPlane(mPrjGroupId, selectionFilterPlane.getPlaneTypes()[i]);

            if (plane != null && plane.getInset().asRectF().contains(xView, yView))
            {
                return plane;
            }
        }
        return null;
    }

    /**
     * Collects every matching area under the point and returns the first one after the project's
     * sort, which is treated as the top.
     */
    protected Area pickAreaOnTop(float xView, float yView, SelectionFilterArea areaFilter)
    {
        List<Area> boundingPicks = pickAreas(getGroup(), xView, yView, areaFilter);
        if (boundingPicks.size() < 1)
        {
            return null;
        }

        return getAreaOnTop(boundingPicks);
    }

    /**
     * Sorts a copy, so the caller's list keeps its order.
     */
    private Area getAreaOnTop(List<Area> boundingPicks)
    {
        if (boundingPicks.size() < 1)
        {
            return null;
        }

        List<Area> arr = new ArrayList<>(boundingPicks);
        getData().sort(arr);

        return arr.get(0);
    }

    /**
     * An area whose id the filter blocks never matches, whatever its type.
     */
    private boolean isAreaType(Area area, SelectionFilterArea areaFilter)
    {
        for (AreaType areaType : areaFilter.getAreaTypes())
        {
            if (!areaFilter.isIdBlocked(area.getId()) && areaType == area.getType())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Subclasses can replace this to widen or narrow the areas that picking considers.
     */
    protected List<Area> filterAreas(Group group)
    {
        return group.filterAreasBySubGroupId(mSubGroupFilter);
    }

    /**
     * Returns every area of the group that passes the filter and contains the point in its own
     * rotated frame. Empty image, html and SVG placeholders are dropped unless the filter allows
     * them. The conversion overwrites mTmpPointValues and mTmpRectF.
     */
    private List<Area> pickAreas(Group area, float xView, float yView, SelectionFilterArea areaFilter)
    {
        ArrayList<Area> boundingPicks = new ArrayList<>();

        List<Area> areas = filterAreas(area);
        for (int i = 0; i < areas.size(); i++)
        {
            Area currArea = areas.get(i);
            //we have at least a filter set, so we can check it
            if (areaFilter != null)
            {
                if (areaFilter.appliesTo(currArea)
                        && (areaFilter.getAreaTypes().length <= 0 || isAreaType(currArea, areaFilter))
                        && isObjPickable(currArea)
                        && (areaFilter.isEmptyPlaceholderAllowed()
                        || (currArea.getType() == AreaType.Image ? !currArea.getAbstraction(AreaImage.class).isEmpty() :
                        (currArea.getType() == AreaType.Html ? !currArea.getAbstraction(AreaHtml.class).isEmpty() :
                                (currArea.getType() == AreaType.SVG ? !currArea.getAbstraction(AreaSVG.class).isEmpty() : true)))))
                {
                    this.mTmpPointValues = convertViewToObj(currArea, xView, yView);
                    this.mTmpRectF.set(0, 0, currArea.getWidth(), currArea.getHeight());
                    if (mTmpRectF.contains(mTmpPointValues[0], mTmpPointValues[1]))
                    {
                        boundingPicks.add(currArea);
                    }
                }
                //wide open, no filter is set
            } else
            {
                this.mTmpPointValues = convertViewToObj(currArea, xView, yView);
                this.mTmpRectF.set(0, 0, currArea.getWidth(), currArea.getHeight());
                if (mTmpRectF.contains(mTmpPointValues[0], mTmpPointValues[1]))
                {
                    boundingPicks.add(currArea);
                }
            }
        }
        return boundingPicks;
    }

    /**
     * An area is unpickable only when all six fixed flags are set at once. Any single free
     * property keeps it pickable.
     */
    protected boolean isObjPickable(Area area)
    {
        // coded like this so we don't miss anything in case a new marker is added and we don't use it here
        return !(area.getMarkerHelper().isFixedRemovalContent() && area.getMarkerHelper()
                .isFixedRemovalArea() && area.getMarkerHelper().isFixedRotation() && area.getMarkerHelper()
                .isFixedTopLeft() &&
                area.getMarkerHelper().isFixedWidthHeight() && area.getMarkerHelper().isFixedZ());
    }

    /**
     * Example: an image of 400x300 in a 1000x600 view without padding gives 600/300 = 2, and 800
     * fits the width, so the result is 2. An image of 400x100 first gives 6, but 2400 exceeds
     * 1000, so the result is 2.5. Swapped projects exchange width and height first.
     */
    protected final float computeFillScale(float rotImageWidth, float rotImageHeight, int viewWidth, int viewHeight,
                                           boolean considerPadding)
    {
    /*
    preserving aspect ratio for scaling image to fit inside the view:
    the image is scaled to fit the available height; if it then exceeds the available width,
    it is scaled to fit the available width instead.
     */
        float imageWidth;
        float imageHeight;
        float widthAvailable;
        float heightAvailable;

        if (isProjectWidthHeightSwapped())
        {
            imageWidth = rotImageHeight;
            imageHeight = rotImageWidth;
        } else
        {
            imageWidth = rotImageWidth;
            imageHeight = rotImageHeight;
        }

        if (considerPadding)
        {
            heightAvailable = viewHeight - mPaddingTop - mPaddingBottom;
            widthAvailable = viewWidth - mPaddingLeft - mPaddingRight;
        } else
        {
            widthAvailable = viewWidth;
            heightAvailable = viewHeight;
        }

        float scaleFactor = heightAvailable / imageHeight;
        if (scaleFactor * imageWidth > widthAvailable)
        {
            scaleFactor = widthAvailable / imageWidth;
        }

        return scaleFactor;
    }

    /**
     * Uses the current viewport size stored by the base class.
     */
    public float computeFillScale(float innerWidthScale, float innerHeightScale, boolean considerPadding)
    {
        return computeFillScale(innerWidthScale, innerHeightScale, mViewPortWidth, mViewPortHeight, considerPadding);
    }

    protected float getPrjWidthToResetViewMatrix()
    {
        return getFullRectCut().width();
    }

    protected float getPrjHeightToResetViewMatrix()
    {
        return getFullRectCut().height();
    }

    /**
     * Skipped while fullscreen. Otherwise it fits the project into the padded viewport, and the
     * fullscreen flag turns on when the animation callback runs, or right away when
     * setScaleTranslate returns false.
     */
    private boolean setMinMaxZoomAndCenterView(int viewPortWidth, int vieportHeight, boolean animated,
                                               boolean dispatchOnlyToGestureListener)
    {
        if (mIsViewFullscreen)
        {
            return false;
        }

        Boolean ret = setMinMaxZoomAndCenterView(getPrjWidthToResetViewMatrix(), getPrjHeightToResetViewMatrix(),
                viewPortWidth, vieportHeight, animated, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setIsViewFullscreen(true);
                    }
                }, dispatchOnlyToGestureListener);
        if (!ret)
        {
            //callback was not called
            setIsViewFullscreen(true);
        }
        return ret;
    }

    private boolean setMinMaxZoomAndCenterView(int viewPortWidth, int vieportHeight, boolean animated)
    {
        return setMinMaxZoomAndCenterView(viewPortWidth, vieportHeight, animated, false);
    }

    /**
     * Scales the inner size to fit and puts its centre point at the centre of the padded viewport.
     * Example: viewport width 1000 with 8-pixel paddings gives 500, and inner width 800 at scale
     * 1.2 gives tX = 500 - 400 * 1.2 = 20.
     */
    protected boolean setMinMaxZoomAndCenterView(float innerViewWidth, float innerViewHeight, int viewPortWidth,
                                                 int viewPortHeight, boolean animated, Runnable callback, boolean dispatchOnlyToGestureListener)
    {
        if (getGroup() == null)
        {
            return false;
        }

        float scale = computeFillScale(innerViewWidth, innerViewHeight, viewPortWidth, viewPortHeight, true);

        float tX = (mPaddingLeft + (viewPortWidth - mPaddingLeft - mPaddingRight) / 2f - getPrjLeftToResetViewMatrix(innerViewWidth) * scale);
        float tY = (mPaddingTop + (viewPortHeight - mPaddingTop - mPaddingBottom) / 2f - getPrjTopToResetViewMatrix(innerViewHeight) * scale);

        return mGDviewMatrix.setScaleTranslate(scale, scale, tX, tY, animated, callback);
    }

    protected float getPrjLeftToResetViewMatrix(float widthInnerView)
    {
        return widthInnerView / 2f;
    }

    protected float getPrjTopToResetViewMatrix(float heightInnerView)
    {
        return heightInnerView / 2f;
    }

    /**
     * Fits the view to one area's bounds using a uniform margin.
     */
    private final boolean setMinMaxZoomAndCenterView(Area area, int viewWidth, int viewHeight, boolean animated,
                                                     Float marginAccordingToOrientation, Runnable callback)
    {
        return setMinMaxZoomAndCenterView(getBounds(area), viewWidth, viewHeight, animated,
                marginAccordingToOrientation, null, callback);
    }

    /**
     * Centers the given rect in the view. If padding is null, the view paddings are considered instead.
     *
     * @param innerRectViewScaleRelated
     * @param viewWidth
     * @param viewHeight
     * @param animated
     * @param padding
     * @param callback
     * @return
     */
    private final boolean setMinMaxZoomAndCenterView(RectF innerRectViewScaleRelated, int viewWidth, int viewHeight,
                                                     boolean animated, Float padding, Float paddingForOrientationDependent, Runnable callback
    )
    {
        // Zooming to a rect always leaves fullscreen, before anything else is checked.
        setIsViewFullscreen(false);

        if (getGroup() == null)
        {
            return false;
        }

        boolean considerPadding;

        // A null margin means the view paddings are used through computeFillScale. A given margin
        // is applied on each side and the paddings are ignored.
        if (padding == null)
        {
            padding = 0f;
            considerPadding = true;
        } else
        {
            considerPadding = false;
        }

        mTmpPointValues[0] = (innerRectViewScaleRelated.width() + 0) / 2 + innerRectViewScaleRelated.left;
        mTmpPointValues[1] = innerRectViewScaleRelated.height() / 2 + innerRectViewScaleRelated.top;

        //no it is not initialized elsewhere
        mTmpMatrix1.reset();
        // The rect's centre is rotated with the project rotation about the cut rect's centre, so
        // it matches what is drawn.
        mTmpMatrix1.postRotate(getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
        mTmpMatrix1.mapPoints(mTmpPointValues);

        float innerWidth = innerRectViewScaleRelated.width();
        float innerHeight = innerRectViewScaleRelated.height();

        // The orientation-dependent margin narrows the width, and the tX computation below shifts
        // the centre left by half of it.
        int availableWidth = (int) (viewWidth - padding * 2 - (paddingForOrientationDependent != null ? Math.abs(paddingForOrientationDependent) : 0));
        int availableHeight = (int) (viewHeight - padding * 2);

        float scale = computeFillScale(innerWidth, innerHeight, availableWidth, availableHeight, considerPadding);

        float tX = viewWidth / 2 - mTmpPointValues[0] * scale - (paddingForOrientationDependent != null ? paddingForOrientationDependent / 2 : 0);
        float tY = viewHeight / 2 - mTmpPointValues[1] * scale;

        return mGDviewMatrix.setScaleTranslate(scale, scale, tX, tY, animated, callback);
    }

    /**
     * must be called on first resize
     */
    private void resetMinMaxZoom()
    {
        float min = computeFillScale(getPrjWidthToResetViewMatrix(), getPrjHeightToResetViewMatrix(), mViewPortWidth, mViewPortHeight, true);
        mGDviewMatrix.setMinScale(min / 2);
        mGDviewMatrix.setMaxScale(min * 8);
    }

    @Override
    protected void onInitialized()
    {
        // The base class runs its own initialisation before the limits are computed from the
        // now-known viewport.
        super.onInitialized();

        resetMinMaxZoom();
    }

    @Override
    public void resetViewMatrix(boolean animated)
    {
        resetViewMatrix(animated, false);
    }

    @Override
    public void resetViewMatrix(boolean animated, boolean dispatchOnlyToGestureListener)
    {
        // Before initialisation the viewport size is unknown, so the reset is skipped.
        if (!isInitialized())
        {
            return;
        }
        // Clearing the flag first lets the inner overload run, since it returns early while
        // fullscreen.
        mIsViewFullscreen = false;
        setMinMaxZoomAndCenterView(mViewPortWidth, mViewPortHeight, animated, dispatchOnlyToGestureListener);
    }

    @Override
    public void resetViewMatrix(boolean animated, Area area, Float panBackground)
    {
        resetViewMatrix(animated, getBounds(area), panBackground, null);
    }

    public void resetViewMatrix(boolean animated, RectF translateRect, Float panBackground,
                                Float marginAccordingToOrientation)
    {
        if (!isInitialized())
        {
            return;
        }

        mIsViewFullscreen = false;
        setMinMaxZoomAndCenterView(translateRect, mViewPortWidth, mViewPortHeight, animated, panBackground, marginAccordingToOrientation, null);
    }

    public boolean isViewFullscreen()
    {
        return mIsViewFullscreen;
    }

    /**
     * Notifies the fullscreen listener only when the value actually changes.
     */
    protected void setIsViewFullscreen(boolean value)
    {
        boolean lastIsFullScreen = mIsViewFullscreen;

        mIsViewFullscreen = value;

        if (value != lastIsFullScreen && mListenerOnFullscreenChanged != null)
        {
            mListenerOnFullscreenChanged.onFullscreenChanged(value);
        }
    }

    @Override
    public int getViewportWidth()
    {
        return mViewPortWidth;
    }

    @Override
    public int getViewportHeight()
    {
        return mViewPortHeight;
    }

    @Override
    public void setTouchModeNormal()
    {
        mTouchMode = TouchMode.DEFAULT;
    }

    /**
     * The filter decides what onTouchDnD marks. The mode stays until setTouchModeNormal.
     */
    @Override
    public void setTouchModeDnD(ISelectionFilter filter)
    {
        mTouchMode = TouchMode.DRAG_AND_DROP;
        mFilterDnD = filter;
    }

    @Override
    public boolean isTouchModeDnD()
    {
        return mTouchMode == TouchMode.DRAG_AND_DROP;
    }

    @Override
    public Area getObjSelected()
    {
        return mObjSelected;
    }

    @Override
    public String getObjSelectedId()
    {
        return mObjSelected == null ? null : mObjSelected.getId();
    }

    @Override
    public Area getObjMarked()
    {
        return mObjMarked;
    }

    @Override
    public String getObjMarkedId()
    {
        return mObjMarked == null ? null : mObjMarked.getId();
    }

    @Override
    public String getObjMarkedLastId()
    {
        return mObjMarkedLast == null ? null : mObjMarkedLast.getId();
    }

    /**
     * Clears both the area mark, with notification, and any plane mark.
     */
    @Override
    public void remMark()
    {
        mark(null);
        mListenerOnMarkPlane.onClearPlaneMark();
    }

    @Override
    public float getLastXView()
    {
        return mLastXView;
    }

    @Override
    public float getLastYView()
    {
        return mLastYView;
    }

    @Override
    public void setListenerViewMatrix(ListenerViewMatrix listener)
    {
        mListenerViewMatrix = listener;
    }

    /**
     * The new paddings take effect at the next fill-scale computation or view reset, not
     * immediately.
     */
    @Override
    public void setPadding(float pl, float pt, float pr, float pb)
    {
        mPaddingLeft = pl;
        mPaddingTop = pt;
        mPaddingRight = pr;
        mPaddingBottom = pb;
    }

    protected float getPaddingLeft()
    {
        return mPaddingLeft;
    }

    protected float getPaddingTop()
    {
        return mPaddingTop;
    }

    protected float getPaddingRight()
    {
        return mPaddingRight;
    }

    protected float getPaddingBottom()
    {
        return mPaddingBottom;
    }

    /**
     * Subclass hook called after each view matrix change caused by a gesture. It does nothing in
     * this class.
     */
    protected void onViewMatrixChangedByGD(IMatrix matrix)
    {

    }

    /**
     * The scale that fits the whole project into the viewport, with or without paddings.
     */
    @Override
    public float getFullViewportScale(boolean considerPadding)
    {
        return computeFillScale(getPrjWidthToResetViewMatrix(), getPrjHeightToResetViewMatrix(), mViewPortWidth,
                mViewPortHeight, considerPadding);
    }

    @Override
    public void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info)
    {
        mAreaInfos.add(area, info);
    }

    @Override
    public void clearAreaInfos()
    {
        mAreaInfos.clear();
    }

    @Override
    public void remAreaInfo(String id)
    {

    }

    /**
     * Receives every tool start, set, end and swap event. It must be set before the first gesture,
     * since it is called without a null check.
     */
    public void setListenerTools(ListenerTools listener)
    {
        mListenerTools = listener;
    }

    public void setListenerOnMarkPlane(ListenerOnMarkPlane listener)
    {
        mListenerOnMarkPlane = listener;
    }

    public void setListenerOnToolModeChanged(ListenerOnToolModeChanged listener)
    {
        mListenerOnToolModeChanged = listener;
    }

    /**
     * onSnappedBorder is guarded, but onSnapBorder is called without a null check while snapping.
     */
    public void setListenerSnapping(ListenerSnapping listenerSnapping)
    {
        mListenerSnapping = listenerSnapping;
    }

    /**
     * adds +1 for any border touch (left, right, top, bottom size, x and y) where the
     * border is the binding. So if the tip of a right bottom corner is pulled back for 5 units of both
     * x and y axes, the result will be +2 (right size clamping, bottom side clamping). In this case
     * the point will be rescaled for +2 so that the diagonal drawn from the touch down point for this
     * point will cross the corner of the fixed contet.
     *
     * @param touchDownPointObjScale1
     * @return
     */
    private int borderSnap_scale_corners(float[] touchDownPointObjScale1)
    {
        // this point has rotation offset etc already included
        // -> 0,0 can be a positive or negative coordinate
        float xObj = touchDownPointObjScale1[0];
        // Projects the finger onto the line through the area's centre along the dragged diagonal,
        // then pulls the projection into the snap bands: between safe and cut it moves just inside
        // safe, and between cut and bleed just outside bleed. The 0.001 offset puts the result
        // outside the band, so a second call does not count it again.
        float yObj = touchDownPointObjScale1[1];

        // we have to compute the new corner position to modify the viewcoordinates so that the inner corner
        // on the xObj is on the bleed/cut/... border
        // with respect of the rotation. so we start with the old corner of the fixed content including rotation
        // our toolpoint with touch offset (how you dragged the corner) and the rotated object pivot point
        // which is object center. it is obvious, that this line is perpendicular on the line drawn from
        // the objects center and the tool point

        float r = mObjSelected.getRotation();
        r += 360;
        r = r % 360;

        this.mTouchDownSnappingX = mObjSelected.getLeft() + mObjSelected.getWidth() * 0.5f;
        this.mTouchDownSnappingY = mObjSelected.getTop() + mObjSelected.getHeight() * 0.5f;

        float w;
        float h;

        // Only multiples of 90 reach this method. At 0 or 180 the diagonal uses width and height,
        // at 90 or 270 they are swapped with a sign change.
        if (r % 180 == 0)
        {
            w = mObjSelected.getWidth();
            h = mObjSelected.getHeight();
        } else
        {
            w = -mObjSelected.getHeight();
            h = mObjSelected.getWidth();
        }

        //correct sign for scaling direction
        if (mToolMode != SEL_AREA_SCALE_TOPLEFT && mToolMode != SEL_AREA_SCALE_BOTTOMRIGHT)
        {
            h = -h;
        }

        // Example at rotation 0 with a 200x100 area centred at (100,50): for the top-left handle
        // m1 = 0.5, b1 = 0 and m2 = -2. A finger at (220,100) projects to xt = 540 / 2.5 = 216 and
        // yt = 108.
        float m1 = h / w;
        float m2 = -1 / m1;


        // comp linear function b
        float b1 = -m1 * mTouchDownSnappingX + mTouchDownSnappingY;


        // now compute the x intersection point with respect of having both lines same offset
        // yt = m2 * xo + (y-m*x)
        // with yt = m1 * xo + b1
        // we get: (b1-((y-m*x))/(m2-m1) = xo = (yt - (y-m2*x)) / (m2 - m1)
        float xt = (-m2 * xObj + yObj - b1) / (m1 - m2);
        // The projected point always lies on the diagonal, so later corrections recompute the
        // other coordinate from the same line.
        float yt = m1 * xt + b1;

        // compare borders
        int corrections = 0;

        /* SAFE */

        // means right snap min
        if (xt > getFullRectSafe().right && xt <= getFullRectCut().right)
        {
            xt = getFullRectSafe().right - .001f;
            yt = m1 * xt + b1;
            corrections++;
        }
        // means right snap max
        if (xt > getFullRectCut().right && xt < getFullRectBleed().right)
        {
            xt = getFullRectBleed().right + .001f;
            yt = m1 * xt + b1;
            corrections++;
        }
        // means left snap min
        if (xt < getFullRectSafe().left && xt >= getFullRectCut().left)
        {
            xt = getFullRectSafe().left + .001f;
            yt = m1 * xt + b1;
            corrections++;
        }
        // means left snap max
        if (xt < getFullRectCut().left && xt > getFullRectBleed().left)
        {
            xt = getFullRectBleed().left - .001f;
            yt = m1 * xt + b1;
            corrections++;
        }
        // means bottom snap min
        if (yt > getFullRectSafe().bottom && yt <= getFullRectCut().bottom)
        {
            yt = getFullRectSafe().bottom - .001f;
            xt = (yt - b1) / m1;
            corrections++;
        }
        // means bottom snap max
        if (yt > getFullRectCut().bottom && yt < getFullRectBleed().bottom)
        {
            yt = getFullRectBleed().bottom + .001f;
            xt = (yt - b1) / m1;
            corrections++;
        }

        // means top snap min
        if (yt < getFullRectSafe().top && yt >= getFullRectCut().top)
        {
            yt = getFullRectSafe().top + .001f;
            xt = (yt - b1) / m1;
            corrections++;
        }
        // means top snap max
        if (yt < getFullRectCut().top && yt > getFullRectBleed().top)
        {
            yt = getFullRectBleed().top - .001f;
            xt = (yt - b1) / m1;
            corrections++;
        }


        touchDownPointObjScale1[0] = xt;
        touchDownPointObjScale1[1] = yt;

        return corrections;
    }

    private void borderSnap_scale_corners_justEnlarge(float[] touchDownPointObjScale1)
    {

        // this point has rotation offset etc already included
        // -> 0,0 can be a positive or negative coordinate
        float xObj = touchDownPointObjScale1[0];
        // Second-stage snap: a point between the safe and bleed lines is moved along the diagonal
        // onto the bleed edge itself, so the area is enlarged to the bleed instead of shrunk.
        float yObj = touchDownPointObjScale1[1];

        // we have to compute the new corner position to modify the viewcoordinates so that the inner corner
        // on the xObj is on the bleed/cut/... border
        // with respect of the rotation. so we start with the old corner of the fixed content including rotation
        // our toolpoint with touch offset (how you dragged the corner) and the rotated object pivot point
        // which is object center. it is obvious, that this line is perpendicular on the line drawn from
        // the objects center and the tool point

        float r = mObjSelected.getRotation();
        r += 360;
        r = r % 360;

        this.mTouchDownSnappingX = mObjSelected.getLeft() + mObjSelected.getWidth() * 0.5f;
        this.mTouchDownSnappingY = mObjSelected.getTop() + mObjSelected.getHeight() * 0.5f;

        float w;
        float h;

        if (r % 180 == 0)
        {
            w = mObjSelected.getWidth();
            h = mObjSelected.getHeight();
        } else
        {
            w = -mObjSelected.getHeight();
            h = mObjSelected.getWidth();
        }

        //correct sign for scaling direction
        if (mToolMode != SEL_AREA_SCALE_TOPLEFT && mToolMode != SEL_AREA_SCALE_BOTTOMRIGHT)
        {
            h = -h;
        }

        float m1 = h / w;
        float m2 = -1 / m1;


        // comp linear function b
        float b1 = -m1 * mTouchDownSnappingX + mTouchDownSnappingY;


        // now compute the x intersection point with respect of having both lines same offset
        // yt = m2 * xo + (y-m*x)
        // with yt = m1 * xo + b1
        // we get: (b1-((y-m*x))/(m2-m1) = xo = (yt - (y-m2*x)) / (m2 - m1)
        float xt = (-m2 * xObj + yObj - b1) / (m1 - m2);
        // The pass runs twice because moving along the diagonal to fix one axis can push the other
        // axis into a band.
        float yt = m1 * xt + b1;

        for (int i = 0; i < 2; i++)
        {
            // compare borders
            // means right snap
            if (xt > getFullRectSafe().right && xt < getFullRectBleed().right)
            {
                xt = getFullRectBleed().right;
                yt = m1 * xt + b1;
            }
            // means left snap
            if (xt < getFullRectSafe().left && xt > getFullRectBleed().left)
            {
                xt = getFullRectBleed().left;
                yt = m1 * xt + b1;
            }
            // means bottom snap
            if (yt > getFullRectSafe().bottom && yt < getFullRectBleed().bottom)
            {
                yt = getFullRectBleed().bottom;
                xt = (yt - b1) / m1;
            }
            // means top snap
            if (yt < getFullRectSafe().top && yt > getFullRectBleed().top)
            {
                yt = getFullRectBleed().top;
                xt = (yt - b1) / m1;
            }
        }


        touchDownPointObjScale1[0] = xt;
        touchDownPointObjScale1[1] = yt;

    }

    /**
     * Snaps each coordinate of a side-handle point on its own. A value between safe and cut
     * becomes the safe line, and a value between cut and bleed becomes the bleed line. For
     * example, with safe bottom 90, cut 100 and bleed 110, y 95 becomes 90 and y 105 becomes 110.
     */
    private boolean borderSnap_scale_sides(float[] touchDownPointObjScale1)
    {
        // this point has rotation offset etc already included
        // -> 0,0 can be a positive or negative coordinate
        boolean isSnapping = false;
        float xObj = touchDownPointObjScale1[0];
        float yObj = touchDownPointObjScale1[1];


        // means bottom snap min
        if (yObj > getFullRectSafe().bottom && yObj <= getFullRectCut().bottom)
        {
            yObj = getFullRectSafe().bottom;
            isSnapping = true;
        }
        // means bottom snap max
        if (yObj > getFullRectCut().bottom && yObj <= getFullRectBleed().bottom)
        {
            yObj = getFullRectBleed().bottom;
            isSnapping = true;

        }
        // means top snap min
        if (yObj < getFullRectSafe().top && yObj >= getFullRectCut().top)
        {
            yObj = getFullRectSafe().top;
            isSnapping = true;
        }
        // means top snap max
        if (yObj < getFullRectCut().top && yObj >= getFullRectBleed().top)
        {
            yObj = getFullRectBleed().top;
            isSnapping = true;
        }
        // means left snap min
        if (xObj < getFullRectSafe().left && xObj >= getFullRectCut().left)
        {
            xObj = getFullRectSafe().left;
            isSnapping = true;
        }
        // means left snap max
        if (xObj < getFullRectCut().left && xObj >= getFullRectBleed().left)
        {
            xObj = getFullRectBleed().left;
            isSnapping = true;
        }
        // means right snap min
        if (xObj > getFullRectSafe().right && xObj <= getFullRectCut().right)
        {
            xObj = getFullRectSafe().right;
            isSnapping = true;
        }
        // means right snap max
        if (xObj > getFullRectCut().right && xObj <= getFullRectBleed().right)
        {
            xObj = getFullRectBleed().right;
            isSnapping = true;
        }


        touchDownPointObjScale1[0] = xObj;
        touchDownPointObjScale1[1] = yObj;

        return isSnapping;

    }

    protected boolean borderSnap_move(float[] touchDownPointView, RectF boundsViewRel, Area area)
    {
        // this point has rotation offset etc already included
        // -> 0,0 can be a positive or negative coordinate
        boolean isSnapping = false;

        // left edge: snap to safe border
        if (boundsViewRel.left < getFullRectSafe().left && boundsViewRel.left > getFullRectCut().left)
        {
            // Each edge is shifted onto the nearest safe or bleed line in its band, including
            // edges that crossed to the far side of the page. For example, with safe left 10, cut
            // 0 and bleed -10, a left edge at 5 shifts the position by +5.
            touchDownPointView[0] += getFullRectSafe().left - boundsViewRel.left;
            isSnapping = true;
        }
        // left edge: snap to bleed border
        else if (boundsViewRel.left < getFullRectCut().left && boundsViewRel.left > getFullRectBleed().left)
        {
            touchDownPointView[0] -= boundsViewRel.left - getFullRectBleed().left;
            isSnapping = true;

        }
        // left edge near the right border
        else if (boundsViewRel.left > getFullRectSafe().right && boundsViewRel.left < getFullRectBleed().right)
        {
            if (boundsViewRel.left < getFullRectCut().right)
            {
                touchDownPointView[0] -= boundsViewRel.left - getFullRectSafe().right;
            } else
            {
                touchDownPointView[0] += getFullRectBleed().right - boundsViewRel.left;
            }
            isSnapping = true;
        }

        // right edge: snap to safe border
        if (boundsViewRel.right > getFullRectSafe().right && boundsViewRel.right < getFullRectCut().right)
        {
            touchDownPointView[0] -= boundsViewRel.right - getFullRectSafe().right;
            isSnapping = true;
        }
        // right edge: snap to bleed border
        else if (boundsViewRel.right > getFullRectCut().right && boundsViewRel.right < getFullRectBleed().right)
        {
            touchDownPointView[0] += getFullRectBleed().right - boundsViewRel.right;
            isSnapping = true;
        }
        // right edge near the left border
        else if (boundsViewRel.right < getFullRectSafe().left && boundsViewRel.right > getFullRectBleed().left)
        {
            if (boundsViewRel.right < getFullRectCut().left)
            {
                touchDownPointView[0] -= boundsViewRel.right - getFullRectBleed().left;
            } else
            {
                touchDownPointView[0] += getFullRectSafe().left - boundsViewRel.right;
            }
            isSnapping = true;
        }


        // bottom edge: snap to safe border
        if (boundsViewRel.bottom > getFullRectSafe().bottom && boundsViewRel.bottom < getFullRectCut().bottom)
        {
            touchDownPointView[1] -= boundsViewRel.bottom - getFullRectSafe().bottom;
            isSnapping = true;
        }
        // bottom edge: snap to bleed border
        else if (boundsViewRel.bottom > getFullRectCut().bottom && boundsViewRel.bottom < getFullRectBleed().bottom)
        {
            touchDownPointView[1] += getFullRectBleed().bottom - boundsViewRel.bottom;
            isSnapping = true;
        }
        // bottom edge near the top border
        else if (boundsViewRel.bottom < getFullRectSafe().top && boundsViewRel.bottom > getFullRectBleed().top)
        {
            if (boundsViewRel.bottom < getFullRectCut().top)
            {
                touchDownPointView[1] -= boundsViewRel.bottom - getFullRectBleed().top;
            } else
            {
                //value decreases upwards
                touchDownPointView[1] += getFullRectSafe().top - boundsViewRel.bottom;
            }
            isSnapping = true;
        }


        // top edge: snap to safe border
        if (boundsViewRel.top < getFullRectSafe().top && boundsViewRel.top > getFullRectCut().top)
        {
            touchDownPointView[1] += getFullRectSafe().top - boundsViewRel.top;
            isSnapping = true;
        }
        // top edge: snap to bleed border
        else if (boundsViewRel.top < getFullRectCut().top && boundsViewRel.top > getFullRectBleed().top)
        {
            touchDownPointView[1] -= boundsViewRel.top - getFullRectBleed().top;
            isSnapping = true;
        }
        // top edge near the bottom border
        else if (boundsViewRel.top > getFullRectSafe().bottom && boundsViewRel.top < getFullRectBleed().bottom)
        {
            if (boundsViewRel.top < getFullRectCut().bottom)
            {
                touchDownPointView[1] -= boundsViewRel.top - getFullRectSafe().bottom;
            } else
            {
                touchDownPointView[1] += getFullRectBleed().bottom - boundsViewRel.top;
            }
            isSnapping = true;
        }


        return isSnapping;
    }

    /**
     * Chooses tool sides that stay in the viewport and away from the avoid rect: the move tool
     * tries RIGHT, LEFT, TOP and then RIGHT_INSIDE. The rotate tool tries BOTTOM, LEFT, TOP and
     * then BOTTOM_INSIDE, skipping the move tool's side. The listener hears only real changes.
     */
    private void relocateToolsIfNeeded()
    {
        if (this.mObjSelected == null)
        {
            return;
        }
        OutsideToolLocation currLocMove = mToolLocMove;
        this.mToolLocMove = OutsideToolLocation.RIGHT;
        getToolViewportLoc(this.mToolLocMove, mTmpPointValues);

        if (isToolLocOutsideViewport(mTmpPointValues) || isToolLocHittingAvoidRect(mTmpPointValues))
        {
            this.mToolLocMove = OutsideToolLocation.LEFT;
        }
        // Each fallback is re-measured before the next test, so a side is kept only if its own
        // position passes.
        getToolViewportLoc(this.mToolLocMove, mTmpPointValues);

        if (isToolLocOutsideViewport(mTmpPointValues) || isToolLocHittingAvoidRect(mTmpPointValues))
        {
            this.mToolLocMove = OutsideToolLocation.TOP;
        }
        getToolViewportLoc(this.mToolLocMove, mTmpPointValues);

        if (isToolLocOutsideViewport(mTmpPointValues))
        {
            this.mToolLocMove = OutsideToolLocation.RIGHT_INSIDE;
        }

        //dispatch only if changed
        if (this.mListenerOnChangedLocTool != null
                && this.mToolLocMove != currLocMove)
        {
            mListenerOnChangedLocTool.onChangeToolLocMove(mToolLocMove);
        }

        if (mOutsideToolRotateEnabled)
        {
            currLocMove = this.mToolLocRotate;
            this.mToolLocRotate = OutsideToolLocation.BOTTOM;
            getToolViewportLoc(this.mToolLocRotate, this.mTmpPointValues);

            if (isToolLocOutsideViewport(mTmpPointValues) || isToolLocHittingAvoidRect(mTmpPointValues))
            {
                this.mToolLocRotate = OutsideToolLocation.LEFT;
            }
            getToolViewportLoc(this.mToolLocRotate, mTmpPointValues);

            // The rotate tool must not share the move tool's side, in addition to the viewport and
            // avoid-rect tests.
            if (mToolLocRotate == this.mToolLocMove || isToolLocOutsideViewport(mTmpPointValues) || isToolLocHittingAvoidRect(mTmpPointValues))
            {
                this.mToolLocRotate = OutsideToolLocation.TOP;
            }
            getToolViewportLoc(this.mToolLocRotate, mTmpPointValues);

            if (mToolLocRotate == this.mToolLocMove || isToolLocOutsideViewport(mTmpPointValues) || isToolLocHittingAvoidRect(mTmpPointValues))
            {
                this.mToolLocRotate = OutsideToolLocation.BOTTOM_INSIDE;
                // When the move tool already sits inside, the rotate tool goes back to BOTTOM
                // rather than also moving inside.
                if (mToolLocMove == OutsideToolLocation.RIGHT_INSIDE)
                {
                    this.mToolLocRotate = OutsideToolLocation.BOTTOM;
                }
            }

            //dispatch only if changed
            if (this.mListenerOnChangedLocTool != null
                    && this.mToolLocRotate != currLocMove)
            {
                mListenerOnChangedLocTool.onChangeToolLocRotate(mToolLocRotate);
            }
        }
    }

    /**
     * Computes a tool's centre in viewport pixels: the unrotated point beside the area is rotated
     * with the area about its centre, then with the project about the cut centre, and finally
     * mapped through the view matrix.
     */
    private void getToolViewportLoc(OutsideToolLocation l, float[] xy)
    {
        float raw_Left = mObjSelected.getLeft();
        float raw_Top = mObjSelected.getTop();
        float raw_width = mObjSelected.getWidth();
        float raw_height = mObjSelected.getHeight();
        // the view related off set

        float offsetPix = (mOutsideToolOffset / mViewMatrixS);

        switch (l)
        {
            case LEFT:
                xy[0] = raw_Left - offsetPix;
                xy[1] = raw_Top + (raw_height / 2f);
                break;
            case TOP:
                xy[0] = raw_Left + (raw_width / 2f);
                xy[1] = raw_Top - offsetPix;
                break;
            case RIGHT:
                xy[0] = raw_Left + raw_width + offsetPix;
                xy[1] = raw_Top + (raw_height / 2f);
                break;
            case RIGHT_INSIDE:
                break;
            case BOTTOM:
                xy[0] = raw_Left + (raw_width / 2f);
                xy[1] = offsetPix + raw_Top + raw_height;
                break;
        }
        mTmpMatrix1.setRotate(mObjSelected.getRotation(), raw_Left + raw_width / 2f, raw_Top + raw_height / 2f);
        mTmpMatrix1.postRotate(getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
        mTmpMatrix1.mapPoints(xy);
        mViewMatrix.mapPoints(xy);
    }

    /**
     * A tool counts as outside when any part of its circle of mToolRadius crosses a viewport edge.
     */
    private boolean isToolLocOutsideViewport(float[] mTmpPoints)
    {
        return mTmpPoints[0] - mToolRadius < 0 || mTmpPoints[0] + mToolRadius > mViewPortWidth
                || mTmpPoints[1] - mToolRadius < 0 || mTmpPoints[1] + mToolRadius > mViewPortHeight;
    }

    /**
     * The avoid rect is grown by the tool radius, so a tool whose centre is outside but whose
     * circle would overlap still counts as hitting it.
     */
    private boolean isToolLocHittingAvoidRect(float[] mTmpPointValues)
    {
        if (mRectToAvoidPlacingTools == null)
        {
            return false;
        }
        float toolRadius = mToolRadius;
        mTmpRectF.set(mRectToAvoidPlacingTools.left - toolRadius, mRectToAvoidPlacingTools.top - toolRadius, mRectToAvoidPlacingTools.right + toolRadius, mRectToAvoidPlacingTools.bottom + toolRadius);

        return mTmpRectF.contains(mTmpPointValues[0], mTmpPointValues[1]);
    }

    public void setListenerOnChangedLocTool(ListenerOnChangedLocTool mListenerOnChangedLocTool)
    {
        this.mListenerOnChangedLocTool = mListenerOnChangedLocTool;
    }

    public void setListenerOnEditingMode(ListenerOnEditingMode onEditingMode)
    {
        this.mOnEditingMode = onEditingMode;
    }

    public ToolMode getToolMode()
    {
        return this.mToolMode;
    }


    /**
     * Storing a new avoid rect recomputes the tool locations immediately, which may notify the
     * location listener.
     */
    public void setRectToAvoidPlacingTools(RectF rectViewRelated)
    {
        mRectToAvoidPlacingTools = rectViewRelated;
        //trigger recalculating
        relocateToolsIfNeeded();
    }

    public float getViewScale()
    {
        return this.mViewMatrixS;
    }


    public void setForCustomToolSnapLinesV(List<Float> mSnapLinesV)
    {
        mCustomSnapLinesV = mSnapLinesV;
    }

    public void setForCustomToolCustomSnapLinesH(List<Float> mSnapLinesH)
    {
        mCustomSnapLinesH = mSnapLinesH;
    }

    /**
     * Added to every custom snap line before comparing, letting lines given in one coordinate
     * space be used in another.
     */
    public void setSnapOffset(float offsetX, float offsetY)
    {
        mSnapOffsetX = offsetX;
        mSnapOffsetY = offsetY;
    }

    @Override
    protected void onSetProjectGroupId(GroupId id, GroupId optionalId)
    {
        // The reset is posted to mHandler so that it runs after layout has set the viewport size
        // for the new group.
        super.onSetProjectGroupId(id, optionalId);
        //make sure to post the event after layout it done
        mHandler.post(() -> resetViewMatrix(true));
    }

    public void setListenerOnFullscreenChanged(ListenerOnFullscreenChanged listener)
    {
        mListenerOnFullscreenChanged = listener;
    }

    /**
     * Snaps within 3 degrees of a multiple of 90. Java's % keeps the sign, so 92 gives rest 2 and
     * becomes 90, 88 gives rest 88 and becomes 90, 45 stays, -1 becomes 0, and -88 becomes -90.
     */
    private float snapEveryAngle(float angle)
    {
        float snapTarget = ROTATION_SNAPPING_DEGREE;
        float rest = angle % ROTATION_SNAPPING_DEGREE;
        if (rest > 0)
        {
            if (rest < ROTATION_TOLERANCE_TO_SNAP_DEGREE)
            {
                return angle - rest;
            }
            if (!(rest > ROTATION_SNAPPING_DEGREE - ROTATION_TOLERANCE_TO_SNAP_DEGREE))
            {
                return angle;
            }
        } else
        {
            if (rest > -ROTATION_TOLERANCE_TO_SNAP_DEGREE)
            {
                return angle - rest;
            }
            if (!(rest < -(ROTATION_SNAPPING_DEGREE - ROTATION_TOLERANCE_TO_SNAP_DEGREE)))
            {
                return angle;
            }
            snapTarget = -ROTATION_SNAPPING_DEGREE;
        }
        return angle + (snapTarget - rest);
    }

    /**
     * Hook that permits content swaps during inner-matrix dragging. It returns false here, so
     * without an override no swap preview or swap is done.
     */
    protected boolean innerMatrixSwapAllowed()
    {
        return false;
    }

    /**
     * Product-specific veto on pairing two areas for a swap. It returns false here, so nothing is
     * vetoed.
     */
    public boolean isSwappingForbiddenForProductSpecificReasons(Area area, Area otherArea)
    {
        return false;
    }

    public interface ListenerOnClick
    {
        void onClick(GroupId groupId);
    }

    /**
     * PRJ marks a touch on an area. The side values come from getDownLoc.
     */
    private enum TouchLoc
    {
        NONE, LEFT_OF_PRJ, RIGHT_OF_PRJ, PRJ
    }

    private enum TouchMode
    {
        DEFAULT, DRAG_AND_DROP
    }

    /**
     * Receives tool events in start, set, end order for scale, move and rotate, swap long-press
     * start and end, area info taps, and the inner-matrix events with their swap preview,
     * execution and refusal.
     */
    public interface ListenerTools
    {

        void onScaleStart(String areaId);

        void onScaleEnd(String areaId);

        void onScale(String areaId, float width, float height, float left, float top, float[] matrixValues);


        void onMoveStart(String areaId);

        void onMoveEnd(String areaId);

        void onMoveSet(String areaId, float newLeft, float newTop);


        void onRotateStart(String areaId);

        void onRotateEnd(String id);

        void onRotateSet(String id, float rotation);


        void onSwapLongPressStart(String id);

        void onSwapLongPressEnd();


        void onAreaInfo(String id);


        //Specialized for Swapping the inner matrix moving
        void onInnerMatrixStart(String id);

        void onInnerMatrixSet(String id, float[] matrixValues);

        void onInnerMatrixEnd(String id, boolean isMultiTouch);

        void onSwapInnerMatrixPreviewStart(String idAreaFrom, String idAreaTo);

        void onSwapInnerMatrixDoIt(String idAreaFrom, String idAreaTo);

        void onSwapInnerMatrixNotPossible(String idAreaFrom);

        void onSwapInnerMatrixPreviewEnd(String idFrom, String idTo);
    }

    public interface ListenerOnMarkPlane
    {

        void onMarkPlane(Plane plane);

        void onClearPlaneMark();

    }

    public interface ListenerOnToolModeChanged
    {
        void onToolModeChanged(ToolMode newToolMode);
    }

    public interface ListenerSnapping
    {
        void onSnapBorder();

        void onSnappedBorder(int snapBorderCounter);
    }

    /**
     * One buffered move: view position plus uptime in milliseconds, read on lift-off to pick a
     * settled position.
     */
    private class LastMove
    {
        final float x;
        final float y;
        final long time;

        public LastMove(float x, float y, long time)
        {
            this.x = x;
            this.y = y;
            this.time = time;
        }
    }

    public interface ListenerOnEditingMode
    {
        void setEditingMode(boolean isEditingMode);
    }

    /**
     * Reports new sides for the outside move and rotate tools after relocateToolsIfNeeded changes
     * them.
     */
    public interface ListenerOnChangedLocTool
    {
        void onChangeToolLocMove(OutsideToolLocation toolLoc);

        void onChangeToolLocRotate(OutsideToolLocation mToolLocRotate);
    }

    public interface ListenerOnFullscreenChanged
    {
        void onFullscreenChanged(boolean isViewFullscreen);
    }

}
