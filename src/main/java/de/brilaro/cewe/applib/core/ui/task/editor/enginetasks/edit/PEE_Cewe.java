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
import com.brilaro.wdg.filter.FilterSettings;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.math.Vec2f;
import java.util.ArrayList;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.effects.FilmStrip;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDTransferableVideo;
import de.brilaro.cewe.applib.core.RefListenableFuture;
import de.brilaro.cewe.applib.core.analytics.actions.PhotoSource;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;
import java.util.concurrent.Future;
import org.slf4j.LoggerFactory;
import std.Optional;
import android.graphics.Bitmap;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.VideoInfo;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.RefObject;
import de.brilaro.wdg.android.AndroidBitmap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import std.Function;
import std.Panic;
import std.Procedure;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Path;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.math.UtilMath;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;
import de.brilaro.cewe.applib.core.analytics.actions.EffectAction;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.EffectsFactory;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.wdyppm.v1.EffectType;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.html.Unit;
import java.util.regex.Pattern;
import com.brilaro.wdg.skia.Matrix;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import com.brilaro.wdg.TextStyle;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.wdyppm.v1.Rect;
import std.annotations.NotInMain;

// Edit engine task: sets up paints, icons and help-line resources, handles selection and
// marks, and draws the area and tool markings.
public abstract class PEE_Cewe extends AbsEngineTask implements IProjectEditEngine<Canvas, GroupId> {

    /**
     * Supplies the active X and Y snaps; drawCustomHelpLines draws their snap positions and mark
     * segments as transient guides each frame.
     */
    private final SnapController mSnapController;

    /**
     * Looked up once in the constructor; setFontColorBasedOnBackground asks it for the color of a
     * background texture so text can be set to white or black.
     */
    private BackgroundProvider mBackgroundProvider;
    /**
     * Per-area info badges: addAreaInfo and remAreaInfo change them, draw() paints them every
     * frame, and clearAreaInfos keeps them while several groups are shown.
     */
    private final AreaInfosEdit mAreaInfos;

    /**
     * Used both as dash length and as gap: dashed help lines draw one gap-long dash, then skip one
     * gap, so the period is twice this value.
     */
    private final int mHelpLinesGap; // help lines gap in px

    /**
     * When set, setContent(Object, Vec2f, ...) puts new content into this area instead of creating
     * one, and draw() outlines it with mPaintMark.
     */
    protected Area mObjMarked; // object selected as marked
    /**
     * Target of delete, removeContent(), setPosition, setScale, setRotation, setInnerMatrix and
     * the z-order methods; the edit tools are drawn around it.
     */
    private Area mObjSelected; // object selected as selected
    /**
     * Inset rectangle of a marked plane in document units. It is used only while no area is
     * marked: draw() outlines it, and templates and backgrounds dropped through setContent are
     * laid out into it.
     */
    private RectF mPlaneMarked;

    private Paint mPaintMark; // paint for marked rectangle
    private Paint mPaintLooseMark; // paint for marked rectangle of grouped objects
    private Paint mPaintSelect; // paint for selected rectangle
    private Paint mPaintLooseSelect; // paint for selected rectangle of grouped objects

    /**
     * Viewport size in pixels from setViewPort; drawHelpLineDiag uses its diagonal so the scale
     * guide crosses the whole view.
     */
    private int mViewportWidth;
    private int mViewportHeight;

    /**
     * The mode's type decides which bounds, handles and guides draw(), drawBounds and
     * drawToolsSelectedArea paint.
     */
    private ToolMode mToolMode = ToolMode.NONE;
    /**
     * Cached results for canChangeZUp and canChangeZDown; null means unknown and forces
     * checkChangeZOrder. select and onDirtyExtrinsic reset them, because a new selection or a new
     * position changes which areas intersect.
     */
    private Boolean mObjSelCanZUp = null;
    private Boolean mObjSelCanZDown = null;
    /**
     * Edge of the selected area where the move handle sits (default right) and, next line, the
     * rotate handle (default bottom); drawToolLine and drawToolOutside place them there.
     */
    private OutsideToolLocation mToolLocMove = OutsideToolLocation.RIGHT;
    private OutsideToolLocation mToolLocRotate = OutsideToolLocation.BOTTOM;
    private boolean mIsEditToolsVisible = true;
    private boolean mIsSelectionVisible = true;
    /**
     * When false, no rotate handle is drawn in NONE mode, corner scaling shows a dashed circle
     * around the area centre, and SEL_AREA_ROTATE shows a thick circle instead of the outside
     * handle.
     */
    private boolean mOutsideToolRotateEnabled = true;

    /**
     * Shared helper that resizeContentIfNeeded uses to refit image matrices after an area has been
     * resized.
     */
    private UtilInnerMatrix mUtilInnerMatrix;
    protected boolean mSideButtonsDisabled;

    /**
     * Area types that count as z-order neighbours when the selection is Html (this array) or
     * Image/SVG (next array); getIntersectingAreasSortedFiltered picks one of them by the selected
     * area's type. Both hold the same three types.
     */
    private AreaType[] mZOrderFilterHtml = {AreaType.Html, AreaType.Image, AreaType.SVG};
    private AreaType[] mZOrderFilterImage = {AreaType.Html, AreaType.Image, AreaType.SVG};
    /**
     * Makes drawToolsView ask the subclass to draw its view tools as active even outside
     * VIEW_CUSTOM mode.
     */
    private boolean mDrawViewToolsActive = false;
    /**
     * getEmptyArea only searches subgroups whose id has the EDITABLE category, so empty areas in
     * fixed subgroups are never filled automatically.
     */
    private Predicate<SubGroupId> mSubGroupFilter = id -> id.getCategories().contains(SubGroupCategory.EDITABLE);

    /**
     * Created on the first setScale of an Html area and then pointed at later Html areas with
     * setTextArea, so one editor object is reused.
     */
    private HtmlTextEditorPPM mHtmlEditor;

    /**
     * Distance in pixels from an area edge to the centre of the outside move and rotate handles,
     * and the length of the line drawn to them.
     */
    private final int mOutsideToolOffset;
    /**
     * Base sizes in pixels for new image and text areas; getSizeOfNewArea and getSizeOfNewAreaText
     * divide them by the view scale to get document units.
     */
    private int mSizeOfNewAreaImage;
    private int mSizeOfNewAreaText;

    /**
     * WeakA and WeakB are drawn as a pair, the second offset by 1.5 stroke widths, so a guide
     * stays visible on both dark and light content; the transient paint draws snap guides with an
     * alpha taken from snap progress.
     */
    private Paint mHelpLinesPaintSolid;// paint for help lines of alignment
    private Paint mHelpLinesPaintWeakA;
    private Paint mHelpLinesPaintWeakB;
    private Paint mHelpLinesPaintWeakTransient;
    private Paint mHelpLinesPaintText;

    /**
     * Dashed with the help-line gap pattern; drawHelpLineCircle changes its color on every call,
     * so the value set in the constructor only lasts until the first circle is drawn.
     */
    private Paint mHelpLineCirclePaint;

    /**
     * Label offsets for custom help lines (margin from the view edge and distance to the line) and
     * the extra length that lets lines reach past the bleed rect.
     */
    private int mCustomHelpLinesMargin;
    private int mCustomHelpLinesMarginToLine;
    private int mHelpLineOverdrawLength;

    /**
     * Each icon holds a normal and an active bitmap; get() is drawn for idle handles and
     * getActive() for the handle being dragged.
     */
    private BmpIcon mIcoScale;
    private BmpIcon mIcoScaleProp;
    private BmpIcon mIcoMove;
    private BmpIcon mIcoRotate;

    /**
     * When true, draw() skips marks, selection and view tools, and clearAreaInfos keeps the info
     * badges so several groups can share them.
     */
    protected boolean mMultiGroup;

    /**
     * Addon categories passed to the article provider in getPropertiesVideo; from the returned
     * set, the 1-year entry is preferred, then the 3-year entry, then whichever the set iterates
     * first.
     */
    public static final AddonCategory[] ADDONS_VIDEO_STORAGE = {AddonCategory.VideoStorage1Year, AddonCategory.VideoStorage3Years,
            AddonCategory.VideoStorage5Years, AddonCategory.VideoStorage10Years, AddonCategory.VideoStorage30Years};
    /**
     * The length checks in createOrFillAreaVideo compare against the literal 5.0 and pass "5" to
     * the message, so they do not read this constant.
     */
    public static final int MAX_VIDEO_LENGTH_MINUTES = 5;

    /**
     * While true, the move, rotate and scale modes hide the selection rectangle so only the active
     * tool is visible.
     */
    private boolean mInToolEditMode;
    /**
     * Passed to every area info drawing call; onSetProjectGroupId resets it to false whenever the
     * current group changes.
     */
    private boolean mInToolProcessingMode;
    private ListenerOnContent mListenerOnContent;
    /**
     * Told about every image or video id an area starts or stops using; it is null-checked before
     * each use.
     */
    private ListenerOnFile mListenerOnImage;
    private ListenerOnVideo mListenerOnVideo;

    protected ListenerOnTemplate mListenerOnTemplate;
    /**
     * swapContent calls it without a null check, so it must be set before content is swapped; the
     * template branch of setContent copies it and checks for null.
     */
    private PreparationLocker mPreparationLocker;

    /**
     * Owner used for resources, posting runnables, future handling and the module lookups for
     * analytics and resources.
     */
    protected final UIController mController;
    protected final ImageController mImageController;

    protected final AreaHelper mAreaHelper;
    protected ImagePreviewsCallbacks mImagePreviewsCallbacks;
    /**
     * Every dispatch method calls it without a null check, so setListenerOnDirtyObjects must run
     * before any edit that dispatches dirty objects or a redraw.
     */
    private IProjectEditEngine.ListenerOnDirtyObjects mListenerOnDirtyObjects;
    /**
     * Stored by setContentSection and left for subclasses to read; nothing in this class reads it.
     */
    protected ViewDragTargets.DropSection mSetContentSection;

    /**
     * Decodes a single video frame and the video info in createOrFillAreaVideo.
     */
    private VideoCreatorQueue<?> mVideoCreatorQueue;
    /**
     * Child group of the creating thread's group, named after the runtime class; fixupAreaBounds
     * forks work into it and destroy kills whatever is still running there.
     */
    private ThreadGroup mThreads;

    /**
     * Single-task executor wrapped as a listening executor; template layouts and applyToEach run
     * here. destroy shuts it down and sets it to null, so no layout may be submitted afterwards.
     */
    protected ExecutorService mThreadPoolSetLayout;

    /**
     * Scratch matrix and two 8-float buffers shared by every call of getIntersectingAreasSorted;
     * the first buffer holds the frame's converted rectangle and the second each candidate's.
     */
    private final IMatrix mTmpMatrix;
    private final float[] mTmpRectValues1;
    private final float[] mTmpRectValues2;

    /**
     * Custom help line positions in document units, scaled by mViewMatrixS when drawn; each text
     * list is either null or parallel to its position list, which the two-list setters enforce. A
     * null position list draws nothing.
     */
    private List<Float> mHelpLinesSolidH;
    private List<Float> mHelpLinesSolidV;
    private List<String> mHelpLinesSolidHText;
    private List<String> mHelpLinesSolidVText;

    private List<Float> mHelpLinesDashedH;
    private List<Float> mHelpLinesDashedV;
    private List<String> mHelpLinesDashedHText;
    private List<String> mHelpLinesDashedVText;

    /**
     * Per group: drawing-area centre infos gathered by computeAreaPositions and restored, then set
     * back to null, by resizeContentIfNeeded.
     */
    protected Map<GroupId, AreaHelper.DrawingAreasCenterInfos> mDrawingAreasCenterInfo;

    /**
     * Per group: positions from computeAreaPositions, deep-copied snapshots from saveMatrices
     * (used when resizing not in place), and whether any two areas overlap, which picks the resize
     * strategy.
     */
    private Map<GroupId, List<StaticAreaPos>> mAreaPositions;
    private Map<GroupId, List<StaticAreaPos>> mSavedAreaPositions;
    private Map<GroupId, Boolean> mHasOverlappingAreas;

    /**
     * Gets onFileRemove for the old id and onFileAdd for the new id when an area's image changes;
     * removing content or video tags reports only removals.
     */
    public interface ListenerOnFile {
        void onFileAdd(Id fileRef);

        void onFileRemove(Id fileRef);
    }

    /**
     * Called by setEffectImage after an effect has been added to the image and the refresh
     * runnable has run.
     */
    public interface ListenerOnContent {
        void onSetImageEffect(AreaImage areaImage);
    }

    /**
     * Receives the video area, its properties and the runnable that finishes loading;
     * createOrFillAreaVideo posts it only when the video is at most five minutes long and the area
     * is not the stamp area.
     */
    public interface ListenerOnVideo {
        void onVideoAreaAdd(AreaImage areaImage, PropertiesVideo properties, RunnableOnce run);
    }

    /**
     * setContent calls onTemplate before the layout is submitted; onTemplateSet is not called
     * anywhere in this class.
     */
    public interface ListenerOnTemplate {
        void onTemplate(Template tpl);

        void onTemplateSet(Template tpl);
    }

    /**
     * swapContent locks with the two area ids as tags and unlocks both in a finally block; the
     * template path of setContent turns delayLowRes on before layout and off when the posted
     * completion or the failure callback runs.
     */
    public interface PreparationLocker {
        void lockPreparation(String tag);

        void unlockPreparation(String tag);

        void cancelAndLockPreparation(String tag);

        void delayLowRes(boolean delayLowRes);
    }

    /**
     * Builds every paint from resource colors and dp sizes, loads the tool icons, and creates the
     * video queue, the set-layout executor and the per-group maps. super(graphics) must run first
     * because mGraphics is needed for createMatrix.
     */
    @SuppressLint("ResourceAsColor")
    public PEE_Cewe(UIController owner, IGraphics graphics, ImageController imageController, int outToolOffs, float density, AreaHelper areaHelper,
                    SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(graphics);

        // A thread group of its own lets destroy stop every worker forked by fixupAreaBounds
        // without keeping track of each thread.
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

        mPaintMark = new Paint();
        mPaintMark.setAntiAlias(true);
        mPaintMark.setDither(true);
        mPaintMark.setFilterBitmap(true);
        // Mark and select outlines are 3dp wide, the loose outlines for other members of an area
        // set 2dp, so the reference area stands out.
        mPaintMark.setStrokeWidth(UIProperties.dipToPix(3f));
        mPaintMark.setStyle(Paint.Style.STROKE);
        // The mark paints use the cd_selection color and the select paints the
        // selected_area_color, so marked and selected areas look different.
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
        // 150dp for new image areas and 80dp for new text and SVG areas, in pixels; see
        // getSizeOfNewArea for how they become document units.
        mSizeOfNewAreaImage = UIProperties.dipToPix(150f);
        mSizeOfNewAreaText = UIProperties.dipToPix(80f);

        mHelpLinesPaintSolid = new Paint();
        mHelpLinesPaintSolid.setColor(Color.BLACK);
        mHelpLinesPaintSolid.setStyle(Paint.Style.STROKE);
        mHelpLinesPaintSolid.setStrokeWidth(UIProperties.dipToPix(1f));
        mHelpLinesPaintSolid.setAntiAlias(true);

        mHelpLinesPaintWeakA = new Paint();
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
        mHelpLineCirclePaint.setColor(HELP_CIRCLE_COLOR_INACTIVE);
        mHelpLineCirclePaint.setStyle(Paint.Style.STROKE);
        mHelpLineCirclePaint.setStrokeWidth(UIProperties.dipToPix(1f));
        mHelpLineCirclePaint.setAntiAlias(true);
        // Dash pattern is one gap on, two gaps off; with a 10dp gap that is a 10dp dash followed
        // by a 20dp space.
        mHelpLineCirclePaint.setPathEffect(new DashPathEffect(new float[]{mHelpLinesGap, mHelpLinesGap * 2}, 0));

        mCustomHelpLinesMargin = UIProperties.dipToPix(16f);
        mCustomHelpLinesMarginToLine = UIProperties.dipToPix(2f);
        mHelpLineOverdrawLength = UIProperties.dipToPix(60f);

        // Eight floats per buffer, filled by UtilArea.getAreaConverted in
        // getIntersectingAreasSorted.
        mTmpRectValues1 = new float[8];
        mTmpRectValues2 = new float[8];

        mVideoCreatorQueue = new VideoCreatorQueue<>(mGraphics);

        final NamedThreadFactory namedThreadFactory = new NamedThreadFactory("set layout", Thread.NORM_PRIORITY);
        // Template layouts and applyToEach submit here; the returned futures are handed to the
        // controller's future manager.
        mThreadPoolSetLayout = MoreExecutors.listeningDecorator(new SingleTaskExecutor(namedThreadFactory));

        mDrawingAreasCenterInfo = new HashMap<>();
        mAreaPositions = new HashMap<>();
        mSavedAreaPositions = new HashMap<>();
        mHasOverlappingAreas = new HashMap<>();
    }

    /**
     * Shuts down the layout executor, which interrupts a running layout, then kills the forked
     * threads; the engine must not be used for layouts or fix-ups after this.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (mThreadPoolSetLayout != null) {
            mThreadPoolSetLayout.shutdownNow();
        }
        mThreadPoolSetLayout = null;

        try {
            // An InterruptedException while waiting for the threads to end is swallowed, so
            // destroy always returns normally.
            Interrupt.killThreadGroup(mThreads);
        } catch (InterruptedException ex) {

        }
    }

    /**
     * Read by drawToolsSelectedArea on the next frame to choose between the outside rotate handle
     * and the circle guide.
     */
    public void setOutsideToolRotateEnabled(boolean enabled) {
        mOutsideToolRotateEnabled = enabled;
    }

    /**
     * Each BmpIcon gets the resources, the screen density and a pair of drawables, the second one
     * used while that tool is active.
     */
    private void initBitmaps(Resources res, float density) {
        mIcoScale = new BmpIcon(res, density, R.drawable.uis_editor_ico_tool_scale, R.drawable.uis_editor_ico_tool_scale_active);
        mIcoScaleProp = new BmpIcon(res, density, R.drawable.uis_editor_ico_tool_prop_scale, R.drawable.uis_editor_ico_tool_scale_prop_active);
        mIcoMove = new BmpIcon(res, density, R.drawable.uis_editor_ico_tool_move, R.drawable.uis_editor_ico_tool_move_active);
        mIcoRotate = new BmpIcon(res, density, R.drawable.uis_editor_ico_tool_rotate, R.drawable.uis_editor_ico_tool_rotate_active);
    }

