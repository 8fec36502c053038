package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.OutsideToolLocation;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ToolMode;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.UtilInnerMatrix;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.BackgroundProvider;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.SubGroupCategory;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.SingleTaskExecutor;
import de.brilaro.core.lang.Predicate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import std.datasource.abstractions.dao.Id;

// Edit engine task: sets up paints, icons and help-line resources, handles selection and
// marks, and draws the area and tool markings.
public abstract class PEE_Cewe extends AbsEngineTask implements IProjectEditEngine<Canvas, GroupId> {

    private final SnapController mSnapController;

    private BackgroundProvider mBackgroundProvider;
    private final AreaInfosEdit mAreaInfos;

    private final int mHelpLinesGap; // help lines gap in px

    protected Area mObjMarked; // object selected as marked
    private Area mObjSelected; // object selected as selected
    private RectF mPlaneMarked;

    private Paint mPaintMark; // paint for marked rectangle
    private Paint mPaintLooseMark; // paint for marked rectangle of grouped objects
    private Paint mPaintSelect; // paint for selected rectangle
    private Paint mPaintLooseSelect; // paint for selected rectangle of grouped objects

    private int mViewportWidth;
    private int mViewportHeight;

    private ToolMode mToolMode = ToolMode.NONE;
    private Boolean mObjSelCanZUp = null;
    private Boolean mObjSelCanZDown = null;
    private OutsideToolLocation mToolLocMove = OutsideToolLocation.RIGHT;
    private OutsideToolLocation mToolLocRotate = OutsideToolLocation.BOTTOM;
    private boolean mIsEditToolsVisible = true;
    private boolean mIsSelectionVisible = true;
    private boolean mOutsideToolRotateEnabled = true;

    private UtilInnerMatrix mUtilInnerMatrix;
    protected boolean mSideButtonsDisabled;

    private AreaType[] mZOrderFilterHtml = {AreaType.Html, AreaType.Image, AreaType.SVG};
    private AreaType[] mZOrderFilterImage = {AreaType.Html, AreaType.Image, AreaType.SVG};
    private boolean mDrawViewToolsActive = false;
    private Predicate<SubGroupId> mSubGroupFilter = id -> id.getCategories().contains(SubGroupCategory.EDITABLE);

    private HtmlTextEditorPPM mHtmlEditor;

    private final int mOutsideToolOffset;
    private int mSizeOfNewAreaImage;
    private int mSizeOfNewAreaText;

    private Paint mHelpLinesPaintSolid;// paint for help lines of alignment
    private Paint mHelpLinesPaintWeakA;
    private Paint mHelpLinesPaintWeakB;
    private Paint mHelpLinesPaintWeakTransient;
    private Paint mHelpLinesPaintText;

    private Paint mHelpLineCirclePaint;

    private int mCustomHelpLinesMargin;
    private int mCustomHelpLinesMarginToLine;
    private int mHelpLineOverdrawLength;

    private BmpIcon mIcoScale;
    private BmpIcon mIcoScaleProp;
    private BmpIcon mIcoMove;
    private BmpIcon mIcoRotate;

    protected boolean mMultiGroup;

    public static final AddonCategory[] ADDONS_VIDEO_STORAGE = {AddonCategory.VideoStorage1Year, AddonCategory.VideoStorage3Years,
            AddonCategory.VideoStorage5Years, AddonCategory.VideoStorage10Years, AddonCategory.VideoStorage30Years};
    public static final int MAX_VIDEO_LENGTH_MINUTES = 5;

    private boolean mInToolEditMode;
    private boolean mInToolProcessingMode;
    private ListenerOnContent mListenerOnContent;
    private ListenerOnFile mListenerOnImage;
    private ListenerOnVideo mListenerOnVideo;

    protected ListenerOnTemplate mListenerOnTemplate;
    private PreparationLocker mPreparationLocker;

    protected final UIController mController;
    protected final ImageController mImageController;

    protected final AreaHelper mAreaHelper;
    protected ImagePreviewsCallbacks mImagePreviewsCallbacks;
    private IProjectEditEngine.ListenerOnDirtyObjects mListenerOnDirtyObjects;
    protected ViewDragTargets.DropSection mSetContentSection;

    private VideoCreatorQueue<?> mVideoCreatorQueue;
    private ThreadGroup mThreads;

    protected ExecutorService mThreadPoolSetLayout;

    private final IMatrix mTmpMatrix;
    private final float[] mTmpRectValues1;
    private final float[] mTmpRectValues2;

    private List<Float> mHelpLinesSolidH;
    private List<Float> mHelpLinesSolidV;
    private List<String> mHelpLinesSolidHText;
    private List<String> mHelpLinesSolidVText;

    private List<Float> mHelpLinesDashedH;
    private List<Float> mHelpLinesDashedV;
    private List<String> mHelpLinesDashedHText;
    private List<String> mHelpLinesDashedVText;

    protected Map<GroupId, AreaHelper.DrawingAreasCenterInfos> mDrawingAreasCenterInfo;

    private Map<GroupId, List<StaticAreaPos>> mAreaPositions;
    private Map<GroupId, List<StaticAreaPos>> mSavedAreaPositions;
    private Map<GroupId, Boolean> mHasOverlappingAreas;

    public interface ListenerOnFile {
        void onFileAdd(Id fileRef);

        void onFileRemove(Id fileRef);
    }

    public interface ListenerOnContent {
        void onSetImageEffect(AreaImage areaImage);
    }

    public interface ListenerOnVideo {
        void onVideoAreaAdd(AreaImage areaImage, PropertiesVideo properties, RunnableOnce run);
    }

    public interface ListenerOnTemplate {
        void onTemplate(Template tpl);

        void onTemplateSet(Template tpl);
    }

    public interface PreparationLocker {
        void lockPreparation(String tag);

        void unlockPreparation(String tag);

        void cancelAndLockPreparation(String tag);

        void delayLowRes(boolean delayLowRes);
    }

    @SuppressLint("ResourceAsColor")
    public PEE_Cewe(UIController owner, IGraphics graphics, ImageController imageController, int outToolOffs, float density, AreaHelper areaHelper,
                    SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(graphics);

        // A thread group named after the concrete class is created here so destroy can stop all
        // threads started under it.
        mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), getClass().getName());
        mMultiGroup = false;
        mTmpMatrix = mGraphics.createMatrix();

        mController = owner;
        mImageController = imageController;
        mAreaHelper = areaHelper;
        mImagePreviewsCallbacks = imagePreviewsCallbacks;
        mUtilInnerMatrix = new UtilInnerMatrix();

        mSnapController = snapController;
        mBackgroundProvider = mController.getCEWE().getModule(CWMResources.class).getFactory().getBackgroundProvider();
        mAreaInfos = new AreaInfosEdit(this, density);
        mHelpLinesGap = UIProperties.dipToPix(10f);

        // Mark and select paints differ only in colour; the loose variants for grouped objects use
        // a thinner 2 dp stroke instead of 3 dp.
        mPaintMark = new Paint();
        mPaintMark.setAntiAlias(true);
        mPaintMark.setDither(true);
        mPaintMark.setFilterBitmap(true);
        mPaintMark.setStrokeWidth(UIProperties.dipToPix(3f));
        mPaintMark.setStyle(Paint.Style.STROKE);
        mPaintMark.setColor(mController.getContext().getResources().getColor(R.color.cd_selection));

        mPaintLooseMark = new Paint();
        mPaintLooseMark.setAntiAlias(true);
        mPaintLooseMark.setDither(true);
        mPaintLooseMark.setFilterBitmap(true);
        mPaintLooseMark.setStrokeWidth(UIProperties.dipToPix(2f));
        mPaintLooseMark.setStyle(Paint.Style.STROKE);
        mPaintLooseMark.setColor(mController.getContext().getResources().getColor(R.color.cd_selection));

        mPaintSelect = new Paint();
        mPaintSelect.setAntiAlias(true);
        mPaintSelect.setDither(true);
        mPaintSelect.setFilterBitmap(true);
        mPaintSelect.setStrokeWidth(UIProperties.dipToPix(3f));
        mPaintSelect.setStyle(Paint.Style.STROKE);
        mPaintSelect.setColor(mController.getContext().getResources().getColor(R.color.selected_area_color));

        mPaintLooseSelect = new Paint();
        mPaintLooseSelect.setAntiAlias(true);
        mPaintLooseSelect.setDither(true);
        mPaintLooseSelect.setFilterBitmap(true);
        mPaintLooseSelect.setStrokeWidth(UIProperties.dipToPix(2f));
        mPaintLooseSelect.setStyle(Paint.Style.STROKE);
        mPaintLooseSelect.setColor(mController.getContext().getResources().getColor(R.color.selected_area_color));

        mOutsideToolOffset = outToolOffs;
        initBitmaps(mController.getResources(), density);
        mSizeOfNewAreaImage = UIProperties.dipToPix(150f);
        mSizeOfNewAreaText = UIProperties.dipToPix(80f);

        mHelpLinesPaintSolid = new Paint();
        mHelpLinesPaintSolid.setColor(Color.BLACK);
        mHelpLinesPaintSolid.setStyle(Paint.Style.STROKE);
        mHelpLinesPaintSolid.setStrokeWidth(UIProperties.dipToPix(1f));
        mHelpLinesPaintSolid.setAntiAlias(true);

        mHelpLinesPaintWeakA = new Paint();
        // The weak help lines use a translucent black and a translucent white paint, so a line can
        // stay visible on both light and dark backgrounds.
        mHelpLinesPaintWeakA.setColor(0x44000000);
        mHelpLinesPaintWeakA.setStyle(Paint.Style.STROKE);
        mHelpLinesPaintWeakA.setStrokeWidth(UIProperties.dipToPix(1f, 0.75f));
        mHelpLinesPaintWeakA.setAntiAlias(true);

        mHelpLinesPaintWeakB = new Paint();
        mHelpLinesPaintWeakB.setColor(0x44ffffff);
        mHelpLinesPaintWeakB.setStyle(Paint.Style.STROKE);
        mHelpLinesPaintWeakB.setStrokeWidth(UIProperties.dipToPix(1f, 0.75f));
        mHelpLinesPaintWeakB.setAntiAlias(true);

        mHelpLinesPaintWeakTransient = new Paint();
        mHelpLinesPaintWeakTransient.setColor(0xff4affff);
        mHelpLinesPaintWeakTransient.setStyle(Paint.Style.STROKE);
        mHelpLinesPaintWeakTransient.setStrokeWidth(UIProperties.dipToPix(2f));
        mHelpLinesPaintWeakTransient.setAntiAlias(true);

        mHelpLinesPaintText = new Paint();
        mHelpLinesPaintText.setColor(0x44000000);
        mHelpLinesPaintText.setTypeface(Typeface.DEFAULT_BOLD);
        mHelpLinesPaintText.setTextSize(UIProperties.dipToPix(16f));
        mHelpLinesPaintText.setAntiAlias(true);

        // Paint for custom help line (circle)
        mHelpLineCirclePaint = new Paint();
        // The circle paint starts in the inactive colour; HELP_CIRCLE_COLOR_ACTIVE is the other
        // colour it can take.
        mHelpLineCirclePaint.setColor(HELP_CIRCLE_COLOR_INACTIVE);
        mHelpLineCirclePaint.setStyle(Paint.Style.STROKE);
        mHelpLineCirclePaint.setStrokeWidth(UIProperties.dipToPix(1f));
        mHelpLineCirclePaint.setAntiAlias(true);
        // The circle is dashed with dashes one help-line gap long and spaces twice that, e.g. 10
        // dp on and 20 dp off.
        mHelpLineCirclePaint.setPathEffect(new DashPathEffect(new float[]{mHelpLinesGap, mHelpLinesGap * 2}, 0));

        mCustomHelpLinesMargin = UIProperties.dipToPix(16f);
        mCustomHelpLinesMarginToLine = UIProperties.dipToPix(2f);
        mHelpLineOverdrawLength = UIProperties.dipToPix(60f);

        // Eight floats hold the four corner points of a rectangle as x, y pairs and are reused to
        // avoid allocating during drawing.
        mTmpRectValues1 = new float[8];
        mTmpRectValues2 = new float[8];

        mVideoCreatorQueue = new VideoCreatorQueue<>(mGraphics);

        final NamedThreadFactory namedThreadFactory = new NamedThreadFactory("set layout", Thread.NORM_PRIORITY);
        // A SingleTaskExecutor backs the layout pool, so layout jobs go through one named thread
        // at normal priority.
        mThreadPoolSetLayout = MoreExecutors.listeningDecorator(new SingleTaskExecutor(namedThreadFactory));

        mDrawingAreasCenterInfo = new HashMap<>();
        mAreaPositions = new HashMap<>();
        mSavedAreaPositions = new HashMap<>();
        mHasOverlappingAreas = new HashMap<>();
    }

    @Override
    public void destroy() {
        // The layout pool is stopped with shutdownNow, which interrupts a running layout task; the
        // field is then nulled.
        super.destroy();
        if (mThreadPoolSetLayout != null) {
            mThreadPoolSetLayout.shutdownNow();
        }
        mThreadPoolSetLayout = null;

        // Threads of the group made in the constructor are killed too; an interrupt during that
        // wait is ignored, so destroy always returns normally.
        try {
            Interrupt.killThreadGroup(mThreads);
        } catch (InterruptedException ex) {

        }
    }

    public void setOutsideToolRotateEnabled(boolean enabled) {
        mOutsideToolRotateEnabled = enabled;
    }

    private void initBitmaps(Resources res, float density) {
        mIcoScale = new BmpIcon(res, density, R.drawable.uis_editor_ico_tool_scale, R.drawable.uis_editor_ico_tool_scale_active);
        mIcoScaleProp = new BmpIcon(res, density, R.drawable.uis_editor_ico_tool_prop_scale, R.drawable.uis_editor_ico_tool_scale_prop_active);
        mIcoMove = new BmpIcon(res, density, R.drawable.uis_editor_ico_tool_move, R.drawable.uis_editor_ico_tool_move_active);
        mIcoRotate = new BmpIcon(res, density, R.drawable.uis_editor_ico_tool_rotate, R.drawable.uis_editor_ico_tool_rotate_active);
    }

    @Override
    public void clearSelection() {
        if (mObjSelected != null) {
            mObjSelected = null;
            onSelectionChanged(null);
        }
        mObjMarked = null;
        clearPlaneMark();
    }

    @Override
    public void mark(String areaId) {
        mObjMarked = getData().getArea(areaId);
    }

    @Override
    public void remMark(String areaId) {
        mObjMarked = null;
    }

    /**
     * Selecting the area that is already selected does nothing, so listeners are not told twice.
     */
    @Override
    public void select(String areaId) {
        Area obj = getData().getArea(areaId);
        if (obj == mObjSelected) {
            return;
        }
        mObjSelected = obj;
        // The z-order flags are reset to null on every new selection, meaning they are not yet
        // known for the new area.
        mObjSelCanZUp = null;
        mObjSelCanZDown = null;
        onSelectionChanged(mObjSelected);
    }

    @Override
    public void remSelect(String areaId) {
        if (mObjSelected != null) {
            mObjSelected = null;
            onSelectionChanged(null);
        }
    }

    public void markPlane(Plane plane) {
        mPlaneMarked = plane.getInset().asRectF();
    }

    public void clearPlaneMark() {
        mPlaneMarked = null;
    }

    @Override
    public boolean draw(Canvas canvas) {
        boolean isDirty = false;
        // Every save in this method is matched by a restore before return, so the view translation
        // and project rotation never leak into later drawing on the same canvas.
        canvas.save();
        canvas.translate(mViewMatrixX, mViewMatrixY);

        if (hasProjectRotation()) {
            // The pivot is the centre of the full cut rectangle scaled by mViewMatrixS, because
            // the canvas is already translated by the view offset but not scaled; every coordinate
            // below is multiplied by mViewMatrixS for the same reason.
            canvas.rotate(getProjectRotation(), getFullRectCut().centerX() * mViewMatrixS, getFullRectCut().centerY() * mViewMatrixS);
        }

        drawBounds(canvas);

        // isDirty is still false here, so this just takes the result of drawCustomHelpLines; a
        // true result means the caller should draw again.
        if (drawCustomHelpLines(canvas) || isDirty) {
            isDirty = true;
        }

        // The marking, selection and tool overlays below are drawn only for a single group; in
        // multi-group mode only bounds, custom help lines and area infos are drawn.
        if (!mMultiGroup) {
            if (mObjMarked != null) {
                // draw object markings for grouped objects within same groupset
                drawLooseAreas(canvas, mObjMarked);
                // draw marked rectangle of mObjMarked
                canvas.save();
                // Areas are drawn in their own local frame: translate to the area's top-left, then
                // rotate about its centre, so drawObjRect can draw from the origin.
                canvas.translate(mObjMarked.getLeft() * mViewMatrixS, mObjMarked.getTop() * mViewMatrixS);
                // The pivot is half the width and height in view pixels, e.g. a 200 x 100 area at
                // scale 0.5 rotates about (50, 25).
                canvas.rotate(mObjMarked.getRotation(), mObjMarked.getWidth() / 2.0F * mViewMatrixS, mObjMarked.getHeight() / 2.0F * mViewMatrixS);
                drawObjRect(canvas, mObjMarked, mPaintMark);
                canvas.restore();
            } else if (mPlaneMarked != null) {
                canvas.drawRect(mPlaneMarked.left * mViewMatrixS, mPlaneMarked.top * mViewMatrixS, (mPlaneMarked.left + mPlaneMarked.width()) * mViewMatrixS, (mPlaneMarked.top + mPlaneMarked.height()) * mViewMatrixS, mPaintMark);
            }
            // If the selected area is also the marked one, only the mark rectangle is drawn, so
            // the two outlines never overlap.
            if (mObjSelected != null && mObjMarked != mObjSelected) {
                // draw object markings for grouped objects within same groupset
                drawLooseAreas(canvas, mObjSelected);
                // draw rectangle of mObjSelected
                canvas.save();
                canvas.translate(mObjSelected.getLeft() * mViewMatrixS, mObjSelected.getTop() * mViewMatrixS);
                canvas.rotate(mObjSelected.getRotation(), mObjSelected.getWidth() / 2.0F * mViewMatrixS, mObjSelected.getHeight() / 2.0F * mViewMatrixS);
                // The second identity test repeats the guard above and is always true here.
                if (mIsSelectionVisible && (mObjMarked != mObjSelected)) {
                    // While a move, rotate or scale edit is active, the selection rectangle is
                    // hidden so it does not lag behind the area being changed; outside edit mode
                    // it is always drawn.
                    if ((mToolMode != ToolMode.SEL_AREA_MOVE && mToolMode != ToolMode.SEL_AREA_ROTATE && !mToolMode.isAreaScale()) || !mInToolEditMode) {
                        // The selection is drawn with the mark paint only when a tool is chosen,
                        // no edit is running and nothing else is marked.
                        final boolean drawMark = !mInToolEditMode && (mToolMode != ToolMode.NONE) && (mObjMarked == null);
                        drawObjRect(canvas, mObjSelected, drawMark ? mPaintMark : mPaintSelect);
                    }
                }
                if (mIsEditToolsVisible) {
                    // The tool icons are drawn inside the area's rotated frame, before the
                    // restore, so they turn with the area.
                    isDirty |= drawToolsSelectedArea(mObjSelected, canvas);
                }
                canvas.restore();
            }
        }
        // Area infos are drawn in every mode, including multi-group, and show extra detail only
        // when the tool mode type is ANY_AREA_INFO.
        isDirty |= mAreaInfos.drawAreaInfos(mObjSelected, canvas, mViewMatrixS, getProjectRotation(), mToolMode.type == ToolMode.TMType.ANY_AREA_INFO, getProjectGroupId());
        if (!mMultiGroup) {
            isDirty |= drawToolsView(canvas);
        }
        canvas.restore();
        return isDirty;
    }

    private void drawLooseAreas(Canvas canvas, Area reference) {
        if (reference == null) {
            return;
        }
        // Every area sharing an AREA_SET_META marker value with the reference is outlined with the
        // thinner loose paints, so grouped objects stand out together.
        final List<String> metaList = reference.getMarkers().get(Markers.Namespace.AREA_SET_META);
        for (String meta : metaList) {
            List<Area> list = getData().collectAreasByMarker(Markers.Namespace.AREA_SET_META, meta);
            for (Area obj : list) {
                // The reference itself is skipped because draw() outlines it with the full paint
                // right after.
                if (obj == reference) {
                    continue;
                }
                drawObjectMarkings(canvas, obj, mPaintLooseMark, mPaintLooseSelect);
            }
        }
    }


    /**
     * The paints come from the caller; the current mark and selection state of this task decides
     * which outline is drawn, not the state of obj itself.
     */
    private void drawObjectMarkings(Canvas canvas, Area obj, Paint markPaint, Paint selectPaint) {
        // draw marked rectangle
        if (mObjMarked != null) {
            canvas.save();
            canvas.translate(obj.getLeft() * mViewMatrixS, obj.getTop() * mViewMatrixS);
            canvas.rotate(obj.getRotation(), obj.getWidth() / 2.0F * mViewMatrixS, obj.getHeight() / 2.0F * mViewMatrixS);
            drawObjRect(canvas, obj, markPaint);
            canvas.restore();
        }

        // draw selected rectangle
        if (mObjSelected != null && mObjMarked != mObjSelected) {
            canvas.save();
            canvas.translate(obj.getLeft() * mViewMatrixS, obj.getTop() * mViewMatrixS);
            canvas.rotate(obj.getRotation(), obj.getWidth() / 2.0F * mViewMatrixS, obj.getHeight() / 2.0F * mViewMatrixS);
            // Unlike the main selection path, scale modes do not hide this loose outline while
            // editing.
            if ((mObjMarked != mObjSelected) && ((mToolMode != ToolMode.SEL_AREA_MOVE && mToolMode != ToolMode.SEL_AREA_ROTATE) || !mInToolEditMode)) {
                boolean drawMark = !mInToolEditMode && (mToolMode != ToolMode.NONE) && (mObjMarked == null);
                drawObjRect(canvas, obj, drawMark ? markPaint : selectPaint);
            }
            canvas.restore();
        }
    }


    private static final int HELP_CIRCLE_COLOR_ACTIVE = 0xff000000;
    private static final int HELP_CIRCLE_COLOR_INACTIVE = 0xff5f5f5f;
}