    /**
     * onSelectionChanged(null) fires only when something was selected, so repeated calls do not
     * notify listeners again; the area mark and the plane mark are cleared every time.
     */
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
        // Only one area can be marked; marking replaces the previous mark, and setContent then
        // targets the new one.
        mObjMarked = getData().getArea(areaId);
    }

    @Override
    public void remMark(String areaId) {
        // The id is not compared with the marked area; any current mark is cleared.
        mObjMarked = null;
    }

    /**
     * Selecting the already selected area returns early, so listeners are not notified twice and
     * the cached z-order flags stay valid.
     */
    @Override
    public void select(String areaId) {
        Area obj = getData().getArea(areaId);
        if (obj == mObjSelected) {
            return;
        }
        mObjSelected = obj;
        // A new selection has different intersecting neighbours, so both cached z-order answers
        // become unknown.
        mObjSelCanZUp = null;
        mObjSelCanZDown = null;
        onSelectionChanged(mObjSelected);
    }

    @Override
    public void remSelect(String areaId) {
        // The id is ignored; any selection is cleared, and listeners hear about it only when there
        // was one.
        if (mObjSelected != null) {
            mObjSelected = null;
            onSelectionChanged(null);
        }
    }

    public void markPlane(Plane plane) {
        // Replaces any earlier plane mark. mObjMarked is left as it is, and draw() and setContent
        // give a marked area precedence over the plane.
        mPlaneMarked = plane.getInset().asRectF();
    }

    public void clearPlaneMark() {
        // With no plane mark, setContent stops sending templates and backgrounds to a plane.
        mPlaneMarked = null;
    }

    /**
     * Moves the canvas to the view origin and rotates it around the scaled centre of the cut rect,
     * then draws, in order: bounds, custom help lines and snaps, the marked area or plane, the
     * selected area with its tools, area infos and view tools. It returns true when a sub-drawer
     * asked for another frame.
     */
    @Override
    public boolean draw(Canvas canvas) {
        boolean isDirty = false;
        canvas.save();
        canvas.translate(mViewMatrixX, mViewMatrixY);

        if (hasProjectRotation()) {
            // The centre is in document units, so it is multiplied by the view scale to match the
            // translated canvas.
            canvas.rotate(getProjectRotation(), getFullRectCut().centerX() * mViewMatrixS, getFullRectCut().centerY() * mViewMatrixS);
        }

        drawBounds(canvas);

        if (drawCustomHelpLines(canvas) || isDirty) {
            isDirty = true;
        }

        // In multi-group mode marks, selection and view tools are skipped; only bounds, help lines
        // and area infos are drawn.
        if (!mMultiGroup) {
            if (mObjMarked != null) {
                // draw object markings for grouped objects within same groupset
                drawLooseAreas(canvas, mObjMarked);
                // draw marked rectangle of mObjMarked
                canvas.save();
                // Move to the area's top-left in view pixels and rotate around its centre, so
                // drawObjRect can draw at the origin at the area's size.
                canvas.translate(mObjMarked.getLeft() * mViewMatrixS, mObjMarked.getTop() * mViewMatrixS);
                canvas.rotate(mObjMarked.getRotation(), mObjMarked.getWidth() / 2.0F * mViewMatrixS, mObjMarked.getHeight() / 2.0F * mViewMatrixS);
                drawObjRect(canvas, mObjMarked, mPaintMark);
                canvas.restore();
            } else if (mPlaneMarked != null) {
                // The plane rectangle is drawn in unrotated view pixels, without the save and
                // translate used for areas.
                canvas.drawRect(mPlaneMarked.left * mViewMatrixS, mPlaneMarked.top * mViewMatrixS, (mPlaneMarked.left + mPlaneMarked.width()) * mViewMatrixS, (mPlaneMarked.top + mPlaneMarked.height()) * mViewMatrixS, mPaintMark);
            }
            // When the selected area is also the marked one, its outline was already drawn, so the
            // selection block is skipped, tools included.
            if (mObjSelected != null && mObjMarked != mObjSelected) {
                // draw object markings for grouped objects within same groupset
                drawLooseAreas(canvas, mObjSelected);
                // draw rectangle of mObjSelected
                canvas.save();
                canvas.translate(mObjSelected.getLeft() * mViewMatrixS, mObjSelected.getTop() * mViewMatrixS);
                canvas.rotate(mObjSelected.getRotation(), mObjSelected.getWidth() / 2.0F * mViewMatrixS, mObjSelected.getHeight() / 2.0F * mViewMatrixS);
                if (mIsSelectionVisible && (mObjMarked != mObjSelected)) {
                    // The outline is hidden only while editing in move, rotate or a scale mode.
                    // Outside editing with a tool mode set and no mark, the mark paint is used:
                    // with SEL_AREA_MOVE, mInToolEditMode false and mObjMarked null, drawMark is
                    // true.
                    if ((mToolMode != ToolMode.SEL_AREA_MOVE && mToolMode != ToolMode.SEL_AREA_ROTATE && !mToolMode.isAreaScale()) || !mInToolEditMode) {
                        final boolean drawMark = !mInToolEditMode && (mToolMode != ToolMode.NONE) && (mObjMarked == null);
                        drawObjRect(canvas, mObjSelected, drawMark ? mPaintMark : mPaintSelect);
                    }
                }
                if (mIsEditToolsVisible) {
                    // Tools are drawn inside the area's translated and rotated frame, so the
                    // handle positions are given relative to the area's top-left.
                    isDirty |= drawToolsSelectedArea(mObjSelected, canvas);
                }
                canvas.restore();
            }
        }
        // Area infos are drawn outside the area transform, with scale and rotation passed in; the
        // last-but-one argument is true only in ANY_AREA_INFO mode.
        isDirty |= mAreaInfos.drawAreaInfos(mObjSelected, canvas, mViewMatrixS, getProjectRotation(), mToolMode.type == ToolMode.TMType.ANY_AREA_INFO, getProjectGroupId());
        if (!mMultiGroup) {
            isDirty |= drawToolsView(canvas);
        }
        canvas.restore();
        return isDirty;
    }

    /**
     * Outlines the other areas that share an AREA_SET_META value with the reference, using the
     * thinner loose paints. The reference is skipped because the caller draws it with the full
     * paints; an area that shares several values gets its outline once per shared value.
     */
    private void drawLooseAreas(Canvas canvas, Area reference) {
        if (reference == null) {
            return;
        }
        final Iterable<String> metaList = reference.getMarkers().get(Markers.Namespace.AREA_SET_META);
        for (String meta : metaList) {
            List<Area> list = getData().collectAreasByMarker(Markers.Namespace.AREA_SET_META, meta);
            for (Area obj : list) {
                if (obj == reference) {
                    continue;
                }
                drawObjectMarkings(canvas, obj, mPaintLooseMark, mPaintLooseSelect);
            }
        }
    }


    /**
     * The mark and select conditions read the engine's global mark and selection, not the area
     * passed in, so one area can get both a mark and a select outline.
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
            // Unlike draw(), scale modes do not hide these outlines here; only move and rotate
            // while editing do.
            if ((mObjMarked != mObjSelected) && ((mToolMode != ToolMode.SEL_AREA_MOVE && mToolMode != ToolMode.SEL_AREA_ROTATE) || !mInToolEditMode)) {
                boolean drawMark = !mInToolEditMode && (mToolMode != ToolMode.NONE) && (mObjMarked == null);
                drawObjRect(canvas, obj, drawMark ? markPaint : selectPaint);
            }
            canvas.restore();
        }
    }


    /**
     * Colors of the help circle when active (rotation in progress) and inactive; the constructor
     * sets the inactive one as the first value.
     */
    private static final int HELP_CIRCLE_COLOR_ACTIVE = 0xff000000;
    private static final int HELP_CIRCLE_COLOR_INACTIVE = 0xff5f5f5f;


    /**
     * Only modes that move, scale or rotate an area show the safe and bleed rect edges as paired
     * weak lines; the listed modes draw nothing.
     */
    private void drawBounds(final Canvas pCanvas) {
        switch (mToolMode.type) {
            case NONE:
            case SEL_AREA_INNER_MATRIX:
            case ANY_AREA_INFO:
            case SEL_AREA_CUSTOM:
            case SEL_AREA_SWAP_CONTENT:
            case VIEW_CUSTOM:
            case VIEW_VIEW:
                break;
            default: {
                {
                    // Each rectangle is copied before drawing, so the getters' return values are
                    // never changed.
                    final RectF rectf = new RectF(getFullRectSafe());
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.left);
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.right);
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.top);
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.bottom);
                }
                {
                    final RectF rectf = new RectF(getFullRectBleed());
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.left);
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.right);
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.top);
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, rectf.bottom);
                }
                break;
            }
        }
    }


    /**
     * Draws the four custom help line lists, labelled when a text list is present, then the snap
     * guides: a vertical line for an X snap, a horizontal line for a Y snap, and dashed mark
     * segments for both. The result is not used to request another frame.
     */
    private boolean drawCustomHelpLines(final Canvas pCanvas) {
        if (mHelpLinesSolidV != null) {
            if (mHelpLinesSolidVText != null) {
                // The labelled loop indexes the text list by position, which works because the
                // two-list setters reject lists of different length.
                for (int i = 0; i < mHelpLinesSolidV.size(); i++) {
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesSolidV.get(i), mHelpLinesSolidVText.get(i));
                }
            } else {
                for (final float v : mHelpLinesSolidV) {
                    drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, v);
                }
            }
        }

        if (mHelpLinesSolidH != null) {
            if (mHelpLinesSolidHText != null) {
                for (int i = 0; i < mHelpLinesSolidH.size(); i++) {
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesSolidH.get(i), mHelpLinesSolidHText.get(i));
                }
            } else {
                for (final float v : mHelpLinesSolidH) {
                    drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, v);
                }
            }
        }

        if (mHelpLinesDashedV != null) {
            if (mHelpLinesDashedVText != null) {
                for (int i = 0; i < mHelpLinesDashedV.size(); i++) {
                    drawHelpLineDashedV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesDashedV.get(i), mHelpLinesDashedVText.get(i));
                }
            } else {
                for (final float v : mHelpLinesDashedV) {
                    drawHelpLineDashedV(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, v);
                }
            }
        }

        if (mHelpLinesDashedH != null) {
            if (mHelpLinesDashedHText != null) {
                for (int i = 0; i < mHelpLinesDashedH.size(); i++) {
                    drawHelpLineDashedH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, mHelpLinesDashedH.get(i), mHelpLinesDashedHText.get(i));
                }
            } else {
                for (final float v : mHelpLinesDashedH) {
                    drawHelpLineDashedH(pCanvas, mHelpLinesPaintWeakA, mHelpLinesPaintWeakB, v);
                }
            }
        }

        final SnapController.ActiveSnap activeSnapX = mSnapController.getActiveSnapX();
        final List<Vec2f> snapLines = new ArrayList<>();

        // The shared transient paint ends each frame at 1dp for the mark segments, so it is set
        // back to 2dp before the main snap lines are drawn.
        mHelpLinesPaintWeakTransient.setStrokeWidth(UIProperties.dipToPix(2.0F));
        if (activeSnapX != null) {
            snapLines.addAll(activeSnapX.getMark());
            // Alpha follows snap progress: a progress of 0.5 gives (int)(255 * 0.5) = 127, so the
            // guide fades in as the snap settles.
            final int newAlpha = (int) (255 * activeSnapX.getProgress());
            mHelpLinesPaintWeakTransient.setAlpha(newAlpha);
            drawHelpLineSolidV(pCanvas, mHelpLinesPaintWeakTransient, activeSnapX.getPosSnap());
        }

        final SnapController.ActiveSnap activeSnapY = mSnapController.getActiveSnapY();
        if (activeSnapY != null) {
            snapLines.addAll(activeSnapY.getMark());
            // The Y alpha overwrites the X alpha, so the dashed mark segments below use the Y
            // snap's alpha when both snaps are active.
            final int newAlpha = (int) (255 * activeSnapY.getProgress());
            mHelpLinesPaintWeakTransient.setAlpha(newAlpha);
            drawHelpLineSolidH(pCanvas, mHelpLinesPaintWeakTransient, activeSnapY.getPosSnap());
        }

        mHelpLinesPaintWeakTransient.setStrokeWidth(UIProperties.dipToPix(1.0F));
        // marks come in pairs of start and end points
        for (int i = 0; i < snapLines.size(); i += 2) {
            final Vec2f v0 = snapLines.get(i);
            final Vec2f v1 = snapLines.get(i + 1);
            drawHelpLineDashed(pCanvas, mHelpLinesPaintWeakTransient, v0, v1);
        }

        return false;
    }


    /**
     * Requires the dirty-objects listener; it tells the view that all objects need rebuilding, for
     * example after content, size or z order changes.
     */
    protected void dispatchOnDirtyObjectsAll() {
        mListenerOnDirtyObjects.onDirtyObjectsAll();
    }


    /**
     * Passes a single group id, so only that group's preview is invalidated.
     */
    protected void onPreviewInvalidated(final GroupId pGroupId) {
        mListenerOnDirtyObjects.onPreviewInvalidated(pGroupId);
    }


    /**
     * Lighter than a full dirty dispatch: only a redraw is requested, for changes to flags or
     * overlays.
     */
    final void dispatchOnRedraw() {
        mListenerOnDirtyObjects.onRedraw();
    }


    /**
     * Position, size and rotation changes can change which areas intersect the selection, so the
     * cached z-order answers are discarded.
     */
    private void onDirtyExtrinsic() {
        mObjSelCanZUp = null;
        mObjSelCanZDown = null;
    }


    /**
     * Exchanges z order, then the frames (position, size and rotation) of two areas. Swapping an
     * area with itself does nothing. When the first area is an SVG, its content is swapped instead
     * and the frames stay where they were.
     */
    @Override
    public void swapAreas(final String pAreaIdA, final String pAreaIdB) {
        if (pAreaIdA.equals(pAreaIdB)) {
            return;
        }
        final Area areaA = getData().getArea(pAreaIdA);
        final Area areaB = getData().getArea(pAreaIdB);
        // The z order is swapped before the type check, so SVG areas are swapped in z as well as
        // in content.
        getData().swapAreasZ(pAreaIdA, pAreaIdB);
        if (areaA.hasAbstraction(AreaSVG.class)) {
            swapContent(pAreaIdA, pAreaIdB);
            return;
        }
        // A's frame is saved before A receives B's values, then written into B.
        final float l = areaA.getLeft();
        final float t = areaA.getTop();
        final float w = areaA.getWidth();
        final float h = areaA.getHeight();
        final int r = areaA.getRotation();

        areaA.setLeft(areaB.getLeft());
        areaA.setTop(areaB.getTop());
        areaA.setWidth(areaB.getWidth());
        areaA.setHeight(areaB.getHeight());
        areaA.setRotation(areaB.getRotation());

        areaB.setLeft(l);
        areaB.setTop(t);
        areaB.setWidth(w);
        areaB.setHeight(h);
        areaB.setRotation(r);

        // After the frame changes, each image is re-cropped to its new size and the drawing
        // matrices of entangled areas are recomputed, first for A, then for B.
        if (areaA.hasAbstraction(AreaImage.class)) {
            resetMatrixIntrinsic(areaA.getAbstraction(AreaImage.class));
        }
        mAreaHelper.updateEntangledDrawingMatrices(areaA);
        mAreaHelper.resetAttachedDrawingMatrices(areaA);

        if (areaB.hasAbstraction(AreaImage.class)) {
            resetMatrixIntrinsic(areaB.getAbstraction(AreaImage.class));
        }
        mAreaHelper.updateEntangledDrawingMatrices(areaB);
        mAreaHelper.resetAttachedDrawingMatrices(areaB);

        // Moves the video-storage link between the two areas; B is passed as the existing area and
        // A as the new one.
        reInitializeQRCodeInNewArea(areaB, areaA);
    }


    /**
     * Exchanges what two areas show while they keep their frames. Both ids are locked for
     * preparation during the swap and unlocked in the finally block, even when an unsupported type
     * throws. Borders are always swapped; the rest depends on the first area's type, and the types
     * in the default branch do nothing beyond that.
     */
    @Override
    public void swapContent(final String pAreaIdA, final String pAreaIdB) {
        if (pAreaIdA.equals(pAreaIdB)) {
            return;
        }
        mPreparationLocker.lockPreparation(pAreaIdA);
        mPreparationLocker.lockPreparation(pAreaIdB);
        try {
            final Area aArea = getData().getArea(pAreaIdA);
            final Area bArea = getData().getArea(pAreaIdB);
            AreaHelper.swapBorders(aArea, bArea);
            switch (aArea.getType()) {
                case SVG:
                    AreaHelper.swapSVGs(aArea.getAbstraction(AreaSVG.class), bArea.getAbstraction(AreaSVG.class));
                    mAreaHelper.swapMetaTags(aArea, bArea);

                    // The stored exception of each area id is swapped too, so an error badge moves
                    // with the content that caused it.
                    Throwable ez = getData().getException(aArea.getId());
                    getData().putException(aArea.getId(), getData().getException(bArea.getId()));
                    getData().putException(bArea.getId(), ez);
                    break;
                case Html:
                    AreaHtml aAreaHtml = aArea.getAbstraction(AreaHtml.class);
                    AreaHtml bAreaHtml = bArea.getAbstraction(AreaHtml.class);

                    // Markup and empty flag of B are kept in locals before B gets A's values, then
                    // written into A.
                    String markup = bAreaHtml.getMarkup();
                    boolean isEmpty = bAreaHtml.isEmpty();
                    bAreaHtml.setMarkup(aAreaHtml.getMarkup());
                    bAreaHtml.setEmpty(aAreaHtml.isEmpty());
                    aAreaHtml.setMarkup(markup);
                    aAreaHtml.setEmpty(isEmpty);

                    Throwable t = ((ProjectDocument) mProject.getModel().get()).getException(pAreaIdA);
                    ((ProjectDocument) mProject.getModel().get()).putException(pAreaIdA, ((ProjectDocument) mProject.getModel().get()).getException(pAreaIdB));
                    ((ProjectDocument) mProject.getModel().get()).putException(pAreaIdB, t);

                    mAreaHelper.swapDrawingAreas(aArea, bArea);
                    mAreaHelper.swapMetaTags(aAreaHtml.getArea(), bAreaHtml.getArea());
                    // Entangled areas are brought back above their owners, B first, then A, before
                    // their matrices are reset and recomputed.
                    restoreZOrderForEntangledAreas(bAreaHtml.getArea());
                    restoreZOrderForEntangledAreas(aAreaHtml.getArea());
                    mAreaHelper.resetAttachedDrawingMatrices(aAreaHtml.getArea());
                    mAreaHelper.resetAttachedDrawingMatrices(bAreaHtml.getArea());
                    mAreaHelper.updateEntangledDrawingMatrices(aAreaHtml.getArea());
                    mAreaHelper.updateEntangledDrawingMatrices(bAreaHtml.getArea());
                    break;
                case Image:
                    AreaImage aAreaImage = aArea.getAbstraction(AreaImage.class);
                    AreaImage bAreaImage = bArea.getAbstraction(AreaImage.class);

                    // Only the image id is exchanged here; effects follow a few lines below, and
                    // the stored exceptions and issue flags are reset or swapped.
                    final Id tmpImage = bAreaImage.getImage();
                    bAreaImage.setImage(aAreaImage.getImage());
                    aAreaImage.setImage(tmpImage);

                    mAreaHelper.clearAllIssueFlags(aArea);
                    mAreaHelper.clearAllIssueFlags(bArea);
                    Throwable tmpe = ((ProjectDocument) mProject.getModel().get()).getException(pAreaIdA);
                    ((ProjectDocument) mProject.getModel().get()).putException(pAreaIdA, ((ProjectDocument) mProject.getModel().get()).getException(pAreaIdB));
                    ((ProjectDocument) mProject.getModel().get()).putException(pAreaIdB, tmpe);

                    List<FilterSettings> tmpImageEffects = bAreaImage.getImageEffects();
                    bAreaImage.setImageEffects(aAreaImage.getImageEffects());
                    aAreaImage.setImageEffects(tmpImageEffects);

                    // Empty images have no size to crop to, so only areas that now hold an image
                    // are re-cropped.
                    if (!aAreaImage.isEmpty()) {
                        resetMatrixIntrinsic(aAreaImage);
                    }

                    if (!bAreaImage.isEmpty()) {
                        resetMatrixIntrinsic(bAreaImage);
                    }

                    mAreaHelper.swapDrawingAreas(aArea, bArea);
                    mAreaHelper.swapMetaTags(aAreaImage.getArea(), bAreaImage.getArea());
                    restoreZOrderForEntangledAreas(bAreaImage.getArea());
                    restoreZOrderForEntangledAreas(aAreaImage.getArea());
                    reInitializeQRCodeInNewArea(aAreaImage.getArea(), bAreaImage.getArea());
                    // An area that became empty has no image for attached drawings to follow, so
                    // their matrices are reset instead.
                    if (aAreaImage.isEmpty()) {
                        mAreaHelper.resetAttachedDrawingMatrices(aAreaImage.getArea());
                    }

                    if (bAreaImage.isEmpty()) {
                        mAreaHelper.resetAttachedDrawingMatrices(bAreaImage.getArea());
                    }

                    mAreaHelper.updateEntangledDrawingMatrices(aAreaImage.getArea());
                    mAreaHelper.updateEntangledDrawingMatrices(bAreaImage.getArea());

                    // Decorations are swapped last, after matrices and QR links, so the frame
                    // decoration stays with the image.
                    AreaHelper.swapAreaDecorations(aArea, bArea);
                    break;
                // These three types cannot be swapped and throw; the locks are still released by
                // the finally block.
                case HtmlWithAddress:
                case SVGCalendarium:
                case ProductionBackground:
                    throw new UnsupportedOperationException("Unsupported area type: " + aArea.getType());
                default:
                    break;
            }
        } finally {
            mPreparationLocker.unlockPreparation(pAreaIdA);
            mPreparationLocker.unlockPreparation(pAreaIdB);
        }
    }


    /**
     * Creates a new area at pPos that copies the target's content and size; for images, effects
     * and meta tags move to the new area. Borders and drawing areas are then swapped so the new
     * area takes over the target's frame decorations. It returns the new id, or null for types in
     * the default branch, and pCallback runs in every path that does not throw.
     */
    @Override
    public String createAreaFrom(final String pTargetAreaId, final Vec2f pPos, final RunnableOnce pCallback) {
        final Area targetArea = getData().getArea(pTargetAreaId);
        String newAreaId = null;
        switch (targetArea.getType()) {
            case SVG: {
                final AreaSVG targetAreaSvg = targetArea.getAbstraction(AreaSVG.class);
                final AreaSVG areaSvg = createAreaSvg(pPos);
                // Inner matrices travel as 9 floats (a 3x3 matrix) and are copied by value.
                final float[] matrix = new float[9];
                targetAreaSvg.getInnerMatrix(matrix);
                areaSvg.setInnerMatrix(matrix);
                areaSvg.setSVG(targetAreaSvg.getSVG());
                areaSvg.setWidth(targetArea.getWidth());
                areaSvg.setHeight(targetArea.getHeight());
                // Only the fixed-removal and fixed-aspect-ratio restrictions are copied to the new
                // SVG area.
                if (targetArea.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT)) {
                    areaSvg.getArea().getMarkerHelper().getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);
                }
                if (targetArea.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
                    areaSvg.getArea().getMarkerHelper().getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);
                }
                newAreaId = areaSvg.getArea().getId();
                break;
            }
            case Html: {
                final AreaHtml targetAreaHtml = targetArea.getAbstraction(AreaHtml.class);
                final AreaHtml areaHtml = createAreaHtml(pPos);
                final float[] matrix = new float[9];
                targetAreaHtml.getInnerMatrix(matrix);
                areaHtml.setInnerMatrix(matrix);
                areaHtml.setBackgroundColor(targetAreaHtml.getBackgroundColor());
                areaHtml.setAutomaticallyManagedTextSize(targetAreaHtml.isAutomaticallyManagedTextSize());
                areaHtml.setMaxAutoTextSize(targetAreaHtml.getMaxAutoTextSize());
                areaHtml.setCeweTag(targetAreaHtml.getCeweTag());
                setHtml(areaHtml, targetAreaHtml.getMarkup());
                areaHtml.setWidth(targetArea.getWidth());
                areaHtml.setHeight(targetArea.getHeight());
                newAreaId = areaHtml.getArea().getId();
                break;
            }
            case Image: {
                final AreaImage targetAreaImage = targetArea.getAbstraction(AreaImage.class);
                // The new area is centred on pPos and gets the target's size through
                // overrideSizeMM, so its width is not changed to the image's aspect ratio later.
                final Area newArea = createAreaImage(targetAreaImage.getImage(), pPos, true, null, true, new Vec2f(targetArea.getWidth(), targetArea.getHeight()));

                // Effects move rather than copy: the new area gets the target's list and the
                // target gets a fresh empty list.
                newArea.getAbstraction(AreaImage.class).setImageEffects(targetAreaImage.getImageEffects());
                targetAreaImage.setImageEffects(new ArrayList<>());

                mAreaHelper.swapMetaTags(targetAreaImage.getArea(), newArea);
                reInitializeQRCodeInNewArea(targetAreaImage.getArea(), newArea);
                if (targetArea.hasAbstraction(AreaDecoration.class)) {
                    AreaHelper.copyAreaDecorations(targetArea.getAbstraction(AreaDecoration.class), newArea.getAbstraction(AreaDecoration.class));
                }
                dispatchOnDirtyObjectsAll();
                newAreaId = newArea.getId();
                break;
            }
            case HtmlWithAddress:
            case SVGCalendarium:
            case ProductionBackground:
                throw new UnsupportedOperationException("Unsupported area type: " + targetArea.getType());
            default:
                break;
        }
        // Post-processing common to all created types: take over borders and drawing areas, reset
        // attached matrices, update entangled matrices and restore z order.
        if (newAreaId != null) {
            final Area newArea = getData().getArea(newAreaId);
            AreaHelper.swapBorders(targetArea, newArea);
            mAreaHelper.swapDrawingAreas(targetArea, newArea);
            mAreaHelper.resetAttachedDrawingMatrices(newArea);
            mAreaHelper.updateEntangledDrawingMatrices(getData().getArea(newAreaId));
            restoreZOrderForEntangledAreas(getData().getArea(newAreaId));
        }
        if (pCallback != null) {
            pCallback.run();
        }
        return newAreaId;
    }



    /**
     * Under the document lock: fills the first suitable empty area if there is one, otherwise
     * places the content at a random point. The random range keeps a square of the new image size
     * inside the spawn plane, or inside the safe rect when there is no spawn plane.
     */
    @Override
    public boolean setContent(final Object pContent, final ISelectionFilter pSelectionFilter, final OnSetContentListener pOnSetContentListener) {
        synchronized (getData()) {
            // The filter must be a SelectionFilterArea; any other implementation fails this cast.
            Area empty = getEmptyArea((SelectionFilterArea) pSelectionFilter);
            if (empty == null) {

                // no empty area: place the content at a random position inside the spawn plane or the safe rect
                final float w = mSizeOfNewAreaImage / mViewMatrixS;
                // Example: spawn plane left 0, width 1000, new size 150px at view scale 0.5 gives
                // w = 300, l = 150 and iw = 700, so the point's x falls between 150 and 850.
                final float h = mSizeOfNewAreaImage / mViewMatrixS;
                final float l, t, iw, ih;
                if (getGroup().hasPlane(PlaneType.Spawn)) {
                    final RectF spawn = getGroup().getPlane(PlaneType.Spawn).getInset().asRectF();
                    l = spawn.left + w / 2;
                    t = spawn.top + h / 2;
                    iw = spawn.width() - w;
                    ih = spawn.height() - h;
                } else {
                    iw = getFullRectSafe().width() - w;
                    ih = getFullRectSafe().height() - h;
                    l = getFullRectSafe().left + w / 2;
                    t = getFullRectSafe().top + h / 2;
                }
                // The random branch reports true whether or not the inner setContent accepted the
                // content.
                setContent(pContent, new Vec2f((float) (l + Math.random() * iw), (float) (t + Math.random() * ih)), pOnSetContentListener);
                return true;
            } else {
                return setContent(empty, pContent, pOnSetContentListener);
            }
        }
    }


    /**
     * Applies the template to the current group under the document lock. Drawing-area centres are
     * gathered before layout and restored afterwards; a failure while restoring is printed and
     * layout carries on. Drawing areas are then stretched to the bleed rect. It runs on the
     * set-layout executor.
     */
    protected String[] setLayout(final Template template, final RectF clipToSide) {
        synchronized (getData()) {
            final AreaHelper.DrawingAreasCenterInfos drawingAreaCenterInfos = mAreaHelper.gatherDrawingAreaCenterInfos(getGroup());
            // The plane callback passed here is isAreaInPlane, which subclasses can override to
            // reject areas.
            final String[] setLayoutResults = UtilEditor.setTemplate(getData(), getProjectGroupId(), mImagePreviewsCallbacks, template, getTemplateFontConfig(), (area, preventNewNotReplacableRect) -> isAreaInPlane(area, preventNewNotReplacableRect), clipToSide, getFullRectSafe(), getFullRectBleed(), getProjectOrientation(), true, getMatrixOperations());
            try {
                mAreaHelper.restoreDrawingAreaCenters(drawingAreaCenterInfos);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateDrawingAreas(getGroup());
            return setLayoutResults;
        }
    }


    public UtilEditor.MatrixOperations getMatrixOperations() {
        // Returns a new MatrixOperations object on every call, built from the image preview
        // callbacks.
        return mAreaHelper.createMatrixOperations(mImagePreviewsCallbacks);
    }


    public void updateDrawingAreas() {
        updateDrawingAreas(getGroup());
    }


    /**
     * Stretches each drawing area of the group to the bleed rect of the current project group id,
     * then updates the matrices of the non-empty images that use it and restores z order so the
     * drawing stays above them.
     */
    public void updateDrawingAreas(final Group group) {
        for (final Area area : group.getSortedAreas()) {
            if (area.hasAbstraction(AreaDrawing.class)) {
                //first update the area and then force update the areas using this drawing
                final RectF rectf = getFullRectBleed(mPrjGroupId);
                area.setLeft(rectf.left);
                area.setTop(rectf.top);
                area.setWidth(rectf.width());
                area.setHeight(rectf.height());

                //make sure the matrix applies
                final List<Area> drawingUsedBy = UtilArea.getAllEntangledAreas(area);
                for (Area drawingUser : drawingUsedBy) {
                    if (drawingUser.hasAbstraction(AreaImage.class) && !drawingUser.getAbstraction(AreaImage.class).isEmpty()) {
                        mAreaHelper.updateEntangledDrawingMatrices(drawingUser);
                    }

                    // Runs once per area that uses the drawing, even when its matrices were not
                    // updated.
                    restoreZOrderForEntangledAreas(area);
                }

            }
        }
    }




    /**
     * Replaces every existing effect with a single film strip, oriented by the area's shape: a
     * 300x200 area gets TopBottom, a 200x200 or 200x300 area gets LeftRight.
     */
    protected void addFilmStripEffect(AreaImage image) {
        FilmStrip.SettingsFilmStrip settings =
                ImageFilterFactory.modifiableTemplate(FilmStrip.SettingsFilmStrip.class);
        if (image.getArea().getWidth() > image.getArea().getHeight()) {
            settings.orientation().set(FilmStrip.StripOrientation.TopBottom);
        } else {
            settings.orientation().set(FilmStrip.StripOrientation.LeftRight);
        }

        image.setImageEffects(new ArrayList<>());
        image.getImageEffects().add(settings);
    }




    /**
     * Under the document lock the content goes, in order, to the marked area, the marked plane
     * (templates and backgrounds only), or a new area made from drag-and-drop data, font settings
     * or video properties. Every branch that handles or rejects the content calls done, some of
     * them later from a background callback.
     */
    @Override
    public boolean setContent(final Object object, final Vec2f position, final OnSetContentListener done) {
        synchronized (getData()) {
            if (mObjMarked != null) {
                return setContent(mObjMarked, object, done);
            }

            if (mPlaneMarked != null) {
                // Template into a marked plane: notify, copy the plane rect (the field can change
                // before the task runs), delay low-res preparation, then lay out on the set-layout
                // executor.
                if (object instanceof Template) {
                    if (mListenerOnTemplate != null) {
                        mListenerOnTemplate.onTemplate((Template) object);
                    }

                    final RectF rect = new RectF(mPlaneMarked);
                    final PreparationLocker locker = mPreparationLocker;
                    if (locker != null) {
                        locker.delayLowRes(true);
                    }

                    // On the layout thread: layout, the property hook, the template hook, then a
                    // wait for the posted completion work.
                    Future future = mThreadPoolSetLayout.submit(() -> {
                        String[] ss = setLayout((Template) object, rect);
                        getProjectOrientation().getRotationDegree();
                        setAreaPropertiesAfterSetTemplate(ss);
                        onSetTemplate(ss);

                        // block the layout thread until the delayed UI work has finished
                        final SimpleCondition condition = new SimpleCondition();
                        mController.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dispatchOnDirtyObjectsAll();
                                    if (done != null) {
                                        done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                                    }
                                } finally {
                                    if (locker != null) {
                                        locker.delayLowRes(false);
                                    }
                                    condition.open();
                                }
                            }
                        }, 750);
                        try {
                            condition.await();
                        } catch (InterruptedException e) {
                        }
                    });

                    // Success is already handled by the posted runnable, so onCompleted is empty;
                    // onFailed notifies done and clears delayLowRes itself, because that runnable
                    // may never have been posted.
                    mController.getFutureManager().prepare(future).setProgressDelay(0).attach()
                            .addCallback(new PostFutureCallback<String[]>() {
                                @Override
                                protected void onFailed(Throwable e) {
                                    super.onFailed(e);
                                    if (done != null) {
                                        done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                                    }
                                    if (locker != null) {
                                        locker.delayLowRes(false);
                                    }
                                }

                                @Override
                                protected void onCompleted(String[] ss) {
                                }
                            });
                    return true;
                } else if (object instanceof AbsAdapterBackgrounds.IBackground) {
                    mController.handleFuture(setBackground(object, mPlaneMarked))
                            .addCallback(new PostFutureCallback<List<String>>() {
                                @Override
                                protected void onCompleted(List<String> changed) {
                                    if (changed != null) {
                                        PEE_Cewe.this.dispatchOnDirtyObjectsAll();
                                    }
                                    if (done != null) {
                                        if (changed != null && changed.size() > 1) {
                                            done.onSetContent(Optional.none(),
                                                    HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED);
                                        } else {
                                            done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                                        }
                                    }
                                }

                                @Override
                                protected void onFailed(Throwable e) {
                                    Log.e(getClass(), e);
                                }
                            });
                    return true;
                }

                // Any other content while a plane is marked is rejected, but done is still told so
                // the caller can finish.
                if (done != null) {
                    done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                }
                return false;
            }

            // Drag-and-drop data: the photo source is logged, pictures get a new centred image
            // area, and videos a new video area; any other flavor throws InternalError.
            if (object instanceof VirtualDataObjectWithType) {
                final VirtualDataObjectWithType data = (VirtualDataObjectWithType) object;
                logPhotoSource(data.getId());
                DataFlavor contentType = data.getContentType();
                if (contentType.equals(DnDTransferableImage.PICTURE_FLAVOR)) {
                    final Id uri = data.getId();
                    final RefListenableFuture future = new RefListenableFuture();
                    // createAreaImage stores its load future in the holder before it returns, so
                    // done runs when loading finishes and receives the new area's id.
                    final Area createdArea = createAreaImage(uri, position, true, future, true);
                    future.get().addCallback(new PostFutureCallback() {
                        @Override
                        public void onFinished() {
                            super.onFinished();
                            if (done != null) {
                                done.onSetContent(Optional.some(createdArea.getId()), HistoryAction.SET_CONTENT);
                            }
                        }
                    });
                    dispatchOnDirtyObjectsAll();
                    return true;
                } else if (contentType.equals(DnDTransferableVideo.VIDEO_FLAVOR)) {
                    createOrFillAreaVideo(position, done, null, data, true);
                    return true;
                }
                throw new InternalError("implement me: " + data.getContentType());
            }

            if (object instanceof FontSettings) {
                // A template font color overrides the color in the FontSettings object passed in,
                // and that object is changed in place.
                if (getTemplateFontConfig() != null) {
                    ((FontSettings) object).color = getTemplateFontConfig().getColor();
                }
                final AreaHtml html = createAreaHtml(position);
                setFontSettings(html, (FontSettings) object, true);
                dispatchOnDirtyObjectsAll();
                if (done != null) {
                    done.onSetContent(Optional.some(html.getArea().getId()), HistoryAction.SET_CONTENT);
                }
                return true;
            }

            // Video properties: handled only when exactly one area carries their set meta. If that
            // area is a QR code for video storage, a preview image area (the preview id, or the
            // video id when there is no preview) is created with its top-left at the position,
            // joined to the set, given a film strip and selected; true is returned in both cases.
            if (object instanceof PropertiesVideo) {
                final PropertiesVideo propVideo = (PropertiesVideo) object;
                List<Area> areas = mAreaHelper.findAreasWithSameMeta(null, propVideo.getAreaSetMeta());
                if (areas.size() == 1) {
                    if (areas.get(0).getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class)
                            .has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
                        Id previewURI = propVideo.getPreviewURI();
                        Area area = createAreaImage(previewURI == null ? propVideo.getVideoURI() : previewURI,
                                position, false, null, true);
                        area.getMarkers().get(Markers.Namespace.AREA_SET_META).put(propVideo.getAreaSetMeta());
                        addFilmStripEffect(area.getAbstraction(AreaImage.class));
                        select(area.getId());
                        dispatchOnDirtyObjectsAll();
                    }
                    if (done != null) {
                        done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
                    }
                    return true;
                }
            }

            if (done != null) {
                done.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
            }
            return false;
        }
    }




    /**
     * Unknown sources, for which getById returns null, are not reported to analytics.
     */
    private void logPhotoSource(Id id) {
        if (id != null) {
            PhotoSource source = PhotoSource.getById(id);
            if (source != null) {
                mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                        .eventPhotoSource(source);
            }
        }
    }




    /**
     * Clamps the left and top edges first, then the right and bottom ones, so an area larger than
     * the safe rect ends up flush with the right or bottom edge. Example: safe 0..100, left -10,
     * width 120 gives left 0, then 0 + 120 > 100 gives left -20. The spawn plane is checked last.
     */
    private void moveAreaIntoSafeRectIfNeeded(Area area) {
        RectF safe = getFullRectSafe();
        if (area.getLeft() < safe.left) {
            area.setLeft(safe.left);
        }
        if (area.getTop() < safe.top) {
            area.setTop(safe.top);
        }
        if (area.getLeft() + area.getWidth() > safe.right) {
            area.setLeft(safe.right - area.getWidth());
        }
        if (area.getTop() + area.getHeight() > safe.bottom) {
            area.setTop(safe.bottom - area.getHeight());
        }
        checkForSpawnPlanes(area);
    }




    /**
     * scales the area down to fit into the spawn plane (if there is one) and moves it inside
     */
    private void checkForSpawnPlanes(Area area) {
        // Without a spawn plane the safe-rect clamp is final. Otherwise the area shrinks
        // proportionally, width first, then height, and is clamped like the safe rect. Example:
        // spawn 200x100 and area 400x100 give a scale of 0.5, so 200x50, which already fits in
        // height.
        if (!getGroup().hasPlane(PlaneType.Spawn)) {
            return;
        }
        RectF spawn = getGroup().getPlane(PlaneType.Spawn).getInset().asRectF();
        if (area.getWidth() > spawn.width()) {
            float scale = spawn.width() / area.getWidth();
            area.setWidth(area.getWidth() * scale);
            area.setHeight(area.getHeight() * scale);
        }
        if (area.getHeight() > spawn.height()) {
            float scale = spawn.height() / area.getHeight();
            area.setWidth(area.getWidth() * scale);
            area.setHeight(area.getHeight() * scale);
        }
        if (area.getLeft() < spawn.left) {
            area.setLeft(spawn.left);
        }
        if (area.getTop() < spawn.top) {
            area.setTop(spawn.top);
        }
        if (area.getLeft() + area.getWidth() > spawn.right) {
            area.setLeft(spawn.right - area.getWidth());
        }
        if (area.getTop() + area.getHeight() > spawn.bottom) {
            area.setTop(spawn.bottom - area.getHeight());
        }
    }




    /**
     * moves the area to the left if an edge lies between the safe and the bleed rect;
     * returns whether the area was moved
     */
    private boolean avoidBleedRect(Area area) {
        // Only the right side is checked: an edge that lies between safe.right and bleed.right is
        // moved back onto safe.right. Example: safe.right 100, bleed.right 110 and bounds.right
        // 105 move the area left by 5. Both checks use the bounds read before any move.
        RectF safe = getFullRectSafe();
        RectF bleed = getFullRectBleed();
        RectF bounds = getBounds(area);
        boolean moved;
        if (bounds.right > safe.right && bounds.right < bleed.right) {
            area.setLeft(area.getLeft() - bounds.right + safe.right);
            moved = true;
        } else {
            moved = false;
        }
        if (bounds.left > safe.right && bounds.left < bleed.right) {
            area.setLeft(area.getLeft() - bounds.left + safe.right);
            moved = true;
        }
        return moved;
    }




    public void avoidBleedRect() {
        // An area that moved gets a second pass, because the first pass used bounds read before
        // the move; a redraw is dispatched for every area that moved.
        for (Area area : getGroup().getSortedAreas()) {
            if (avoidBleedRect(area)) {
                avoidBleedRect(area);
                dispatchOnRedraw();
            }
        }
    }




    /**
     * Fills an existing area under the document lock. Image areas take an image id or a picture
     * drop (async load), an effect, or a video drop; Html areas take font settings or a markup
     * string. Anything else calls runDone with the area id and returns false.
     */
    protected boolean setContent(final Area area,
                                 final Object object,
                                 final OnSetContentListener runDone) {
        synchronized (getData()) {
            if (area.hasAbstraction(AreaImage.class)) {
                // For an image area, flags and the stored exception are cleared before the object
                // type is checked, so even content that is then rejected clears them.
                area.getMarkerHelper().clearAreaFlags(); // setting new content also resets all its flags
                getData().removeException(area.getId());
                final AreaImage img = area.getAbstraction(AreaImage.class);
                if (object instanceof Id || (object instanceof VirtualDataObjectWithType
                        && ((VirtualDataObjectWithType) object).getContentType().equals(DnDTransferableImage.PICTURE_FLAVOR))) {
                    final Id uri = object instanceof Id ? //
                            (Id) object : ((VirtualDataObjectWithType) object).getId();

                    // The old image id is reported as removed before the new one is reported as
                    // added, so the listener's counts stay balanced.
                    if (mListenerOnImage != null) {
                        if (img.getImage() != null) {
                            mListenerOnImage.onFileRemove(img.getImage());
                        }
                        mListenerOnImage.onFileAdd(uri);
                    }

                    // LOADING is set before the async load so the area shows as loading until
                    // setImageToArea clears the flag.
                    area.getMarkerHelper().putAreaFlag(Markers.AreaFlag.LOADING);
                    dispatchOnRedraw();
                    setImageToArea(area, new RunnableOnce() {
                        @Override
                        protected void runOnce() {
                            if (runDone != null) {
                                runDone.onSetContent(Optional.some(area.getId()),
                                        HistoryAction.SET_CONTENT);
                            }
                        }
                    }, img, uri);

                    return true;
                } else if (object instanceof AdapterEffects.Effect) {
                    setEffectImage(img, (AdapterEffects.Effect) object, new RunnableOnce() {
                        @Override
                        protected void runOnce() {
                            if (runDone != null) {
                                runDone.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
                            }
                        }
                    });
                    return true;
                } else if (object instanceof VirtualDataObjectWithType
                        && ((VirtualDataObjectWithType) object).getContentType().equals(DnDTransferableVideo.VIDEO_FLAVOR)) {
                    createOrFillAreaVideo(new Vec2f(), runDone, area,
                            (VirtualDataObjectWithType) object, true);
                    return true;
                }
            } else if (area.getType() == AreaType.Html) {
                final AreaHtml html = area.getAbstraction(AreaHtml.class);
                if (object instanceof FontSettings) {
                    setFontSettings(html, (FontSettings) object, false);
                    dispatchOnRedraw();
                    if (runDone != null) {
                        runDone.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
                    }
                    return true;
                } else if (object instanceof String) {
                    setHtml(html, (String) object);
                    dispatchOnRedraw();
                    if (runDone != null) {
                        runDone.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
                    }
                    return true;
                }
            }

            if (runDone != null) {
                runDone.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
            }

            return false;
        }
    }




    /**
     * Assigns the id at once, then on a background task queues a preview update and, under the
     * document, group and area locks, clears issue flags, re-crops, applies project rotation,
     * keeps entangled drawing matrices, restores z order and removes LOADING. Back on the
     * controller it dispatches dirty objects when issue flags were cleared, otherwise a redraw,
     * then runs once. On failure the resource is marked missing, LOADING is cleared and once does
     * not run.
     */
    private void setImageToArea(final Area area, final RunnableOnce once, final AreaImage img,
                                final Id uri) {
        img.setImage(uri);

        GCD.<Void>submit("setting photo", () -> {

            mImagePreviewsCallbacks.queueUpdate(getVFSPool(), uri);

            boolean code;
            synchronized (getData()) {
                synchronized (img.getArea().getParentGroup()) {
                    synchronized (img.getArea()) {
                        code = mAreaHelper.clearAllIssueFlags(area);
                    }

                    // Entangled drawing matrices are read before the re-crop and rotation and put
                    // back afterwards, so drawings stay aligned with the new image.
                    final Map matrices = mAreaHelper.getEntangledDrawingMatrices(
                            img.getArea());

                    resetMatrixIntrinsic(img);

                    applyProjectRotation(area);

                    mAreaHelper.preserveEntangledDrawingMatrices(img.getArea(), matrices);
                    restoreZOrderForEntangledAreas(img.getArea());

                    synchronized (area) {
                        area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
                    }
                }
            }

            final boolean finalCode = code;
            mController.post(() -> {
                if (finalCode) {
                    dispatchOnDirtyObjectsAll();
                } else {
                    dispatchOnRedraw();
                }

                if (once != null) {
                    once.run();
                }
            });

            return null;
        }).
                addCallback(new FutureCallback<Void>() {
                     @Override
                     public void onSuccess(Void result) {
                     }

                     @Override
                     public void onFailure(Throwable throwable) {
                         LoggerFactory.getLogger(getClass()).warn("failed to setContent", throwable);
                         AreaHelper.setIssueResMissing(img, throwable);
                         area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
                         PEE_Cewe.this.dispatchOnRedraw();
                     }
                 }
          );
    }




    /**
     * return any empty {@link Area} of the first {@link AreaType} of <code> area </code> that is not
     * blocked by it and has no entangled areas
     */
    protected Area getEmptyArea(final SelectionFilterArea area) {
        // Returns the first area in the editable subgroups whose type equals the filter's first
        // type and that is empty, not blocked by the filter and has no entangled areas; only Image
        // and Html can match, every other type gives null. An empty type array throws here.
        final AreaType type = area.getAreaTypes()[0];

        final Iterable<Area> areas = getGroup().filterAreasBySubGroupId(mSubGroupFilter);
        for (final Area a : areas)
            if (a.getType() == type) {
                if (area.isIdBlocked(a.getId())) {
                    continue; // never return an area whose id is blocked
                }
                switch (type) {
                    case Image:
                        if (a.getAbstraction(AreaImage.class).isEmpty()) {
                            if (mAreaHelper.getAllEntangledAreas(a).size() == 0) {
                                return a;
                            }
                        }
                        break;
                    case Html:
                        if (a.getAbstraction(AreaHtml.class).isEmpty()) {
                            if (mAreaHelper.getAllEntangledAreas(a).size() == 0) {
                                return a;
                            }
                        }
                        break;
                    default:
                }
            }
        return null;
    }




    @Override
    public String removeContent() {
        // Empties the selected area; returns its id when something changed, otherwise null.
        return removeContent(mObjSelected);
    }




    @Override
    public void removeContent(final String id) {
        removeContent(getData().getArea(id));
    }




    /**
     * Removes the area from its video meta set. When no area carries that meta afterwards, the
     * video properties are deleted from the document; the video id is reported as removed in
     * either case.
     */
    protected void removeVideoAreaTags(Area area) {
        String videoMetaTag = getVideoMetaTag(area);
        PropertiesVideo propVideo = getVideoFromQR(area);
        if (videoMetaTag != null) {
            area.getMarkers().get(Markers.Namespace.AREA_SET_META).remove(videoMetaTag);
            List<Area> areas = mAreaHelper.findAreasWithSameMeta(null, videoMetaTag);
            if (areas.size() == 0) {
                getData().propertiesRemove(propVideo);
            }
            if (mListenerOnImage != null) {
                mListenerOnImage.onFileRemove(propVideo.getVideoURI());
            }
        }
    }




    /**
     * Empties an area but keeps it. Fixed-removal areas return null untouched; entangled areas are
     * deleted first, and if one of them was a drawing, an already empty area still returns its id
     * so the caller records a change. Image, Html and SVG areas are emptied in their own way;
     * other types throw.
     */
    private String removeContent(final Area area) {
        if (area.getMarkerHelper().isFixedRemovalContent()) {
            return null;
        }

        area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);

        boolean isAreaFixed = false;
        for (Area areaTmp : mAreaHelper.getAllEntangledAreas(area)) {
            if (areaTmp.hasAbstraction(AreaDrawing.class)) {
                isAreaFixed = true;
            }

            area.getMarkers()
                    .get(Markers.Namespace.AREA_SET_ENTANGLED)
                    .remove(area.getId());

            getData().removeArea(areaTmp.getId());
        }

        if (area.getType() == AreaType.Image) {
            final AreaImage img = area.getAbstraction(AreaImage.class);
            if (img.isEmpty()) {
                if (isAreaFixed)
                    return area.getId();
                return null;
            }

            if (mListenerOnImage != null) {
                mListenerOnImage.onFileRemove(img.getImage());
            }

            // Drawing matrices are saved before the image and its effects are cleared and put back
            // afterwards, so attached drawings keep their placement.
            final Map entangled = mAreaHelper.getEntangledDrawingMatrices(
                    img.getArea());

            img.setImageEffects(null);
            img.setImage(null);
            mAreaHelper.preserveEntangledDrawingMatrices(img.getArea(), entangled);
            mAreaHelper.clearAllIssueFlags(area);

            removeVideoAreaTags(area);

            return area.getId();
        } else if (area.getType() == AreaType.Html) {
            final AreaHtml html = area.getAbstraction(AreaHtml.class);
            if (html.isEmpty()) {
                if (isAreaFixed)
                    return area.getId();
                return null;
            }

            // Text is reset to an empty string through the editor and the background is made
            // transparent.
            HtmlTextEditorPPM.editHTML(html).resetWithText("");

            html.setBackgroundColor(Color.TRANSPARENT);
            mAreaHelper.clearAllIssueFlags(area);

            return area.getId();
        } else if (area.getType() == AreaType.SVG) {
            final AreaSVG svg = area.getAbstraction(AreaSVG.class);
            // An empty SVG returns null even when entangled drawing areas were just deleted.
            if (svg.isEmpty()) {
                return null;
            }

            if (mListenerOnImage != null) {
                mListenerOnImage.onFileRemove(svg.getSVG());
            }

            svg.setSVG(null);
            mAreaHelper.clearAllIssueFlags(area);

            return area.getId();
        }

        throw new UnsupportedOperationException("Unsupported area type: " + area.getType().toString());
    }




    @Override
    public String delete() {
        // Deletes the selected area together with its entangled areas and video tags, and returns
        // its id; it needs a selection because mObjSelected is used without a check.
        for (final Area a : mAreaHelper.getAllEntangledAreas(mObjSelected)) {
            getData().removeArea(a.getId());
        }

        removeVideoAreaTags(mObjSelected);

        final String deletedObjId = mObjSelected.getId();
        getData().removeArea(deletedObjId);
        if (mObjSelected != null) {
            mObjSelected = null;
            onSelectionChanged(mObjSelected);
        }
        return deletedObjId;
    }


	/**
	 * Locks document, group and area in the same order as the other edit paths. It puts the area
	 * back at its position from before the safe-rect clamp, sets the new width, then clamps again
	 * with the real width.
	 */
	private void setCorrectAreaWidth(final Area area, final float areaLeftBefore, final float areaTopBefore, final float widthAfterImageLoad) {

		synchronized (area.getParentDocument()) {
			synchronized (area.getParentGroup()) {
				synchronized (area) {
					area.setLeft(areaLeftBefore);
					area.setTop(areaTopBefore);
					area.setWidth(widthAfterImageLoad);
				}
				moveAreaIntoSafeRectIfNeeded(area);
			}
		}
	}


	private float getSizeOfNewArea() {
		// New image size in document units: pixels divided by the view scale, at least 360. 150px
		// at scale 0.25 gives 600; at scale 1 it gives 150, which becomes 360.
		return Math.max((float) mSizeOfNewAreaImage / mViewMatrixS, 360);
	}


	private float getSizeOfNewAreaText() {
		// The same rule for text and SVG areas, based on the 80dp text size.
		return Math.max((float) mSizeOfNewAreaText / mViewMatrixS, 360);
	}


	/**
	 * Overload with no size override, so the area starts square and its width is later changed to
	 * the image's aspect ratio.
	 */
	private Area createAreaImage(final Id uri, final Vec2f position, final boolean wantCenter, final RefListenableFuture futureSetImage, final boolean removeLoadingFlagAtEnd) {
		return createAreaImage(uri, position, wantCenter, futureSetImage, removeLoadingFlagAtEnd, null);
	}


	/**
	 * Adds an image area to the user subgroup of the current group, sizes it (square or override),
	 * puts it centred on or with its top-left at the position, clamps it and rotates it against
	 * the project rotation. It returns at once; the rest of the loading runs on a background task
	 * whose future goes into futureSetImage. A validation failure is logged and returns null.
	 */
	private Area createAreaImage(final Id uri, final Vec2f position, final boolean wantCenter, final RefListenableFuture futureSetImage,
	                             final boolean removeLoadingFlagAtEnd, final Vec2f overrideSizeMM) {

		try {
			final Area area = getData().addArea(getProjectGroupId(), SubGroupId.USER(), AreaType.Image);

			final float sizeMM = getSizeOfNewArea();
			final Vec2f sizeMM2 = overrideSizeMM == null ? new Vec2f(sizeMM, sizeMM) : overrideSizeMM;

			// set the left top corner of the new area, depending where the user clicked
			if (wantCenter) {
				area.setLeft(position.getX() - sizeMM2.getX() / 2f);
				area.setTop(position.getY() - sizeMM2.getY() / 2f);
			} else {
				area.setLeft(position.getX());
				area.setTop(position.getY());
			}
			area.setWidth(sizeMM2.getX());
			area.setHeight(sizeMM2.getY());
			// these values may change when the area is moved into the safe rect
			// we will reset it later
			final float areaLeftBefore = area.getLeft();
			final float areaTopBefore = area.getTop();

			moveAreaIntoSafeRectIfNeeded(area);

			area.setRotation(-getProjectRotation());

			final AreaImage img = area.getAbstraction(AreaImage.class);

			if (mListenerOnImage != null) {
				mListenerOnImage.onFileAdd(uri);
			}

			area.getMarkerHelper().putAreaFlag(Markers.AreaFlag.LOADING);
			img.setImage(uri);
			final ListenableFuture<Void> future = GCD.submit("setting effect", new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The height used for the aspect ratio is read before the locks are taken.
					final float imageHeight = area.getHeight();

					// lock the document first, then the area
					synchronized (getData()) {
						synchronized (area) {
							setAreaPropertiesForNewArea(area);

							mImagePreviewsCallbacks.queueUpdate(getVFSPool(), uri);
							if (overrideSizeMM == null) {
								try {
									final Dimension size = mImageController.getRotImageSize(uri);
									if (size != null) {
										// Width comes from height times the image aspect: height
										// 360 and a 4000x3000 image give 360 * 4000 / 3000 = 480.
										final float realImageWidth = imageHeight * ((float) size.getWidth() / (float) size.getHeight());
										setCorrectAreaWidth(area, areaLeftBefore, areaTopBefore, realImageWidth);
									}
								} catch (Throwable t) {
									Log.e(getClass(), t);
								}
							}
							resetMatrixIntrinsic(img);

							mAreaHelper.clearAllIssueFlags(area);
						}
					}
					return null;
				}
			});
			future.addCallback(new PostFutureCallback<Void>() {
				@Override
				protected void onFailed(Throwable t) {
					Log.e(getClass(), t);

					AreaHelper.setIssueResMissing(img, t);
					// The video path passes false because its own callbacks clear LOADING after
					// the frame has been stored.
					if (removeLoadingFlagAtEnd) {
						area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
					}
					dispatchOnRedraw();
				}

				@Override
				protected void onCompleted(Void aVoid) {
					if (removeLoadingFlagAtEnd) {
						area.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
					}
					dispatchOnRedraw();
				}
			});
			// The caller gets the load future through the holder, so it can chain on it or wait
			// for it.
			if (futureSetImage != null) {
				futureSetImage.set(future);
			}
			return area;
		} catch (ProjectDocument.ValidationException e) {
			LoggerFactory.getLogger(getClass()).error("failed to createAreaImage", e);
			return null;
		}
	}


	/**
	 * Makes a new empty image area when no existing area is given, otherwise reads the area's
	 * current video properties, and marks the area as loading. One frame at the item's fraction is
	 * decoded on a background task: procedure handles the video info and properties, procedure1
	 * stores the frame as a JPEG preview and puts it into the area. A validation failure notifies
	 * the listener with none and returns null.
	 */
	private Area createOrFillAreaVideo(Vec2f pos, final IProjectEditEngine.OnSetContentListener listener,
	                                   final Area existingArea, final IProjectEditEngine.VirtualDataObjectWithType dataItem, final boolean needCret) {

		Area area = existingArea;
		boolean createArea;
		PropertiesVideo properties = null;
		final ProjectDocument data;
		try {
			data = getData();

			final RefListenableFuture setImageFuture = new RefListenableFuture();

			// No existing area: a new centred, empty image area is created that keeps LOADING
			// until the video callbacks clear it.
			if (area == null) // existingArea == null => create new area, because there is no existing area, but we want to add an video
			{
				createArea = true;
				area = createAreaImage(null, pos, true, setImageFuture, false);
			} else // existingArea != null => fill existing area with a new video and remove old one
			{
				createArea = false;
				properties = getVideoFromQR(area);
			}

			area.getMarkerHelper().putAreaFlag(Markers.AreaFlag.LOADING);

			final CWResourcesFactory cewe = mController.getCEWE().getModule(CWMResources.class).getFactory();
			// The frame to show is given as a fraction of the video, turned into a frame index
			// here.
			final VideoCreatorQueue.VideoFrameIndex index = VideoCreatorQueue.VideoFrameIndex.fromFraction(dataItem.getFrameToShow());
			final List<VideoCreatorQueue.VideoFrameIndex> requests = new ArrayList<>();
			requests.add(index);

			// Shared between the two callbacks: procedure stores the properties, procedure1 reads
			// whatever has been stored to set the preview id and call the video listener.
			final RefObject<PropertiesVideo> mClonedProperties = new RefObject<>();

			final PropertiesVideo finalProperties = properties;
			final Area finalArea = area;
			final Procedure<Result> procedure = (Procedure<Result>) result -> {
				try {
					// Waits for the new area's load future first, so the area is fully set up
					// before properties and storage change.
					if (setImageFuture.get() != null) {
						setImageFuture.get().get();
					}

					if (!result.hasErr()) {
						final VideoInfo videoInfo = (VideoInfo) result.get();
						// Longer than five minutes: properties are created in warning mode,
						// storage is set with no category, and a hint is shown. The stamp area
						// takes the same path with its own message; every other area gets normal
						// properties.
						if (videoInfo.getLength().getAs(Scalar.UnitTime.MINUTES).doubleValue() > 5.0) {
							final PropertiesVideo clonedProperties = getPropertiesVideo(cewe, data, finalProperties, dataItem, finalArea, true);
							mClonedProperties.set(clonedProperties);
							UtilArea.setVideoStorage(cewe, data.getGroup(getProjectGroupId()), clonedProperties, null);
							mController.post(() -> {
								final String msg = mController.getResources().getString(R.string.assetloader_error_video_length_exceeded, "5");
								DialogBuilderFactory.showMessageDialog(mController.getContext(), TextRes.from(R.string.message_title_hint), TextRes.from(msg));
							});

						} else if (finalArea.getId().equals(UID.STAMP_USERAREA)) {
							final PropertiesVideo clonedProperties = getPropertiesVideo(cewe, data, finalProperties, dataItem, finalArea, true);
							mClonedProperties.set(clonedProperties);
							UtilArea.setVideoStorage(cewe, data.getGroup(getProjectGroupId()), clonedProperties, null);

							mController.post(() -> {
								final String msg = mController.getResources().getString(R.string.video_not_available_on_stamp);
								DialogBuilderFactory.showMessageDialog(mController.getContext(), TextRes.from(R.string.message_title_hint), TextRes.from(msg));
							});
						} else {
							final PropertiesVideo clonedProperties = getPropertiesVideo(cewe, data, finalProperties, dataItem, finalArea, false);
							mClonedProperties.set(clonedProperties);
						}


					} else {
						// A failed info result only shows an error dialog; no properties are
						// stored.
						mController.post(() -> Dlg.buildMessage(mController.getContext()).setTitle(R.string.say_error)
						                                                                  .setMessage(String.format(mController.getResources().getString(R.string.error_player),
								                                                                  mController.getResources().getString(R.string.error_decoding_image)))
						                                                                  .addButtonOk(dialog -> dialog.dismiss())
						                                                                  .create()
						                                                                  .show());
					}
				} catch (Exception | Panic e) {
					// Any exception or panic in this callback is logged and reported to the
					// listener as a result with no area.
					LoggerFactory.getLogger(getClass()).warn("todo: fixme i was used wrong: ", e);
					if (listener != null) {
						listener.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
					}
				}
			};


			final boolean createNew = createArea;
			final Area finalArea1 = area;

			final Procedure<Result> procedure1 = (Procedure<Result>) result ->
					result.match((Function<Result, VideoCreatorQueue.VideoFrame>) videoCreator ->
							{
								// Finishes loading: reports the area to the listener and clears
								// LOADING, but only when there is a listener.
								final RunnableOnce afterMetaUpdate = new RunnableOnce() {
									@Override
									protected void once() {
										if (listener != null) {
											final Optional<Id> uri = finalArea1.getAbstraction(AreaImage.class).getImageId();
											listener.onSetContent(Optional.some(finalArea1.getId()), HistoryAction.SET_CONTENT);
											finalArea1.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
										}
									}
								};
								Log.d(getClass(), "### onResultCallback, is VideoInfo null: " +
										(videoCreator.getInfo() == null));

								// The video listener handles completion only for a new video of at
								// most five minutes outside the stamp area. For a longer video or
								// the stamp area, runnableOnce becomes null and nothing completes
								// the load from here.
								boolean isMetaNeeded = false;
								RunnableOnce runnableOnce = afterMetaUpdate;
								if (needCret && mListenerOnVideo != null) {
									if (videoCreator.getInfo().getLength().getAs(Scalar.UnitTime.MINUTES).doubleValue()
											<= 5.0 && !finalArea1.getId().equals(UID.STAMP_USERAREA)) {
										isMetaNeeded = true;
									} else {
										runnableOnce = null;
									}
								}

								// store the decoded frame as jpeg preview
								Path bgedit = Path.create("videopreviews", UUID.randomUUID().toString() + ".jpg");
								// The frame is written as a quality-100 JPEG under a random name
								// in the project's video preview folder; a write error becomes an
								// exception and ends in the catch block below.
								try {
									Result res = DS.write(getProject().getData(), bgedit, it -> {
										final AndroidBitmap buffer = (AndroidBitmap) videoCreator.getBuffer();
										buffer.getDelegate().compress(Bitmap.CompressFormat.JPEG, 100, it);
										return Result.none();
									});
									if (res.hasErr()) {
										throw new Exception(((DSErr) res.getErr()).asException());
									}
									// get the id of the stored preview
									Id blobId = DS.get(getProject().getData(), bgedit).get().get(DTId.class).get();
									// The id of the stored preview is read back; a new area then
									// gets its width from the frame's aspect, for example height
									// 360 and a 1920x1080 frame give 640.
									if (createNew) { // set new width of the area if it was created, so aspect matches the original image

										final float realImageWidth = finalArea1.getHeight() * ((float) videoCreator.getBuffer().getWidth() / (float) videoCreator.getBuffer().getHeight());
										setCorrectAreaWidth(finalArea1, finalArea1.getLeft(), finalArea1.getTop(), realImageWidth);
									}
									// When the video listener is used, setImageToArea gets no
									// runnable, because the listener receives it below.
									setImageToArea(finalArea1, isMetaNeeded ? null : runnableOnce,
											finalArea1.getAbstraction(AreaImage.class), blobId);
									if (mClonedProperties.get() != null) {
										mClonedProperties.get().setPreviewURI(blobId);
									}
								} catch (Exception e) {
									// When the preview cannot be stored, the video item's own id
									// is used as the area image and as the preview id.
									if (createNew) { // set new width of the area if it was created, so aspect matches the original image

										final float realImageWidth = finalArea1.getHeight() * ((float) videoCreator.getBuffer().getWidth() / (float) videoCreator.getBuffer().getHeight());
										setCorrectAreaWidth(finalArea1, finalArea1.getLeft(), finalArea1.getTop(), realImageWidth);
									}
									// if the preview can't be stored, the video item itself is used as image
									setImageToArea(finalArea1, runnableOnce, finalArea1.getAbstraction(AreaImage.class), dataItem.getId());
									if (mClonedProperties.get() != null) {
										mClonedProperties.get().setPreviewURI(dataItem.getId());
									}
									e.printStackTrace();
								}


								Log.d(getClass(), "### onResultCallback, is PropertiesVideo null: " +
										(mClonedProperties.get() == null));

								// Properties must exist by now; a missing object is turned into a
								// NullPointerException with a message.
								if (isMetaNeeded) {
									final PropertiesVideo props = mClonedProperties.get();
									if (props == null) {
										throw new NullPointerException("video can't be null here!");
									}
									final RunnableOnce run = runnableOnce;
									mController.post(() -> mListenerOnVideo.onVideoAreaAdd(finalArea1.getAbstraction(AreaImage.class), props, run));
								}


								return Result.noValue();
							}
							, (Function<Result, DecErr>) err -> {
								LoggerFactory.getLogger(getClass()).warn("failed to decode videoframe: {}", err);
								// Decode failure: the width is set to the current width, which
								// only clamps the new area again; LOADING is cleared and a redraw
								// requested.
								if (createNew) { // restore the area bounds if it was created
									setCorrectAreaWidth(finalArea1, finalArea1.getLeft(), finalArea1.getTop(), finalArea1.getWidth());
								}

								finalArea1.getMarkerHelper().removeAreaFlag(Markers.AreaFlag.LOADING);
								dispatchOnRedraw();
								return Result.noValue();
							});

			// Loads the item from the global pool, provides a local file through a merged project
			// pool with the VFS cache, and requests the frame unscaled. The task cannot be
			// cancelled and shows progress after a delay of 100.
			mController.getFutureManager().prepare(GCD.submit("load video", () -> {

				DTO dto = DS.get(mController.getGlobalVFSPool(), dataItem.getId()).get();
				DataSourcePool dsPool = DataSourcePool.merge(getProject().getDSPool());
				dsPool.setCache(VFS.getCache());
				DS.provideLocalFile(dsPool, dto.get(DTId.class).get());
				mVideoCreatorQueue.getFrames(dsPool, dto, requests, Scale.none(), (Procedure) procedure, (Procedure) procedure1);
				return Result.none();
			}))
					.setCancelable(false)
					.setProgressDelay(100)
					.attach();

			// Dispatched at once, so the placeholder area appears while the video is still
			// loading.
			dispatchOnDirtyObjectsAll();

			return area;
		} catch (ProjectDocument.ValidationException e) {
			LoggerFactory.getLogger(getClass()).error("failed to createAreaImage", e);
			if (listener != null) {
				listener.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
			}
			return null;
		}

	}


	/**
	 * Moves video-storage entries between two areas' groups. Video properties are read from each
	 * area: the ones from newVideoArea are stored as existingVideo, the ones from existingArea as
	 * newVideo. Each video's entry is cleared from its group and set in the other group with the
	 * addon id of the QR area in its meta set; a missing entity is printed.
	 */
	private void reInitializeQRCodeInNewArea(final Area existingArea, final Area newVideoArea) {

		final PropertiesVideo existingVideo = getVideoFromQR(newVideoArea);
		final PropertiesVideo newVideo = getVideoFromQR(existingArea);

		final ProjectDocument data = getData();
		final Group existingGroup = data.getGroup(existingArea.getParentGroup().getId());
		final Group newVideoGroup = data.getGroup(newVideoArea.getParentGroup().getId());

		final CWResourcesFactory cewe = mController.getCEWE().getModule(CWMResources.class).getFactory();

		final String newQRAddonId = existingVideo != null ? getVideoAddonIdFromArea(existingGroup.collectAreasByMarker(Markers.Namespace.AREA_SET_META,
				existingVideo.getAreaSetMeta())) : null;
		final String newVideoAddonId = newVideo != null ? getVideoAddonIdFromArea(newVideoGroup.collectAreasByMarker(Markers.Namespace.AREA_SET_META,
				newVideo.getAreaSetMeta())) : null;

		try {
			if (newVideo != null) {
				UtilArea.setVideoStorage(cewe, newVideoGroup, newVideo, null);
				UtilArea.setVideoStorageWithId(cewe, existingGroup, newVideo, newVideoAddonId);
			}

			if (existingVideo != null) {
				UtilArea.setVideoStorage(cewe, existingGroup, existingVideo, null);
				UtilArea.setVideoStorageWithId(cewe, newVideoGroup, existingVideo, newQRAddonId);
			}
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
		}
	}


	@Nullable
	private String getVideoAddonIdFromArea(final List<Area> videoQrAreas) {
		// The last QR-code area in the list wins, and its first ADDONS marker is the result; null
		// when no area is a QR code. iterator().next() is called unguarded, so a QR area must
		// carry at least one addon marker.
		String addonId = null;

		Area qrArea = null;
		for (Area area : videoQrAreas) {
			final Markers.MarkerSet<AreaSubType> areaSubType = area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class);
			if (areaSubType.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
				qrArea = area;
			}
		}

		if (qrArea != null) {
			final Iterable<String> addonIds = qrArea.getMarkers().get(Markers.Namespace.ADDONS);
			addonId = addonIds.iterator().next();
		}
		return addonId;
	}


	/**
	 * Returns the video properties for the area, choosing the storage addon category by
	 * preference. Existing properties are reused when the video id is unchanged; otherwise their
	 * storage is cleared and new properties with a "qr_" plus UUID meta are created. The area is
	 * tagged with the meta, the stamp area gets no category, and warning mode reports no file
	 * addition.
	 */
	@NonNull
	private PropertiesVideo getPropertiesVideo(CWResourcesFactory cewe, ProjectDocument data, final PropertiesVideo existingProperties, final IProjectEditEngine.VirtualDataObjectWithType dataItem,
	                                           final Area vArea, final boolean warning) throws EntityNotFoundException {

		PropertiesVideo clonedProperties = null;
		boolean needCreate = true;

		AddonCategory category = null;
		try {
			category = null;
			final Set<AddonCategory> categories = cewe.getArticleProvider().getAddonCategories(data.getArticleIdAsInt(), ADDONS_VIDEO_STORAGE);
			if (categories.contains(AddonCategory.VideoStorage1Year)) {
				category = AddonCategory.VideoStorage1Year;
			} else if (categories.contains(AddonCategory.VideoStorage3Years)) {
				category = AddonCategory.VideoStorage3Years;
			} else {
				final Iterator<AddonCategory> it = categories.iterator();
				if (it.hasNext()) {
					category = it.next();
				}
			}
		} catch (EntityNotFoundException e) {
			category = null;
		}
		if (existingProperties != null) // existing properties => the area gets a new video, the old one is removed
		{
			if (mListenerOnImage != null) {
				// onFileRemove is called with the old video id once for each area in the old meta
				// set.
				for (Area a : vArea.getParentGroup().collectAreasByMarker(Markers.Namespace.AREA_SET_META, existingProperties.getAreaSetMeta())) {
					mListenerOnImage.onFileRemove(existingProperties.getVideoURI());
				}
			}
			if (dataItem.getId().equals(existingProperties.getVideoURI())) { //same video: reuse props
				clonedProperties = existingProperties;
				needCreate = false;
			} else { //new video: drop the old props
				UtilArea.setVideoStorage(cewe, data.getGroup(getProjectGroupId()), existingProperties, null);
				clonedProperties = null;
			}

			// The old meta tag is removed from the area in both the reuse and replace cases; the
			// tag of the chosen properties is put back further down.
			vArea.getMarkers().get(Markers.Namespace.AREA_SET_META).remove(existingProperties.getAreaSetMeta());
		}
		if (needCreate) {
			clonedProperties = data.createProperties(PropertiesVideo.class);
			clonedProperties.setAreaSetMeta("qr_" + data.nextUUID());
		}

		clonedProperties.setVideoURI(dataItem.getId());

		vArea.getMarkers().get(Markers.Namespace.AREA_SET_META).put(clonedProperties.getAreaSetMeta());

		if (vArea.getId().equals(UID.STAMP_USERAREA)) {
			category = null;
		}
		UtilArea.setVideoStorage(cewe, data.getGroup(getProjectGroupId()), clonedProperties, category);

		if (mListenerOnImage != null && !warning) {
			mListenerOnImage.onFileAdd(dataItem.getId());
			if (category != null) {
				mListenerOnImage.onFileAdd(dataItem.getId());
			}
		}
		return clonedProperties;
	}


	private String getVideoMetaTag(final Area vArea) {
		// Returns the first meta value of the area that belongs to any video properties in the
		// document, or null; each value is checked against every properties object.
		final Iterable<String> areaSetMetas = vArea.getMarkers().get(Markers.Namespace.AREA_SET_META);

		for (String areaSetMeta : areaSetMetas) {
			for (PropertiesVideo videoProps : vArea.getParentDocument().getProperties(PropertiesVideo.class)) {
				if (videoProps.getAreaSetMeta().equals(areaSetMeta)) {
					return areaSetMeta;
				}
			}
		}
		return null;
	}


	private PropertiesVideo getVideoFromQR(final Area vArea) {
		// Same search as getVideoMetaTag, but returns the properties object that matched.
		final Iterable<String> areaSetMetas = vArea.getMarkers().get(Markers.Namespace.AREA_SET_META);

		for (String areaSetMeta : areaSetMetas) {
			for (PropertiesVideo videoProps : vArea.getParentDocument().getProperties(PropertiesVideo.class)) {
				if (videoProps.getAreaSetMeta().equals(areaSetMeta)) {
					return videoProps;
				}
			}
		}
		return null;
	}


	@Override
	public RectF getBoundsWnd() {
		// Window bounds of the selected area, computed by the base class.
		return getBoundsWnd(mObjSelected);
	}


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
        // All areas of the frame's subgroup, sorted by z; areas of other types are dropped, and
        // the rest are kept only if their converted rectangles collide with the frame's.
        List<Area> areasMatching = getData().getSubGroupOfArea(frame.getId()).getSortedAreas();
        List<Area> areasFinal = new ArrayList<>();
        // The frame's rectangle is converted once into the first scratch buffer and compared
        // against each candidate in the second.
        UtilArea.getAreaConverted(frame, mTmpRectValues1, mTmpMatrix);

        find_by_rects:
        for (Area a : areasMatching) {
            // A null filter accepts every type; the loop label lets the inner filter loop skip to
            // the next area.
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

            // The frame is always kept, and its index is recorded as the current list size before
            // it is added; a frame between one lower and one higher neighbour gets index 1 in a
            // list of three.
            if (a.getId().equals(frame.getId())) {
                //the frame itself keeps its place in the z-sorted list
                refIdxOfGivenFrame.set(areasFinal.size());
                areasFinal.add(a);
                continue find_by_rects;
            }

            // Only areas whose rectangle collides with the frame's count as z neighbours, so z
            // changes never skip past areas that do not overlap.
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
        // Image and SVG use the image filter and Html the text filter; any other type throws
        // IllegalStateException.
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
                throw new IllegalStateException("You can't do that");
        }

        return getIntersectingAreasSorted(areaRef, refInsertPos, filter);
    }


    private void checkChangeZOrder() {
        // Example: the list [X, selected, Y] gives index 1 and size 3, so the area can move both
        // up and down; index 0 blocks down, index size - 1 blocks up.
        RefInt refInsertPos = new RefInt();
        List<Area> a = getIntersectingAreasSortedFiltered(mObjSelected, refInsertPos);
        mObjSelCanZUp = refInsertPos.get() < (a.size() - 1);
        mObjSelCanZDown = refInsertPos.get() > 0;
    }


    @Override
    public boolean changeZUp() {
        // The flags are computed again before moving, so a stale cached answer cannot allow a
        // move.
        RefInt refInsertPos = new RefInt();
        List<Area> intersectingAreasByZ = getIntersectingAreasSortedFiltered(mObjSelected, refInsertPos);
        mObjSelCanZUp = refInsertPos.get() < (intersectingAreasByZ.size() - 1);
        mObjSelCanZDown = refInsertPos.get() > 0;

        if (!canChangeZUp()) {
            //can't
            return false;
        }

        final String idAreaSelected = mObjSelected.getId();
        // The area moves in front of the next intersecting area only, not to the top of the page.
        final String idAreaInFront = intersectingAreasByZ.get(refInsertPos.get() + 1).getId();
        getData().areaInFrontOf(idAreaSelected, idAreaInFront);
        // After moving from index 1 in a list of three, the new index is 2 = size - 1, so up
        // becomes false and down stays true.
        mObjSelCanZUp = (refInsertPos.get() + 1) < (intersectingAreasByZ.size() - 1);
        mObjSelCanZDown = true;

        restoreZOrderForEntangledAreas(mObjSelected);
        //callback to apply new order
        dispatchOnDirtyObjectsAll();
        return true;
    }


    @Override
    public boolean changeZDown() {
        RefInt refFromPos = new RefInt();
        // Mirror of changeZUp: the area goes behind the previous intersecting area.
        List<Area> intersectingAreasByZ = getIntersectingAreasSortedFiltered(mObjSelected, refFromPos);
        mObjSelCanZUp = refFromPos.get() < (intersectingAreasByZ.size() - 1);
        mObjSelCanZDown = refFromPos.get() > 0;

        if (!canChangeZDown()) {
            //can't
            return false;
        }

        final String idAreaSelected = mObjSelected.getId();
        final String idAreaBehind = intersectingAreasByZ.get(refFromPos.get() - 1).getId();
        getData().areaBehindOf(idAreaSelected, idAreaBehind);
        mObjSelCanZUp = true;
        // After moving from index 1 the area is at index 0, so down becomes false; up is true
        // because the area just left a higher place.
        mObjSelCanZDown = (refFromPos.get() - 1) > 0;

        restoreZOrderForEntangledAreas(mObjSelected);
        //callback to apply new order
        dispatchOnDirtyObjectsAll();
        return true;
    }


    @Override
    public boolean canChangeZUp() {
        // Checked lazily on first use after a selection or position change, then cached.
        if (mObjSelCanZUp == null) {
            checkChangeZOrder();
        }
        // Computed lazily like canChangeZUp; checkChangeZOrder sets both flags together.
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
        // Read by draw() on the next frame; only the tool handles are hidden, the selection
        // outline is still drawn.
        mIsEditToolsVisible = false;
    }


    @Override
    public void showEditTools() {
        mIsEditToolsVisible = true;
    }


    @Override
    public void hideSelection() {
        // Hides only the selected area's outline; tool handles follow mIsEditToolsVisible.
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
        // Empty images are left alone. A missing size is raised as an exception and logged like
        // any other error, so the matrix stays unchanged.
        if (ai.isEmpty()) {
            //we have nothing to do here
            return;
        }
        try {
            final Dimension size = mImagePreviewsCallbacks.getImageSizeOf(ai.getArea());
            if (size != null) {
                UtilWDYPPM.scale_cropCenter(size, ai);
            } else {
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
        // Areas with fixed auto rotation keep their rotation when the project rotation is applied;
        // subclasses can override this check.
        return !a.getMarkerHelper().isFixedAutoRotation();
    }


    /**
     * Rotates the area against the project rotation and resets the matrix of image areas.
     *
     * @return false if applying the project rotation is not enabled for the area
     */
    public boolean applyProjectRotation(Area a) {
        // Turns the area by the orientation matching -(project rotation) - (current rotation);
        // project 90 and area 0 give -90. Image areas are re-cropped after turning.
        if (!isApplyProjectRotationEnabled(a)) {
            return false;
        }

        UtilWDYPPM.rotateArea(a, UtilWDYPPM.Orientation.getOrientation(-getProjectRotation() - a.getRotation()));
        if (a.hasAbstraction(AreaImage.class)) {
            final AreaImage ai = a.getAbstraction(AreaImage.class);
            resetMatrixIntrinsic(ai);
        }

        return true;
    }


    //____________________________________________________________________
    //drawingdrawingdrawingdrawingdrawingdrawingdrawingdrawingdrawingd

    public void setDrawViewToolsActive(boolean drawViewToolsActive) {
        // Read by drawToolsView; in VIEW_CUSTOM mode the tools are drawn as active whatever this
        // value is.
        this.mDrawViewToolsActive = drawViewToolsActive;
    }



    /**
     * Draws the custom view tools, always active in VIEW_CUSTOM mode
     */
    private boolean drawToolsView(Canvas view) {
        // Subclasses draw the view tools through drawViewToolCustom; the return value asks draw()
        // for another frame.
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
        // Handle positions use the area size in view pixels, inside the area's rotated frame. NONE
        // shows the full set: rotate and move handles unless fixed, and eight scale handles unless
        // the size is fixed or the area is loading, corners only with a fixed aspect ratio. While
        // scaling, only the handle in use is shown in its active form.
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

                if (mOutsideToolRotateEnabled && !area.getMarkerHelper().isFixedRotation()) {
                    drawToolLine(view, w, h, mToolLocRotate);
                    drawToolOutside(view, mIcoRotate.get(), w, h, mToolLocRotate);
                }
                if (!area.getMarkerHelper().isFixedTopLeft()) {
                    drawToolLine(view, w, h, mToolLocMove);
                    drawToolOutside(view, mIcoMove.get(), w, h, mToolLocMove);
                }
                if (!area.getMarkerHelper().isFixedWidthHeight() && !area.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING)) {
                    // Corners use the proportional-scale icon and edge midpoints the free-scale
                    // icon, which is left out with a fixed aspect ratio.
                    drawToolScale(view, mIcoScaleProp.get(), 0, 0, ToolMode.TMType.SEL_AREA_SCALE_TOPLEFT);
                    drawToolScale(view, mIcoScaleProp.get(), w, 0, ToolMode.TMType.SEL_AREA_SCALE_TOPRIGHT);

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
                if (!mOutsideToolRotateEnabled) {
                    drawHelpLineCircle(view, w / 2, h / 2, 0, 0, false);
                }
                // Dashed diagonal through the dragged corner and the opposite one, showing the
                // line that proportional scaling follows.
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
                // With the outside rotate tool the active handle is drawn at its location;
                // otherwise a thick circle around the centre shows the rotation.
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
        return false;
    }


    /**
     * Draws a line of the outside tool offset's length from the mid of the given area edge,
     * outwards or (for the *_INSIDE locations) inwards
     */
    private final void drawToolLine(Canvas view, float w, float h, OutsideToolLocation loc) {
        // The line runs from the midpoint of the chosen edge, mOutsideToolOffset long, outward or
        // for the *_INSIDE locations inward; LEFT and TOP have no inside variant, and other
        // locations draw nothing.
        switch (loc) {
            case LEFT:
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


    /**
     * Places the icon so a set fraction of its size sits at (x, y). Corners are offset by two
     * thirds outward: for a 30px icon at TOPLEFT, f2x = 20, so the icon starts 20px left of the
     * corner and covers 10px inside. The offsets always use mIcoScaleProp's size, whatever icon is
     * passed.
     */
    private void drawToolScale(Canvas canvas, Bitmap icon, float x, float y, ToolMode.TMType mode) {
        float f2x;
        float f2y;
        switch (mode) {
            case SEL_AREA_SCALE_TOPLEFT:
                f2x = mIcoScaleProp.get().getWidth() * 0.66666667f;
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
        canvas.drawBitmap(icon, x - f2x, y - f2y, null);
    }


    /**
     * Centres the bitmap on a point mOutsideToolOffset beyond (or, for *_INSIDE, before) the
     * midpoint of the chosen edge, with af as width and cr as height; a location without a case
     * draws nothing.
     */
    private void drawToolOutside(Canvas c, Bitmap bm, float af, float cr, OutsideToolLocation loc)

    {
        switch (loc)
        {
            case LEFT:
                c.drawBitmap(bm, -bm.getWidth() / 2 - mOutsideToolOffset, cr / 2 - bm.getHeight() / 2, null);
                break;
            case TOP:
                c.drawBitmap(bm, af / 2 - bm.getWidth() / 2, -bm.getHeight() / 2 - mOutsideToolOffset, null);
                break;
            case RIGHT:
                c.drawBitmap(bm, af + mOutsideToolOffset - bm.getWidth() / 2, cr / 2 - bm.getHeight() / 2, null);
                break;
            case RIGHT_INSIDE:
                c.drawBitmap(bm, af - mOutsideToolOffset - bm.getWidth() / 2, cr / 2 - bm.getHeight() / 2, null);
                break;
            case BOTTOM:
                c.drawBitmap(bm, af / 2 - bm.getWidth() / 2, cr + mOutsideToolOffset - bm.getHeight() / 2, null);
                break;
            case BOTTOM_INSIDE:
                c.drawBitmap(bm, af / 2 - bm.getWidth() / 2, cr - bm.getHeight() / 2 - mOutsideToolOffset, null);
                break;
        }
    }


    // Method for drawing the ObjRect
    private final void drawObjRect(Canvas c, Area obj, Paint p)
    {
        // Draws at the origin; callers translate and rotate the canvas to the area first.
        c.drawRect(0, 0, obj.getWidth() * mViewMatrixS, obj.getHeight() * mViewMatrixS, p);
    }


    private void setHtml(AreaHtml aPpmHtml, String html)
    {
        // The area counts as empty when the editor finds no plain text, so markup with only tags
        // and no text is empty.
        aPpmHtml.setMarkup(html);
        aPpmHtml.setEmpty(HtmlTextEditorPPM.editHTML(aPpmHtml).getText().length() < 1);

    }


    protected AreaHtml createAreaHtml(Vec2f screenPoint)
    {
        // Square of the text size centred on the point in the current group's user subgroup,
        // clamped into the safe rect and spawn plane, rotated against the project rotation and
        // marked empty.
        Area obj = getData().addArea(getProjectGroupId(), SubGroupId.USER(), AreaType.Html);
        final float widthHeight = getSizeOfNewAreaText();

        Vec2f size = new Vec2f(widthHeight, widthHeight);
        obj.setLeft(screenPoint.getX() - size.getX() / 2);
        obj.setTop(screenPoint.getY() - size.getY() / 2);
        obj.setWidth(size.getX());
        obj.setHeight(size.getY());

        moveAreaIntoSafeRectIfNeeded(obj);
        obj.setRotation(-getProjectRotation());
        AreaHtml retVal = obj.getAbstraction(AreaHtml.class);
        retVal.setEmpty(true);

        return retVal;
    }


    protected AreaSVG createAreaSvg(Vec2f screenPoint)
    {
        // Same sizing and placement as a new text area; the SVG content is set by the caller.
        Area obj = getData().addArea(getProjectGroupId(), SubGroupId.USER(), AreaType.SVG);
        final float widthHeight = getSizeOfNewAreaText();

        Vec2f size = new Vec2f(widthHeight, widthHeight);
        obj.setLeft(screenPoint.getX() - size.getX() / 2);
        obj.setTop(screenPoint.getY() - size.getY() / 2);
        obj.setWidth(size.getX());
        obj.setHeight(size.getY());

        moveAreaIntoSafeRectIfNeeded(obj);
        obj.setRotation(-getProjectRotation());
        return obj.getAbstraction(AreaSVG.class);
    }


    private void setFontSettings(AreaHtml areaHtml, FontSettings fontSettings, boolean styleChange)
    {
        try
        {
            // An empty area is reset to empty text first, so styles are applied to a clean
            // document.
            HtmlTextEditorPPM htmlTextEditorPPM = HtmlTextEditorPPM.editHTML(areaHtml);
            if (areaHtml.isEmpty())
            {
                htmlTextEditorPPM.resetWithText("");
            }

            RectF objRect = new RectF();
            areaHtml.getArea().get(objRect);

            if (styleChange)
            {
                // With isColorFinal the given color is used and the background is not checked;
                // otherwise the background color is tried first and the given color is used only
                // when that lookup fails.
                if (fontSettings.isColorFinal
                    || !setFontColorBasedOnBackground(objRect, htmlTextEditorPPM))
                {
                    htmlTextEditorPPM.setColor(fontSettings.color);
                }

                htmlTextEditorPPM.setAlignment(fontSettings.modeAlignment);
                htmlTextEditorPPM.setTextSize(fontSettings.size, Unit.POINT);
            }
            // The font is set in both cases, while color, alignment and point size change only for
            // a style change.
            htmlTextEditorPPM.setFont(fontSettings.typeface);
            htmlTextEditorPPM.invalidate();
        }
        catch (ProjectDocument.ValidationException e)
        {
            Log.e(getClass(), e);
        }
    }


    protected boolean setFontColorBasedOnBackground(RectF objRect, HtmlTextEditorPPM htmlTextEditorPPM)
    {
        // Set font color based on background color
        String bgTextureFull = getCurrentBackgroundId(objRect);

        if (bgTextureFull != null)
        {
            // The background id is cut at its first dot to get the texture name: "bg123.jpg"
            // becomes "bg123".
            String texturFile = bgTextureFull.split(Pattern.quote("."))[0];
            CWColor backgroundColor = mBackgroundProvider.getMultiColorBackground(texturFile);
            if (backgroundColor != null)
            {
                // Dark backgrounds get white text and light ones black; true tells the caller the
                // color has been set.
                if (backgroundColor.isColorDark())
                {
                    htmlTextEditorPPM.setColor(Color.WHITE);
                }
                else
                {
                    htmlTextEditorPPM.setColor(Color.BLACK);
                }
                return true;
            }
        }
        return false;
    }


    public void setPreparationLocker(PreparationLocker r)
    {
        // Must be set before swapContent; see mPreparationLocker.
        mPreparationLocker = r;
    }


    private void setEffectImage(final AreaImage aPpmImage, final AdapterEffects.Effect aEffect, final RunnableOnce mRefreshImage)
    {
        Log.d(getClass(), "setEffectImage " + aPpmImage.getId());
        final Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                // Adds the effect unless one of the same type is already in the list; in that case
                // the runnable returns before its try block, so no refresh, listener, analytics or
                // redraw happens.
                EffectType effectType = aEffect.getType();
                List<FilterSettings> effectSettingsList = aPpmImage.getImageEffects();
                if (effectSettingsList == null)
                {
                    effectSettingsList = new ArrayList<FilterSettings>();
                }
                else
                {
                    for (FilterSettings filterSettings : effectSettingsList)
                    {
                        if (EffectType.isSameEffect(effectType, filterSettings.filterId().get()))
                        {
                            // Only one Filter per EffectType allowed
                            return;
                        }
                    }
                }

                FilterSettings effectFilter = EffectsFactory.createEffectProperties(effectType);
                // Analytics

                EffectAction effectAction = EffectAction.getByType(effectType);

                // The finally block sends analytics for known effect actions and requests a redraw
                // even when the refresh or listener throws.
                try
                {
                    effectSettingsList.add(effectFilter);
                    aPpmImage.setImageEffects(effectSettingsList);
                    if (mRefreshImage != null)
                    {
                        mRefreshImage.run();
                    }
                    if (mListenerOnContent != null)
                    {
                        mListenerOnContent.onSetImageEffect(aPpmImage);
                    }
                }
                finally
                {
                    Log.d(getClass(), "setEffectImage postLock " + aPpmImage.getArea().getId());
                    if (effectAction != null)
                    {
                        CWMAnalytics a = mController.getCEWE().getModule(CWMAnalytics.class);
                        a.getAnalytics().eventEffectAction(effectAction);
                    }
                    dispatchOnRedraw();
                }
            }
        };

        // PerfectlyClear effects first resolve access to the image file before they are applied
        boolean execOnNewTask = aEffect.getType() == EffectType.PerfectlyClearDefault
            || aEffect.getType() == EffectType.PerfectlyClearFixDark
            || aEffect.getType() == EffectType.PerfectlyClearFixTint;

        // For the three effect types checked above, access to the image file is resolved first and
        // the runnable is posted only after that completes; other effects are posted at once.
        if (execOnNewTask)
        {
            String permissionMsg = mController.getContext().getResources()
                .getQuantityString(R.plurals.pb_check_files_could_not_access, 1);
            mController.getFutureManager()
                .prepare(mController.resolveDoAuth(getVFSPool(), aPpmImage.getImage(), permissionMsg))
                .setProgressDelay(0)
                .attach()
                .addCallback(new PostFutureCallback()
                {
                    @Override
                    protected void onCompleted(Object result)
                    {
                        mController.post(r);
                    }
                });
        }
        else
        {
            mController.post(r);
        }
    }


    public void setRotation(float aRotation)
    {
        // The angle is reduced modulo 360, keeping its sign (-450 becomes -90), and truncated to
        // an int when stored.
        aRotation = aRotation % 360;
        // Non-drawing entangled areas get the same rotation first; drawing matrices are recomputed
        // only after the selected area itself has turned, so they follow its final rotation.
        List<Area> entangledAreas = mAreaHelper.getAllEntangledAreas(mObjSelected);
        if (entangledAreas.size() > 0)
        {
            for (Area entangledArea : entangledAreas)
            {
                if (entangledArea.hasAbstraction(AreaDrawing.class))
                {
                    continue;
                }
                entangledArea.setRotation((int)aRotation);
            }
        }

        mObjSelected.setRotation((int)aRotation);

        if (entangledAreas.size() > 0)
        {
            for (Area entangledArea : entangledAreas)
            {
                if (entangledArea.hasAbstraction(AreaDrawing.class))
                {
                    AreaHelper.updateDrawingMatrix(entangledArea.getAbstraction(AreaDrawing.class).getArea(),
                        mObjSelected);
                }
            }
        }
        // Rotation changes the selected area's bounds, so cached z-order answers are dropped.
        onDirtyExtrinsic();
    }


    public void fixupAreaBounds(Area obj)
    {
        // Falls back to the selected area and does nothing when there is none.
        if (obj == null)
        {
            obj = mObjSelected;
        }
        if (obj == null)
        {
            return;
        }
        final SimpleCondition c = new SimpleCondition();
        final Area target = obj;
        // The work is forked into the engine's thread group and the caller blocks until it
        // signals, so this method is synchronous for the caller.
        Forked.forkInto(mThreads, () ->
        {
            DataSourcePool pool = DataSourcePool.merge(getVFSPool());
            pool.setCache(VFS.getCache());
            try
            {
                // Read the image size
                Id originalImage = target.hasAbstraction(AreaImage.class) ? target.getAbstraction(AreaImage.class)
                    .getImage() : null;
                Dimension size = null;
                // The rotated image size is read outside the locks; a panic leaves it null, and
                // then the matrix is not refit.
                try
                {
                    if (originalImage != null)
                    {
                        size = UtilBitmap
                            .getImageInfo(SkiaGraphics.getInstance(), pool, originalImage, false)
                            .get()
                            .getRotatedSize();
                    }
                }
                catch (Panic panic)
                {
                    // noop
                }
                UtilInnerMatrix U = new UtilInnerMatrix();
                synchronized (target.getParentDocument())
                {
                    synchronized (target)
                    {
                        // Under the document and area locks the area is snapped into the safe or
                        // bleed plane; only when that changed something and the size is known is
                        // the image matrix refit.
                        boolean needsUpdate = AreaHelper.snapToSafeOrBleedPlane(target);

                        if (needsUpdate && size != null)
                        {
                            U.fitMatrix(target.getAbstraction(AreaImage.class), size);
                        }
                    }
                }
            }
            finally
            {
                // Signalled in finally, so the waiting caller is released even if the work throws.
                c.signal();
            }

        });

        try
        {
            c.await();
        }
        catch (InterruptedException e)
        {
            // An interrupt while waiting is rethrown as an unchecked InterruptedRuntimeException.
            throw new InterruptedRuntimeException(e);
        }

    }


    public void setPosition(float left, float top)
    {
        // Entangled non-drawing areas move by the same offset: old left 10 and new left 30 give
        // deltaLeft = -20, so each child's left grows by 20.
        final float oldLeft = mObjSelected.getLeft();
        final float oldTop = mObjSelected.getTop();

        mObjSelected.setLeft(left);
        mObjSelected.setTop(top);

        List<Area> children = mAreaHelper.getAllEntangledAreas(mObjSelected);
        if (children.size() > 0)
        {

            final float deltaLeft = oldLeft - mObjSelected.getLeft();
            final float deltaTop = oldTop - mObjSelected.getTop();
            for (Area area : children)
            {
                if (area.hasAbstraction(AreaDrawing.class))
                {
                    continue;
                }
                area.setLeft(area.getLeft() - deltaLeft);
                area.setTop(area.getTop() - deltaTop);
            }
        }
        mObjSelected.setLeft(left);
        mObjSelected.setTop(top);

        if (children.size() > 0)
        {
            for (Area area : children)
            {
                // All entangled areas get a drawing-matrix update here, including the drawing
                // areas skipped above.
                AreaHelper.updateDrawingMatrix(area, mObjSelected);
            }
        }
        onDirtyExtrinsic();
    }


    public void setScale(float width, float height, float left, float top, float[] matrix)
    {
        // Entangled non-drawing areas are shifted by the change in top-left but keep their own
        // size.
        List<Area> children = mAreaHelper.getAllEntangledAreas(mObjSelected);
        if (children.size() > 0)
        {

            final float deltaLeft = mObjSelected.getLeft() - left;
            final float deltaTop = mObjSelected.getTop() - top;
            for (Area area : children)
            {
                if (area.hasAbstraction(AreaDrawing.class))
                {
                    continue;
                }
                area.setLeft(area.getLeft() - deltaLeft);
                area.setTop(area.getTop() - deltaTop);
            }
        }
        mObjSelected.setLeft(left);
        mObjSelected.setTop(top);
        mObjSelected.setWidth(width);
        mObjSelected.setHeight(height);

        // Image areas take the matrix as image matrix, Html areas as inner matrix; the shared
        // editor is then pointed at the area and invalidated so the text relayouts.
        if (mObjSelected.hasAbstraction(AreaImage.class))
        {
            mObjSelected.getAbstraction(AreaImage.class).setImageMatrix(matrix);
        }
        else if (mObjSelected.hasAbstraction(AreaHtml.class))
        {
            AreaHtml html = mObjSelected.getAbstraction(AreaHtml.class);
            html.setInnerMatrix(matrix);
            if (mHtmlEditor == null)
            {
                mHtmlEditor = HtmlTextEditorPPM.editHTML(html);
            }
            else
            {
                mHtmlEditor.setTextArea(html);
            }
            mHtmlEditor.invalidate();
        }

        {
            List<Area> entangled = mAreaHelper.getAllEntangledAreas(mObjSelected);
            for (Area area : entangled)
            {
                if (area.hasAbstraction(AreaDrawing.class))
                {
                    AreaHelper.updateDrawingMatrix(area, mObjSelected);
                }
            }
        }

        // Both position and content changed: z-order caches are dropped and the intrinsic hook
        // runs.
        onDirtyExtrinsic();
        onDirtyIntrinsic();
    }


    public void setInnerMatrix(float[] values)
    {
        // Without a selection nothing happens; otherwise the matrix goes to the image or Html
        // part, and entangled drawings are updated.
        if (mObjSelected == null)
        {
            return;
        }
        if (mObjSelected.hasAbstraction(AreaImage.class))
        {
            AreaImage targetImage = mObjSelected.getAbstraction(AreaImage.class);
            targetImage.setImageMatrix(values);
        }
        else if (mObjSelected.hasAbstraction(AreaHtml.class))
        {
            AreaHtml html = mObjSelected.getAbstraction(AreaHtml.class);
            html.setInnerMatrix(values);
        }

        List<Area> entangled = mAreaHelper.getAllEntangledAreas(mObjSelected);
        for (Area area : entangled)
        {
            if (area.hasAbstraction(AreaDrawing.class))
            {
                AreaHelper.updateDrawingMatrix(area.getAbstraction(AreaDrawing.class).getArea(), mObjSelected);
            }
        }

        onDirtyIntrinsic();
    }


    // Method for drawing a SolidH-HelpLine
    private final void drawHelpLineSolidH(Canvas c, Paint p, Paint pp, float y, String aLabel)
    {
        // The line reaches past the cut rect by half the bleed margin plus the overdraw length:
        // cut width 200 and bleed width 210 give (210 - 200) / 2 + L on each side, all scaled by
        // the view scale. The second paint is drawn 1.5 stroke widths lower, and the label sits at
        // the left margin just above the line.
        RectF cutRect = getFullRectCut();
        RectF bleedRect = getFullRectBleed();
        float overdraw = (bleedRect.width() - cutRect.width()) / 2 + mHelpLineOverdrawLength;

        y *= mViewMatrixS;
        c.drawLine(-overdraw * mViewMatrixS, y, (cutRect.width() + overdraw) * mViewMatrixS, y, p);
        c.drawLine(-overdraw * mViewMatrixS,
            y + p.getStrokeWidth() * 1.5f,
            (cutRect.width() + overdraw) * mViewMatrixS,
            y + p.getStrokeWidth() * 1.5f,
            pp);
        if (aLabel != null)
        {
            c.drawText(aLabel, mCustomHelpLinesMargin, y - mCustomHelpLinesMarginToLine, mHelpLinesPaintText);
        }
    }


    private final void drawHelpLineSolidH(Canvas c, Paint p, Paint pp, float y)
    {
        drawHelpLineSolidH(c, p, pp, y, null);
    }


    // Method for drawing a SolidV-HelpLine
    private final void drawHelpLineSolidV(Canvas c, Paint p, Paint pp, float x, String aLabel)
    {
        // Vertical counterpart: extends by half the bleed height margin plus the overdraw length,
        // draws the second paint 1.5 stroke widths to the right, and places the label next to the
        // top using the line paint's text size.
        RectF cutRect = getFullRectCut();
        RectF bleedRect = getFullRectBleed();
        float overdraw = (bleedRect.height() - cutRect.height()) / 2 + mHelpLineOverdrawLength;

        x *= mViewMatrixS;
        c.drawLine(x, -overdraw * mViewMatrixS, x, (cutRect.height() + overdraw) * mViewMatrixS, p);
        c.drawLine(x + p.getStrokeWidth() * 1.5f, -overdraw * mViewMatrixS,
            x + p.getStrokeWidth() * 1.5f,
            (cutRect.height() + overdraw) * mViewMatrixS,
            pp);
        if (aLabel != null)
        {
            c.drawText(aLabel, x + mCustomHelpLinesMarginToLine, mCustomHelpLinesMargin + p.getTextSize(), mHelpLinesPaintText);
        }
    }


    private final void drawHelpLineSolidV(Canvas c, Paint p, float x)
    {
        // Single-paint version, used for the transient snap guides, with no companion line and no
        // label.
        RectF cutRect = getFullRectCut();
        RectF bleedRect = getFullRectBleed();
        float overdraw = (bleedRect.height() - cutRect.height()) / 2 + mHelpLineOverdrawLength;

        x *= mViewMatrixS;
        c.drawLine(x, -overdraw * mViewMatrixS, x, (cutRect.height() + overdraw) * mViewMatrixS, p);
    }


    private final void drawHelpLineSolidH(Canvas c, Paint p, float y)
    {
        // Single-paint horizontal version for Y snaps, same extent as the paired lines.
        RectF cutRect = getFullRectCut();
        RectF bleedRect = getFullRectBleed();
        float overdraw = (bleedRect.width() - cutRect.width()) / 2 + mHelpLineOverdrawLength;

        y *= mViewMatrixS;
        c.drawLine(-overdraw * mViewMatrixS, y, (cutRect.width() + overdraw) * mViewMatrixS, y, p);
    }


    private final void drawHelpLineSolidV(Canvas c, Paint p, Paint pp, float x)
    {
        drawHelpLineSolidV(c, p, pp, x, null);
    }


    // Method for drawing a DashedH-HelpLine
    private final void drawHelpLineDashedH(Canvas c, Paint p, Paint pp, float y, String aLabel)
    {
        // Dash count is the scaled length divided by the gap, halved and rounded: a 400px line
        // with a 10px gap gives 20 dashes, each 10px long and starting 20px apart.
        RectF cutRect = getFullRectCut();
        RectF bleedRect = getFullRectBleed();
        float overdraw = (bleedRect.width() - cutRect.width()) / 2 + mHelpLineOverdrawLength;
        y *= mViewMatrixS;
        float xRepeats = (cutRect.width()+2*overdraw)*mViewMatrixS/mHelpLinesGap/2;
        int repeatLoop = Math.round(xRepeats);
        float x = -overdraw * mViewMatrixS;

        for (int i=0;i<repeatLoop;i++)
        {
            c.drawLine(x, y, x + mHelpLinesGap, y, p);
            c.drawLine(x,
                y + p.getStrokeWidth() * 1.5f,
                x + mHelpLinesGap,
                y + p.getStrokeWidth() * 1.5f,
                pp);
            x+=mHelpLinesGap*2f;
        }

        if (aLabel != null)
        {
            c.drawText(aLabel, mCustomHelpLinesMargin, y - mCustomHelpLinesMarginToLine, mHelpLinesPaintText);
        }
    }


    private final void drawHelpLineDashedH(Canvas c, Paint p, Paint pp, float y)
    {
        drawHelpLineDashedH(c, p, pp, y, null);
    }


    // Draws a dashed line from aOffset to the end point aDirection
    private final void drawHelpLineDashed(Canvas c, Paint p, Vec2f aOffset, Vec2f aDirection)
    {
        // Both points are scaled to view pixels, then dashes of mHelpLinesGap with equal spaces
        // are drawn from the start point towards the end point, roughly length / (2 * gap) of
        // them; a dash that would pass the end is shortened to it. Start and end must differ,
        // because the step divides by the length.
        aOffset = new Vec2f(aOffset.getX() * mViewMatrixS, aOffset.getY() * mViewMatrixS);
        aDirection = new Vec2f(aDirection.getX() * mViewMatrixS, aDirection.getY() * mViewMatrixS);

        Vec2f directionFull = aDirection.sub(aOffset);
        float freeSpace = directionFull.length();
        Vec2f directionNormalized = directionFull.mul(mHelpLinesGap / freeSpace);
        float repeatCount = freeSpace / mHelpLinesGap / 2;

        Vec2f coord = aOffset.clone();
        for (int i = 0; i < repeatCount; i++)
        {
            if (coord.add(directionNormalized).sub(aOffset).length() > freeSpace)
            {
                directionNormalized = aDirection.sub(coord);
                c.drawLine(coord.getX(),
                    coord.getY(),
                    coord.getX() + directionNormalized.getX(),
                    coord.getY() + directionNormalized.getY(),
                    p);
            }
            else
            {
                c.drawLine(coord.getX(),
                    coord.getY(),
                    coord.getX() + directionNormalized.getX(),
                    coord.getY() + directionNormalized.getY(),
                    p);
            }
            coord.x += 2 * directionNormalized.getX();
            coord.y += 2 * directionNormalized.getY();
        }
    }



	/**
	 * Plain holder for left, top, width and height used by the rotation and resize calculations.
	 */
	private class Boundaries {
		float left;
		float top;
		float width;
		float height;
	}





	/**
	 * The overdraw is computed from the bleed and cut widths while the dash run covers the cut
	 * height; dash count and spacing work as in drawHelpLineDashedH.
	 */
	private final void drawHelpLineDashedV(Canvas canvas, Paint linePaint, Paint linePaint2, float x, String label) {
			RectF fullRectCut = getFullRectCut();

			float length = (getFullRectBleed().width() - fullRectCut.width()) / 2f + mHelpLineOverdrawLength;

			x *= mViewMatrixS;

			float segmentCount = Math.round((fullRectCut.height() + length * 2f) * mViewMatrixS / mHelpLinesGap / 2);

			float pos = -length * mViewMatrixS;
			for (int i = 0; i < segmentCount; i++) {
				canvas.drawLine(x, pos, x, pos + mHelpLinesGap, linePaint);
				canvas.drawLine(x + linePaint.getStrokeWidth() * 1.5f, pos, x + linePaint.getStrokeWidth() * 1.5f, pos + mHelpLinesGap, linePaint2);

				pos += mHelpLinesGap * 2;
			}

			if (label != null) {
				canvas.drawText(label, x + mCustomHelpLinesMarginToLine, mCustomHelpLinesMargin + linePaint.getTextSize(), mHelpLinesPaintText);
			}
		}


		private final void drawHelpLineDashedV(Canvas canvas, Paint linePaint, Paint linePaint2, float x) {
			drawHelpLineDashedV(canvas, linePaint, linePaint2, x, null);
		}


	/**
	 * Dashed guide through both points, extended in both directions to cover about 1.2 viewport
	 * diagonals: an 800x600 viewport gives a 1000px diagonal and 120 segments at a 10px gap. The
	 * count is made even (85 becomes 86), and the start is aligned to the period so dashes stay
	 * anchored at the points.
	 */
	private final void drawHelpLineDiag(Canvas c, float x1, float y1, float x2, float y2) {
		int w = mViewportWidth;
		int h = mViewportHeight;
		float diag = (float)Math.sqrt(w * w + h * h);

		float segmentCount = Math.round(diag * 1.2f / mHelpLinesGap);
		segmentCount += segmentCount % 2f;

		float xDiff = x1 - x2;
		float yDiff = y1 - y2;
		float diff = (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);

		float xStep = (xDiff / diff) * mHelpLinesGap;
		float yStep = (yDiff / diff) * mHelpLinesGap;

		float xStart = x1 + (x2 - x1) % (xStep * 2);
		float yStart = y1 + (y2 - y1) % (yStep * 2);
		xStart -= segmentCount * xStep;
		yStart -= segmentCount * yStep;
		for (int i = 0; i < segmentCount; i++) {
			c.drawLine(xStart, yStart, xStart + xStep, yStart + yStep, mHelpLinesPaintSolid);
			xStart += xStep * 2;
			yStart += yStep * 2;
		}
	}


	/**
	 * Radius is the distance from the centre to (x1, y1); callers pass the area centre and its 0,0
	 * corner, so a 200x150 area gets radius 125. thick picks black, otherwise grey.
	 */
	private final void drawHelpLineCircle(Canvas c, float x, float y, float x1, float y1, boolean thick) {
		float xDiff = x - x1;
		float yDiff = y - y1;
		float r = (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);

		mHelpLineCirclePaint.setColor(thick ? 0xFF000000 : 0xFF5F5F5F);

		c.drawCircle(x, y, r, mHelpLineCirclePaint);
	}


	/**
	 * Set the current tool mode.
	 * @param mode
	 *            Tool mode id
	 */
	public void setToolMode(ToolMode mode) {
		// Takes effect on the next draw; setIsInEditMode controls whether the mode's tool is being
		// dragged.
		mToolMode = mode;
	}


	public void setIsInEditMode(boolean isEditMode) {
		mInToolEditMode = isEditMode;
	}


	public void setToolLocMove(OutsideToolLocation location) {
		mToolLocMove = location;
	}


	public void setToolLocRotate(OutsideToolLocation location) {
		mToolLocRotate = location;
	}


	/**
	 * Check if wanted width and height are bigger than the area minimum size
	 *
	 * @param fW
	 *            Float value of wanted width
	 * @param fH
	 *            Float value of wanted height
	 * @return true if both values are bigger than the area minimum size
	 */
	private boolean isMinSize(float fW, float fH) {
		// Both sizes must be strictly larger than the minimum: with a minimum of 20, (20, 50)
		// fails and (21, 21) passes.
		float f = getAreaMinSize();
		return (fW > f && fH > f);
	}


	@Override
	public void setViewPort(final int pWidth, final int pHeight) {
		// Only used for the length of the diagonal scale guide.
		mViewportWidth = pWidth;
		mViewportHeight = pHeight;
	}


	/**
	 * Set listener
	 *
	 * @param pListener
	 *            Listener for on image interaction
	 */
	public void setListenerOnImage(ListenerOnFile pListener) {
		// Also read by the content, removal and video paths, which check it for null before use.
		mListenerOnImage = pListener;
	}


	/**
	 * Set help lines
	 *
	 * @param pHelpLines
	 *            List of help lines (pixel)
	 */
	public void setCustomHelpLinesSolidV(List<Float> pHelpLines) {
		// Replaces the lines and drops any labels; the list is kept by reference, so later changes
		// by the caller show up in the next frame.
		mHelpLinesSolidV = pHelpLines;
		mHelpLinesSolidVText = null;
	}


	public void setCustomHelpLinesSolidV(List<Float> pHelpLines,
			List<String> pHelpLinesText) {
		// Mismatched lengths throw and leave the previous lines and labels in place.
		if (pHelpLines.size() != pHelpLinesText.size()) {
			throw new IllegalStateException(
					"lines and texts have to have the same length");
		}

		mHelpLinesSolidV = pHelpLines;
		mHelpLinesSolidVText = pHelpLinesText;
	}


	/**
	 * Set help lines
	 *
	 * @param pHelpLines
	 *            List of help lines (pixel)
	 */
	public void setCustomHelpLinesSolidH(List<Float> pHelpLines) {
		mHelpLinesSolidH = pHelpLines;
		mHelpLinesSolidHText = null;
	}


	public void setCustomHelpLinesSolidH(List<Float> pHelpLines,
			List<String> pHelpLinesText) {
		// Same length rule as the vertical setter; labels are drawn near the left margin above
		// each line.
		if (pHelpLines.size() != pHelpLinesText.size()) {
			throw new IllegalStateException(
					"lines and texts have to have the same length");
		}

		mHelpLinesSolidH = pHelpLines;
		mHelpLinesSolidHText = pHelpLinesText;
	}


	public void setCustomHelpLinesDashedV(List<Float> pHelpLines) {
		mHelpLinesDashedV = pHelpLines;
		mHelpLinesDashedVText = null;
	}


	public void setCustomHelpLinesDashedV(List<Float> pHelpLines,
			List<String> pHelpLinesText) {
		// Dashed vertical lines with labels, under the same equal-length rule.
		if (pHelpLines.size() != pHelpLinesText.size()) {
			throw new IllegalStateException(
					"lines and texts have to have the same length");
		}

		mHelpLinesDashedV = pHelpLines;
		mHelpLinesDashedVText = pHelpLinesText;
	}


	public void setCustomHelpLinesDashedH(List<Float> pHelpLines) {
		mHelpLinesDashedH = pHelpLines;
		mHelpLinesDashedHText = null;
	}


	public void setCustomHelpLinesDashedH(List<Float> pHelpLines,
			List<String> pHelpLinesText) {
		// Dashed horizontal lines with labels, under the same equal-length rule.
		if (pHelpLines.size() != pHelpLinesText.size()) {
			throw new IllegalStateException(
					"lines and texts have to have the same length");
		}

		mHelpLinesDashedH = pHelpLines;
		mHelpLinesDashedHText = pHelpLinesText;
	}


	// GETTER //////////////////////////////////////////////////////////////////

	/**
	 * @return Selected area
	 */
	@Nullable
	public Area getObjSelected() {
		// Null when nothing is selected; the selection changes through select, remSelect,
		// clearSelection and delete.
		return mObjSelected;
	}


	/**
	 * @return Marked area
	 */
	@Nullable
	public Area getObjMarked() {
		return mObjMarked;
	}


	public void setListenerOnTemplate(ListenerOnTemplate pListener) {
		mListenerOnTemplate = pListener;
	}


	public void setListenerOnVideo(ListenerOnVideo pListener) {
		mListenerOnVideo = pListener;
	}


	public void setListenerOnContent(ListenerOnContent pListener) {
		mListenerOnContent = pListener;
	}


	public void disableSideButtons() {
		mSideButtonsDisabled = true;
	}


	public void enableSideButtons() {
		mSideButtonsDisabled = false;
	}


	public void saveMatrices() {
		// Snapshots the current group's positions for resizes that are not in place.
		saveMatrices(getGroup());
	}


	public void saveMatrices(Group group) {
		// Without computed positions there is nothing to snapshot. Each entry is deep-copied, the
		// inner matrix included, so later in-place changes to the live positions do not reach the
		// snapshot.
		if (mAreaPositions.get(group.getId()) == null) {
			return;
		}

		mSavedAreaPositions.put(group.getId(), new ArrayList<StaticAreaPos>());

		for (StaticAreaPos ePos : mAreaPositions.get(group.getId())) {
			StaticAreaPos saved = new StaticAreaPos();
			saved.copy(ePos);

			mSavedAreaPositions.get(group.getId()).add(saved);
		}
	}


	public void resizeContentIfNeeded(float newWidthTotal, float newHeightTotal, boolean inPlace) {
		resizeContentIfNeeded(newWidthTotal, newHeightTotal, inPlace, getGroup());
	}


	/**
	 * Without positions or a snapshot, only drawing areas are updated and their stored centres
	 * restored. Otherwise each non-background area gets a new frame, either from its margins and
	 * weights (no overlaps) or by scaling (overlaps), and image matrices are rescaled against the
	 * snapshot or the live matrix.
	 */
	public void resizeContentIfNeeded(float newWidthTotal, float newHeightTotal, boolean inPlace, Group group) {
		if (mAreaPositions.get(group.getId()) == null || mSavedAreaPositions.get(group.getId()) == null) {
			updateDrawingAreas(group);
			if (mDrawingAreasCenterInfo.get(group.getId()) != null) {
				try {
					mAreaHelper.restoreDrawingAreaCenters(mDrawingAreasCenterInfo.get(group.getId()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The centre info is used once and then set back to null, so the next
				// computeAreaPositions gathers it again.
				mDrawingAreasCenterInfo.put(group.getId(), null);
			}

			return;
		}

		for (int i = 0; i < mAreaPositions.get(group.getId()).size(); i++) {
			StaticAreaPos ePos = mAreaPositions.get(group.getId()).get(i);
			StaticAreaPos ePosSaved = mSavedAreaPositions.get(group.getId()).get(i);

			if (ePos.area.hasAbstraction(AreaProductionBackground.class)) {

				continue;
			}

			float left;
			float top;
			float width;
			float height;

			// Example: new width 1000, leftStatic 50 and rightStatic 150 give an inner width of
			// 800; widthWeight 0.25 gives width 200 and leftWeight 0.5 gives left 50 + 400 = 450.
			if (!mHasOverlappingAreas.get(group.getId())) {
				float innerWidth = newWidthTotal - ePos.leftStatic - ePos.rightStatic;
				float innerHeight = newHeightTotal - ePos.topStatic - ePos.bottomStatic;

				width = innerWidth * ePos.widthWeight;
				height = innerHeight * ePos.heightWeight;

				left = ePos.leftStatic + innerWidth * ePos.leftWeight;
				top = ePos.topStatic + innerHeight * ePos.topWeight;

				// Frames narrower than 100 grow to 100 around their centre: width 80 moves left by
				// 10.
				if (width < 100) {

					left = left - ((100 - width) / 2f);
					width = 100;
				}

				if (height < 100) {

					top = top - ((100 - height) / 2f);
					height = 100;
				}
			} else {
				// With overlapping areas every frame scales by the page ratio: old width 500 and
				// new width 1000 give a factor of 2 for left and width.
				float factorX = newWidthTotal / ePos.oldWidthTotal;
				float factorY = newHeightTotal / ePos.oldHeightTotal;

				float finalLeft = ePos.area.getLeft();
				float finalTop = ePos.area.getTop();
				float finalWidth = ePos.area.getWidth();
				float finalHeight = ePos.area.getHeight();

				Boundaries b = getRotatedBoundaries(finalLeft, finalTop, finalWidth, finalHeight, ePos.oldRotation, ePos.area.getRotation());

				left = b.left * factorX;
				top = b.top * factorY;
				width = b.width * factorX;
				height = b.height * factorY;
			}

			float oldWidth = ePos.area.getWidth();
			float oldHeight = ePos.area.getHeight();

			// The rotation swap is applied to the new frame again before it is stored.
			Boundaries b = getRotatedBoundaries(left, top, width, height, ePos.oldRotation, ePos.area.getRotation());

			left = b.left;
			top = b.top;
			width = b.width;
			height = b.height;

			ePos.area.setLeft(left);
			ePos.area.setTop(top);
			ePos.area.setWidth(width);
			ePos.area.setHeight(height);

			// Non-image and empty image areas have no image size recorded, so only their frame
			// changes.
			if (ePos.imgSize == null) {
				continue;
			}

			// Scale innerMatrix
			if (!inPlace) {
				ePos.area.getAbstraction(AreaImage.class).setImageMatrix(scaleMatrix_cropMove(ePos.imgSize.getWidth(), ePos.imgSize.getHeight(), width, height, ePosSaved.innerMatrix, width - oldWidth, height - oldHeight, inPlace, oldHeight, oldWidth));
				mUtilInnerMatrix.fitMatrix(ePos
								.area
								.getAbstraction(AreaImage.class),
						ePosSaved.innerMatrix, ePos.imgSize);
			} else {
				ePos.area.getAbstraction(AreaImage.class).setImageMatrix(scaleMatrix_cropMove(ePos.imgSize.getWidth(), ePos.imgSize.getHeight(), width, height, ePos.innerMatrix, width - oldWidth, height - oldHeight, inPlace, oldHeight, oldWidth));
				mUtilInnerMatrix.fitMatrix(ePos
								.area
								.getAbstraction(AreaImage.class),
						ePos.innerMatrix, ePos.imgSize);
			}
		}

		updateDrawingAreas(getGroup());
		if (mDrawingAreasCenterInfo.get(group.getId()) != null) {
			try {
				mAreaHelper
						.restoreDrawingAreaCenters(mDrawingAreasCenterInfo
								.get(group.getId()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			mDrawingAreasCenterInfo.put(group.getId(), null);
		}
	}


	/**
	 * Scales the matrix by s = min((pageWidth + 2) / oldPageWidth, (pageHeight + 2) /
	 * oldPageHeight). Old page 100x100 and new 198x148 give min(2, 1.5) = 1.5. When not in place,
	 * half the size change is added to a translation if the current scale is within 3.5 of s; in
	 * place, the result is written into actual and actual is returned.
	 */
	public static float[] scaleMatrix_cropMove(float width, float height, float pageWidth, float pageHeight, float[] actual, float diffWidth, float diffHeight, boolean inPlace, float oldPageHeight, float oldPageWidth) {

		float[] m = new float[9];

		// values 0 and 4 hold the x and y scale, 2 and 5 the x and y translation
		float scale = actual[4];
		float scaleX = actual[0];
		double s = (double) (pageWidth + 2) / (double) (oldPageWidth);

		double scaleStart = s;

		s = (double) (pageHeight + 2) / (double) (oldPageHeight);

		if (scaleStart < s) {
			s = scaleStart;
		}

		Matrix matrix = new Matrix();
		matrix.setValues(actual);
		matrix.postScale((float) s, (float) s);
		matrix.getValues(m);

		if (!inPlace) {
			if (s == 0 || Math.abs(scale - s) < 3.5) {
				m[5] += diffHeight / 2f;
			}

			if (s == 0 || Math.abs(scaleX - s) < 3.5) {
				m[2] += diffWidth / 2f;
			}
			return m;
		} else {
			matrix.getValues(actual);
			return actual;
		}
	}




	/**
	 * For rotations between 45 and 135 degrees modulo 180 (by absolute value), width and height
	 * swap around the same centre: a 200x100 area at 0,0 turned 90 becomes 100x200 at left 50, top
	 * -50. Equal rotations return the area as it is.
	 */
	private Boundaries getRotatedBoundaries(Area area, int newRotation) {
		int initialRotation = area.getRotation();

		Boundaries result = new Boundaries();

		if (initialRotation == newRotation) {
			result.left = area.getLeft();
			result.top = area.getTop();
			result.width = area.getWidth();
			result.height = area.getHeight();

			return result;
		}

		if (Math.abs(initialRotation % 180) >= 45 && Math.abs(initialRotation % 180) <= 135 && initialRotation - newRotation != 0) {
			float width = area.getWidth();
			float height = area.getHeight();

			result.width = height;
			result.height = width;

			float xDiff = (result.height - result.width) / 2f;
			float yDiff = (result.width - result.height) / 2f;

			result.left = area.getLeft() + xDiff;
			result.top = area.getTop() + yDiff;
		} else {
			result.left = area.getLeft();
			result.top = area.getTop();
			result.width = area.getWidth();
			result.height = area.getHeight();
		}

		return result;
	}


	/**
	 * Same swap rule, decided by oldRotation only; newRotation does not change the result.
	 */
	private Boundaries getRotatedBoundaries(float oldLeft, float oldTop, float oldWidth, float oldHeight, int oldRotation, int newRotation) {
		Boundaries result = new Boundaries();

		if (Math.abs(oldRotation % 180) >= 45 && Math.abs(oldRotation % 180) <= 135 && oldRotation % 180 != 0) {
			float width = oldHeight;
			float height = oldWidth;

			result.width = width;
			result.height = height;

			float xDiff = (result.height - result.width) / 2f;
			float yDiff = (result.width - result.height) / 2f;

			result.left = oldLeft + xDiff;
			result.top = oldTop + yDiff;
		} else {
			result.left = oldLeft;
			result.top = oldTop;
			result.width = oldWidth;
			result.height = oldHeight;
		}

		return result;
	}


	public void computeAreaPositions(float oldAreaSpaceWidth, float oldAreaSpaceHeight) {
		// The two arguments are the total width and height of the current layout, stored on each
		// position as the base for resizing.
		computeAreaPositions(oldAreaSpaceWidth, oldAreaSpaceHeight, getGroup());
	}


    public void computeAreaPositions(float widthRatio, float heightRatio, Group group) {
        // Starts a fresh position list and overlap flag for the group and gathers drawing-area
        // centres only if none are pending. Pairs closer than the 20 margin on both axes mark the
        // group as overlapping; production backgrounds and drawings are left out.
        mAreaPositions.put(group.getId(), new ArrayList());
        mHasOverlappingAreas.put(group.getId(), false);
        List<Area> sortedAreas = group.getSortedAreas();
        float margin = 20;
        if (mDrawingAreasCenterInfo.get(group.getId()) == null)
            mDrawingAreasCenterInfo.put(group.getId(), mAreaHelper.gatherDrawingAreaCenterInfos(group));

        Area curR;
        Area area;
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
            // Per area: following the chain of areas in the same row to the left gives leftStatic
            // (fixed margin) and leftOverlap (widths before it), likewise to the right, then the
            // same in columns. Page 1000 with A at 100..400 and B at 500..800: B gets leftStatic
            // 200, rightStatic 200, widthWeight 300 / 600 = 0.5 and leftWeight 0.5.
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
            // Each step takes the nearest area whose right edge lies left of calcVal within the
            // margin, subtracts its width from the margin and continues from its left edge until
            // none is found.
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
                    if (posAreaRight - margin < calcVal && posAreaRight + margin > foundOverlap) {
                        foundOverlap = posAreaRight;
                        area = areas;
                    }
                }
                if (area != null) {
                    calcVal = area.getLeft();
                    cp.leftStatic -= area.getWidth();
                    leftOverlap += area.getWidth();
                }
            } while (area != null);

            //Right
            calcVal = bounds.left + bounds.width;
            // The right margin starts as the page width minus the area's right edge and shrinks by
            // each chained area to the right.
            cp.rightStatic = widthRatio - bounds.left - bounds.width;

            do {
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
            // Weights are shares of the width left after the fixed margins; resizing multiplies
            // the new inner width by them.
            float widthBounds = widthRatio - cp.leftStatic - cp.rightStatic;
            cp.widthWeight = bounds.width / widthBounds;
            cp.leftWeight = leftOverlap / widthBounds;

            //top
            calcVal = bounds.top;
            // The same chain walk in columns for the top edge, using areas whose bottom lies above
            // calcVal.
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
            // Bottom margin starts at the page height minus the area's bottom and shrinks by each
            // chained area below.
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
            float heightBounds = heightRatio - cp.topStatic - cp.bottomStatic;
            cp.heightWeight = bounds.height / heightBounds;
            cp.topWeight = topOverlap / heightBounds;
            mAreaPositions.get(group.getId()).add(cp);
        }
    }


    protected void nullifyAreaPositions() {
        // Drops the positions for the current group, so the next resize only updates drawing
        // areas.
        nullifyAreaPositions(getGroup());
    }


    protected void nullifyAreaPositions(Group group) {
        // Also clears the overlap flag, so a later computeAreaPositions starts from a clean state.
        mAreaPositions.put(group.getId(), null);
        mHasOverlappingAreas.put(group.getId(), false);
    }


    private boolean doAreasOverlapHor(Boundaries boundsM, Area curR, float margin) {
        // True when curR's vertical span overlaps boundsM's by more than the margin: boundsM
        // 0..100 and curR 90..190 give 90 + 20 > 100, so false. Callers use it to find areas in
        // the same row.
        if (curR.getTop() + curR.getHeight() - margin < boundsM.top)
            return false;
        else if (curR.getTop() + margin > boundsM.top + boundsM.height) return false;
        return true;
    }


    private boolean doAreasOverlapVert(Boundaries boundsM, Area curR, float margin) {
        // Column test on horizontal spans, with the same margin rule.
        if (curR.getLeft() + curR.getWidth() - margin < boundsM.left)
            return false;
        else if (curR.getLeft() + margin > boundsM.left + boundsM.width) return false;
        return true;
    }


    public ListenerOnFile getListenerOnImage() {
        // Lets callers reuse the listener that file additions and removals are reported to.
        return mListenerOnImage;
    }


    private Dimension getImgSize(final Area area) {

        try {

            // Submits the lookup to a background task and blocks on get, so the caller waits; any
            // error is logged and null returned.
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
        /**
         * Fixed margins and the weights of the flexible parts, measured in computeAreaPositions.
         */
        float  leftStatic;
        float  rightStatic;
        float  topStatic;
        float  bottomStatic;
        float  leftWeight;
        float  widthWeight;
        float  topWeight;
        float  heightWeight;
        Area   area;
        /**
         * Image size and inner matrix, filled only for non-empty images; oldWidthTotal,
         * oldHeightTotal and oldRotation are the layout size and rotation when measured.
         */
        Dimension imgSize;
        float[] innerMatrix = new float[9];
        float oldWidthTotal;
        float oldHeightTotal;
        int oldRotation;

        /**
         * Copies the matrix values into a new array, while the area and image size objects are
         * shared with the source.
         */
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
            innerMatrix = new float[9];
            for (int i = 0; i < cp.innerMatrix.length; i++) {
                innerMatrix[i] = cp.innerMatrix[i];
            }
            oldWidthTotal = cp.oldWidthTotal;
            oldHeightTotal = cp.oldHeightTotal;
            oldRotation = cp.oldRotation;
        }
    }


    /**
     * Returns the ids of the areas changed by the background; setContent treats more than one id
     * as a change of several backgrounds.
     */
    protected abstract ListenableFuture<List<String>> setBackground(Object obj, RectF drawingArea);


    /**
     * Called inside createAreaImage's background task while the document and area are locked.
     */
    @NotInMain
    protected void setAreaPropertiesForNewArea(Area area) {

    }


    /**
     * Runs on the layout thread after setAreaPropertiesAfterSetTemplate, with the template result
     * paths.
     */
    protected void onSetTemplate(String[] mdPath) {

    }


    /**
     * Runs on the layout thread right after setLayout, before onSetTemplate.
     */
    @NotInMain
    protected void setAreaPropertiesAfterSetTemplate(String[] mdPath) {

    }


    public TextStyle getTemplateFontConfig() {
        // Null means no template font: new text keeps its own color and setLayout passes null on.
        return null;
    }


    /**
     * Called only when the selection actually changes, with null when it is cleared.
     */
    protected void onSelectionChanged(Area currentSelection) {
    }


    /**
     * Runs on the set-layout executor under the document lock. For each target the current group
     * is switched; groups without an EDITABLE subgroup, without the requested plane, or whose
     * plane lies outside the spawn plane are skipped; the results are ANDed. The original group is
     * restored in finally, so skipping every item returns true.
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
                        // The current group id is switched so getGroup and the other group-based
                        // helpers work on the target page while f runs.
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
        // Null when the group has no spawn plane.
        return getData().getGroup(gId).hasPlane(PlaneType.Spawn) ? getData().getGroup(gId).getPlane(PlaneType.Spawn) : null;
    }


    private boolean planeContainsPlane(Plane container, Plane inner) {
        Rect pl = container.getInset();
        Rect pl2 = inner.getInset();
        // True when the inner plane's inset lies fully inside the container's, edges included.
        return pl.getLeft() <= pl2.getLeft()
            && pl.getTop() <= pl2.getTop()
            && pl.getBottom() >= pl2.getBottom()
            && pl.getRight() >= pl2.getRight();
    }


    private boolean planeIsInSpawnPlane(GroupId gId, Plane inner) {
        Plane spawn = getSpawnPlane(gId);
        // Without a spawn plane every plane is accepted.
        if (spawn == null) return true;
        return planeContainsPlane(spawn, inner);
    }


    /**
     * Moves a QR code area on the cover horizontally, one unit at a time, until it no longer
     * intersects the cover spine bleed plane.
     */
    public void relocateIfQRCode(String mAreaId) {
        // Only QR-code areas on the cover move, one unit per step and away from the spine's
        // centre: a box centred at 490 next to a spine centred at 500 moves left until it no
        // longer intersects. The spine bounds are read again on every step.
        Area area = getData().getArea(mAreaId);
        if (!area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE))
            return;
        GroupId gid = area.getParentGroup().getId();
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


    /**
     * Puts every root area of the subgroup (no entangled markers, or one naming itself) on top in
     * z order, each followed by its entangled areas, whose drawing matrices are updated. Walking
     * the sorted list keeps the relative order: roots A and B, with C entangled to B, end as A, B,
     * C.
     */
    public void restoreZOrderForEntangledAreas(Area area) {
        synchronized (area.getParentDocument()) {
            synchronized (area.getParentGroup()) { //Get all entangled areas from src

                List<Area> toCheck = new ArrayList(16);
                List<Area> areas = area.getParentSubGroup().getSortedAreas();
                for (Area ca : areas) {
                    Markers.MarkerSet<String> s = ca.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED);
                    // The && is evaluated before the ||, so an area qualifies when its entangled
                    // set is empty or contains its own id.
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
        // Stored for subclasses; nothing in this class reads it.
        mSetContentSection = set;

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


    @Override
    public void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info) {
        // Stored per area in mAreaInfos and drawn from the next frame.
        mAreaInfos.add(area, info);
    }


    @Override
    public void remAreaInfo(String areaId) {
        // Removes the info for that area id.
        mAreaInfos.rem(areaId);

    }


    /**
     * In multi-group mode the infos are kept, because they serve several groups at once.
     */
    @Override
    public void clearAreaInfos() {
        //We have to save the mAreaInfos for multiple pages
        if (!mMultiGroup)
            mAreaInfos.clear();
    }



    protected boolean drawToolCustom(Canvas canvas, float tx, float ty, boolean forIn) {
        // Default draws nothing and asks for no extra frame; forIn is true when the custom tool is
        // active.
        return false;
    }


    protected boolean drawViewToolCustom(Canvas canvas, boolean forIn) {
        // Default draws nothing; the flag tells subclasses whether to draw the tools as active.
        return false;
    }


    protected boolean isAreaInPlane(Area a, RectF safeSpawn) {
        // Default accepts every area; setLayout passes this check to the template setter.
        return true;
    }


    public void setIsInToolProcessingMode(boolean status) {
        // Passed to area info drawing; set back to false when the group changes.
        mInToolProcessingMode = status;
    }


    public boolean isInToolProcessingMode() {
        return mInToolProcessingMode;
    }


    @Override
    protected void onSetProjectGroupId(GroupId gid, GroupId lastGid) {
        super.onSetProjectGroupId(gid, lastGid);
        mInToolProcessingMode = false;
    }




    /**
     * Pair of group and plane type that applyToEach works on.
     */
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
        // Default has no background id, so setFontColorBasedOnBackground returns false and the
        // explicit font color is used.
        return null;
    }

}
