/*
 * Builds the editor's slide-in drag-and-drop bars (file picker, texts, layouts, backgrounds,
 * effects) and coordinates them with the tool menu, the shared DnD context and the project engine.
 * Each bar goes through initBar, which stores it in a map keyed by its tool-type class, adds its
 * menu item, and installs slide listeners. Those listeners track the last opened bar, close the
 * other bars, and run lazy adapter setup in a background task when a bar first finishes opening.
 * Drags out of a bar are handled by DnDListenerDnDBarToPhotobook, which closes the bar for the
 * time the pointer is over the page and forwards touches to the engine view; the import wrappers
 * on that view accept drops depending on which bar was last opened. Layout loading needs a
 * LayoutCtl that is created on a forked thread and handed out by getLayoutCtl, which blocks until
 * it exists.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import com.brilaro.wdg.IDestroyable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.ASlidable;
import de.brilaro.android.core.ui.animation.ASlide;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDTransferableVideo;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.DnDViewWrapper;
import de.brilaro.android.core.ui.dnd.DragSourceAdapter;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.filepicker.DnD_EH_FilePicker;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.ProviderEffectsDefault;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.ProviderEffectsReduced;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerViewBackgroundBar;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerViewEffectbar;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerViewLayoutbar;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerViewTextbar;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerPrjEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.FilterOption;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutCtl;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterDataProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterLayoutFilterDataProviderBase;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarInfo;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.views.colorpicker.ViewColorTable;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Controls all dndbars of the uis editor.
 * <p/>
 * Bar containing the files (Bilder/Layout/Text/Effekte...)
 * <p/>
 * -1 ist deaktiviert -2 ist sortiert
 */
public abstract class AbsBarController {
    /**
     * Layout ctl
     */
    private final AtomicReference<LayoutCtl> mLayoutCtl = new AtomicReference<>();
    /**
     * Single-thread pool, so every selection change from addImageToSelection, remImageToSelection
     * and updateFilePickerSelection runs one after another in submission order and never
     * concurrently. It is registered with mDestroyables in the constructor, so destroying those
     * also shuts down this executor.
     */
    private final ExecutorService mSelectionExec;

    /**
     * Thread groups
     */
    protected ThreadGroup mThreads;
    /**
     * Filter thread
     */
    Thread mSetFilterOption;
    /**
     * LastGrpId
     */
    private GroupId mLastPrjGrpId;
    /**
     * Run on open layouts
     */
    private Runnable mRunOnOpenLayouts = new Runnable() {
        // Used as runOnOpen for the layouts bar. initBar calls it on every open once the bar is
        // initialized, and once right after lazy init finishes; refreshOpenBars also calls it. It
        // pushes the current orientation and page aspect ratio into the adapter, hands the bar to
        // the LayoutCtl, reloads the layouts and records the group they were loaded for.
        @Override
        public void run() {
            // The flag is still true when a drag that closed this bar temporarily reopens it,
            // because the pointer moved back over the bar. That reopen skips the reload and clears
            // the flag, so the next real open reloads again.
            if (mClosedBarTemporarily) {
                mClosedBarTemporarily = false;
                return;
            }

            // mAdapterLayouts stays null until the bar's lazy init has created it.
            if (mAdapterLayouts != null) {
                // The orientation is read from the project engine on every open rather than
                // cached, so the adapter follows orientation changes made while the bar was
                // closed.
                mAdapterLayouts.setProjectOrientation(mEditor.getPrjEngineCtrl().getProjectOrientation());
            }
            if (mBarLayouts != null && mAdapterLayouts != null) {
                // The ratio is computed for mPrjGrpId, the group last passed to setProjectGroupId;
                // getAspectRatio requires the layouts selection filter to be a
                // SelectionFilterPlane.
                mAdapterLayouts.setPageAspectRatio(getAspectRatio(mPrjGrpId));
            }

            final LayoutCtl layoutCtl;
            try {
                // Blocks until the LayoutCtl forked in the constructor exists. If the wait is
                // interrupted, this run ends without loading and without updating mLastPrjGrpId.
                layoutCtl = getLayoutCtl();
                if (mBarLayouts != null) {
                    layoutCtl.setBar(mBarLayouts);
                }
            } catch (InterruptedException e) {
                return;
            }

            // Reloads the layouts every time, even when the group is unchanged since the last
            // load.
            layoutCtl.loadLayouts();

            mLastPrjGrpId = mPrjGrpId;
        }
    };
    /**
     * Written by the lazy-init task on a background thread and read by getAdapterLayouts on other
     * threads. Volatile makes that write visible to the polling readers without locking.
     */
    volatile AdapterLayouts mAdapterLayouts;
    protected UIS_Editor<?, ?, ? extends ProjectDocument, ?> mEditor = null;
    protected Destroyables mDestroyables = new Destroyables();
    /**
     * Every bar is measured at exactly this height in onMeasure, and getBarHeightCurrent uses it
     * as the base height of a bar with no slide offset. UIProperties converts 96 dp into pixels
     * for the current screen.
     */
    protected int mBarHeight = UIProperties.dipToPix(96);
    protected ViewBarDnD mBarTextboxes;
    /**
     * Receives every touch event from the bars, with y shifted into the controller's coordinates,
     * and is shared by all import and export wrappers created here.
     */
    protected DnDContext mDnDContext;
    ViewBarDnD mBarLayouts;
    /**
     * Group whose page the bars currently target. It is set only by setProjectGroupId and read for
     * aspect ratios and the drag start and end callbacks; it stays null until that first call.
     */
    GroupId mPrjGrpId;
    /**
     * One entry per bar type. initBar puts each bar here, and a second bar of the same type would
     * replace the first. HashMap gives no iteration order, so onLayout, close and the other loops
     * visit bars in no fixed order.
     */
    private HashMap<Class<? extends ViewBarTools.ToolType>, IBarDnD> mBarList;
    private DnDViewLayer mViewDnDLayer;
    protected ViewBarTools mViewBarTools;
    private ViewBarFilePicker mBarFilePicker;
    /**
     * Set in onOpen and onOpened and cleared on close, except during a temporary close caused by a
     * drag. setupDnD and canImportIntoPrjEditor use it to decide which import handler accepts a
     * drop, so the record must outlive the drag's temporary close.
     */
    private Class<? extends ViewBarTools.ToolType> mLastOpenedOrOpeningBar;
    /**
     * true wenn Bar temporär geschlossen wurde
     */
    private boolean mClosedBarTemporarily;
    /**
     * Optional listener; every call site except the effects after-drop runnable checks it for null
     * first.
     */
    private ListenerBar mListenerBar;
    /**
     * The constructor and the adapter code check this for null, so an override of
     * initBackgroundDnDBar may leave it unset.
     */
    public ViewBarDnD mBarBackgrounds;
    /**
     * Created lazily by the bar's first lazy init or by getAdapterBackground, and only when
     * mBarBackgrounds exists.
     */
    private AbsAdapterBackgrounds mAdapterBackgroud;
    private AdapterTextboxes mAdapterTextboxes;

    /**
     * @param editor     uis editor
     * @param dndLayer   view overlaying all dnd views
     * @param viewBars   view containing all DnDViewBars
     * @param dndContext dnd context
     * @param settings   editor settings
     */
    public AbsBarController(UIS_Editor<?, ?, ? extends ProjectDocument, ?> editor, DnDViewLayer dndLayer, ViewBarTools viewBars, DnDContext dndContext, EditorSettings settings) {
        // One worker thread, which makes the selection tasks submitted later strictly sequential.
        mSelectionExec = Exec.newFixedThreadPool(1, "selectionExecutor", 5);
        mThreads = new ThreadGroup("BarController");
        mEditor = editor;
        mBarList = new HashMap<>();
        mDnDContext = dndContext;
        mViewDnDLayer = dndLayer;
        mViewBarTools = viewBars;

        // The two bitmaps are decoded on a limited background executor while the file picker and
        // text bars are built here. The RefObjects carry the results back and the monitor on
        // loaded signals completion.
        final Context context = editor.getContext();
        final RefObject<Bitmap> placedholderBitmap = new RefObject<>();
        final RefObject<Bitmap> textboxBitmap = new RefObject<>();
        final AtomicBoolean loaded = new AtomicBoolean(false);
        mDestroyables.addTask(Task.create(Exec.inLimitedBackground(), () -> {
            placedholderBitmap.set(BitmapFactory.decodeResource(context.getResources(), R.drawable.placedholder_image));
            textboxBitmap.set(BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_editor_textbox));
            // The flag is set and notify is called under the same lock the wait loop below holds,
            // so the waiting thread cannot miss the signal even if decoding finishes first.
            synchronized (loaded) {
                loaded.set(true);
                loaded.notify();
            }
            return Result.none();
        }));


        // Registering the executor means mDestroyables.destroy in destroy also ends it.
        mDestroyables.addExecutorService(mSelectionExec);

        mBarFilePicker = new ViewBarFilePicker(editor.getController(), editor.getController().getServicePermissions(), null);
        // A saved location is restored only when editor settings hold a file picker source id;
        // otherwise load receives null. onSave writes these same three settings back.
        mBarFilePicker.load(settings.getFilePickerSourceId() == null ? null : new IFilePicker.LocationSettings(settings.getFilePickerSourceId(), settings.getFilePickerDirectory(), settings.getFilePickerFirstVisibleFile(), Optional.some(Boolean.FALSE)));
        // Both callbacks are empty, but the lazy-init callback is non-null, so the first opened
        // event still goes through the background init path and then marks the bar initialized.
        // The bar is also added to mDestroyables so it is destroyed together with the controller.
        mBarFilePicker = (ViewBarFilePicker) mDestroyables.addDestroyable((IDestroyable) initBar(mBarFilePicker, d -> {
        }, () -> {

        }));
        // A tap places the file into an empty area of the current group. For a video view, the
        // frame currently shown is used with the video flavor; otherwise the tapped DTO is used
        // with the picture flavor.
        mBarFilePicker.getFilePicker().registerOnClickListener((source, dto, view) -> {
            GroupId currentPrjGrpId = mEditor.getPrjEngineCtrl().getCurrentPrjGrpId();
            DTO videoFrame = null;
            // The filter is built for the file picker bar type and the group current at tap time,
            // with no transferable.
            ISelectionFilter filter = getSelectionFilter(TT_FilePicker.class, currentPrjGrpId, null);
            if (view instanceof ViewVideo) {
                videoFrame = ((ViewVideo) view).getCurrentFrameDTO();
            }
            if (videoFrame != null) {
                editor.getPrjEngineCtrl().setContentIntoEmptyArea(new IProjectEditEngine.VirtualDataObjectWithType(videoFrame, DnDTransferableVideo.VIDEO_FLAVOR), filter);
            } else {
                editor.getPrjEngineCtrl().setContentIntoEmptyArea(new IProjectEditEngine.VirtualDataObjectWithType(dto, DnDTransferableImage.PICTURE_FLAVOR), filter);
            }
        });
        // With video enabled the picker lists images and videos; otherwise it lists images only.
        if (editor.getController().isVideoEnabled()) {
            mBarFilePicker.getFilePicker()
                    .setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image).or(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Video)));

        } else
            mBarFilePicker.getFilePicker().setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));

        // Each time the picker reports a changed id, the touch forwarding and the export wrapper
        // are installed again on its scroll list.
        mBarFilePicker.getFilePicker().registerOnChangeIdListener((dataSourceId, id) -> {

            initFilePickerDnd(context);

        });
        initFilePickerDnd(context);

        // The text bar is built before the wait below, so its setup overlaps with the bitmap
        // decoding.
        setupTextBar(context);

        // Blocks the constructor until both bitmaps are decoded, because the layouts bar passes
        // them to its adapter. The loop re-checks the flag after every wakeup.
        synchronized (loaded) {
            while (!loaded.get()) {
                try {
                    loaded.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        // initBar registers the layouts bar here, but its adapter is created only on the bar's
        // first open.
        initLayoutDnDBar(context, editor, placedholderBitmap.get(), textboxBitmap.get());


        initBackgroundDnDBar(context);
        if (mBarBackgrounds != null) {
            // No pressed handler is passed, so initDnDExport takes the scroll list's own pressed
            // handler when the draggable view is an MVW_BasicScrollList.
            initDnDExport(TT_Backgrounds.class, mBarBackgrounds.getDraggableView(), mBarBackgrounds, new DnDEHandlerViewBackgroundBar(mBarBackgrounds));

            mBarBackgrounds.getScrollList().getClickedHandler().registerListner((mvwView, itemPos) -> {
                AbsAdapterBackgrounds absAdapterBackgrounds = (AbsAdapterBackgrounds) mBarBackgrounds.getScrollList().getModview().getAdapter();
                // Only AdapterBackgrounds offers a color-picker item, so clicks on other
                // background adapters are ignored.
                if (!(absAdapterBackgrounds instanceof AdapterBackgrounds))
                    return;

                AdapterBackgrounds adapterBackgrounds = (AdapterBackgrounds) absAdapterBackgrounds;

                if (adapterBackgrounds.isItemIdColorPicker(itemPos)) {

                    // The color table starts at the color currently shown by the picker item and
                    // lists the recent background colors.
                    final ViewColorTable viewColorTable = new ViewColorTable(mEditor.getController(), adapterBackgrounds.getColorPickerColor().getColor(), mEditor.getRecentBackgroundColorController());

                    Dlg.buildContent(mEditor.getContext())
                            .setContent(viewColorTable)
                            .disableScrollView()
                            .setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidthHeight(UIProperties.dipToPix(600), UIProperties.dipToPix(600)))
                            .setTitle(de.brilaro.cewe.applib.core.R.string.pb_choose_color)
                            .addButtonCancel(Dialog::dismiss)
                            .addButtonOk(dialog -> {
                                // On OK, the chosen color becomes the picker item's color and is
                                // added to both the general and the background recent-color lists
                                // before the dialog closes.
                                CWColor cwColor = viewColorTable.getColor();

                                adapterBackgrounds.setColorPickerColor(cwColor);
                                mEditor.getRecentColorController().addColor(cwColor.getColor());
                                mEditor.getRecentBackgroundColorController().addColor(cwColor.getColor());
                                dialog.dismiss();
                            }).create().show();

                }
            });
        }

        // A resource flag chooses between the reduced and the default effects provider.
        boolean reducedEffects = context.getResources().getBoolean(R.bool.enable_reduced_effects);
        // The effects bar is kept only in mBarList and in the wrappers and listeners wired below;
        // no field holds it.
        ViewBarDnD mBarEffects = new ViewBarDnD(context, TT_Effects.class, false, TT_Effects.getTitleResId());
        mBarEffects = initBar(mBarEffects, dnd -> {
            dnd.setAdapter(new de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterEffects(mEditor.getController(), reducedEffects ? new ProviderEffectsReduced() : new ProviderEffectsDefault()));

        }, null);

        // The last argument runs only after a successful drop from this bar, as checked in
        // DnDListenerDnDBarToPhotobook.dragDropEnd.
        initDnDExport(TT_Effects.class, mBarEffects.getDraggableView(), mBarEffects, new DnDEHandlerViewEffectbar(mBarEffects), null, null, () -> {
            mListenerBar.onDropEffect();
        });

        // The LayoutCtl is created on a thread in mThreads, so the constructor returns before it
        // exists. It is stored under the monitor of mLayoutCtl, and notifyAll wakes every thread
        // waiting in getLayoutCtl.
        Forked.forkInto(mThreads, () -> {
            synchronized (mLayoutCtl) {
                mLayoutCtl.set(createLayoutCtl());
                mLayoutCtl.notifyAll();
            }
        });
    }

    /**
     * Wires the file picker's scroll list into the shared DnD context and adds an export-only
     * wrapper for it. The constructor calls this once and the change-id listener calls it again.
     */
    private void initFilePickerDnd(Context context) {
        mBarFilePicker.getFilePicker()
                .getScrollListForDnD()
                .getThis()
                .setOnTouchListener((View v, MotionEvent event) -> {
                    // Event y is shifted by the bar's top so the DnD context gets controller
                    // coordinates: a touch at y 30 in a bar whose top is 800 is passed on as 830.
                    // Returning true consumes the event.
                    int yOff = mBarFilePicker.getView().getTop();
                    int y = (int) (event.getY() + yOff);
                    event.setLocation(event.getX(), y);
                    mDnDContext.onTouch(event);
                    return true;
                });
        // Export is allowed only while the pressed view is a DnDAbleView that reports itself
        // draggable. The bar's pressed handler drives the drag listener, and no after-drop action
        // is set.
        initDnDExport(TT_FilePicker.class, mBarFilePicker.getScrollList().getThis(), mBarFilePicker, new DnD_EH_FilePicker(context, mBarFilePicker.getFilePicker()), () -> {
            View pressedView = mBarFilePicker.getPressedView();
            if (pressedView != null && pressedView instanceof DnDAbleView) {
                return ((DnDAbleView) pressedView).isDragable();
            }
            return false;
        }, mBarFilePicker.getPressedHandler(), null);
    }

    /**
     * Builds the text bar. Its adapter is created on the first lazy init, and its group id is
     * refreshed on each later open.
     */
    protected void setupTextBar(Context context) {
        mBarTextboxes = new ViewBarDnD(context, TT_Texts.class, false, TT_Texts.getTitleResId());
        mBarTextboxes = initBar(mBarTextboxes, b -> {
            // Creates the adapter only if none is set, so a repeated lazy init leaves the existing
            // adapter in place.
            if (b.getAdapter() == null) {
                initAdapterTextboxes();
            }
        }, () -> {
            // The adapter exists only after lazy init, so opens before that do nothing here.
            if (mEditor.getPrjEngineCtrl() != null && mAdapterTextboxes != null) {
                mAdapterTextboxes.setGroupId(mEditor.getPrjEngineCtrl().getCurrentPrjGrpId());
            }
        });
        initDnDExport(TT_Texts.class, mBarTextboxes.getDraggableView(), mBarTextboxes, new DnDEHandlerViewTextbar(mBarTextboxes));
    }

    /**
     * Returns at once when the controller is set. Otherwise the calling thread waits on mLayoutCtl
     * until the forked creation in the constructor stores it, and the loop handles spurious
     * wakeups.
     */
    protected LayoutCtl getLayoutCtl() throws InterruptedException {
        synchronized (mLayoutCtl) {
            while (mLayoutCtl.get() == null) {
                mLayoutCtl.wait();
            }
            return mLayoutCtl.get();
        }
    }

    /**
     * Subclass hook; it runs on the forked thread started in the constructor, not on the caller's
     * thread.
     */
    protected LayoutCtl createLayoutCtl() {
        return new LayoutCtl(mThreads, this);
    }

    /**
     * Builds the backgrounds bar. Its adapter is created on the first lazy init, and its page
     * aspect ratio is refreshed on each later open.
     */
    protected void initBackgroundDnDBar(Context context) {
        mBarBackgrounds = new ViewBarDnD(context, TT_Backgrounds.class, false, getResIdTitleBackgrounds());

        mBarBackgrounds = initBar(mBarBackgrounds, b -> {
            if (b.getAdapter() == null) {
                initAdapterBackground();
            }
        }, () -> {
            // Refreshes the ratio for mPrjGrpId on every open once the adapter exists.
            if (mBarBackgrounds != null && mAdapterBackgroud != null)
                mAdapterBackgroud.setPageAspectRatio(getAspectRatio(mPrjGrpId));
        });
    }

    private void initAdapterTextboxes() {
        mAdapterTextboxes = createAdapterTextboxes();
        mBarTextboxes.setAdapter(mAdapterTextboxes);
    }

    /**
     * Subclass hook for the text bar's adapter.
     */
    protected AdapterTextboxes createAdapterTextboxes() {
        return new AdapterTextboxes(mEditor);
    }

    /**
     * Subclass hook for the backgrounds bar's menu title.
     */
    protected int getResIdTitleBackgrounds() {
        return TT_Backgrounds.getTitleResId();
    }

    /**
     * Called from the bar's lazy init on a background task and from getAdapterBackground. It sets
     * the ratio and orientation before attaching the adapter, so the adapter already carries both
     * when the bar receives it.
     */
    private void initAdapterBackground() {
        /**
         * Initialisiere erst, wen es ein background gibt
         */
        if (mBarBackgrounds != null) {
            mAdapterBackgroud = createAdapterBackground();
            mAdapterBackgroud.setPageAspectRatio(getAspectRatio(mPrjGrpId));
            mAdapterBackgroud.setBackgroundOrientation(mEditor.getPrjEngineCtrl().getProjectOrientation());
            mBarBackgrounds.setAdapter(mAdapterBackgroud);
        }
    }

    /**
     * @param aspectRatio quer oder hochformat
     */
    public void updateAspectRatio(float aspectRatio) {
        if (mBarLayouts != null && mAdapterLayouts != null) {
            mAdapterLayouts.setPageAspectRatio(aspectRatio);
        }

        if (mBarBackgrounds != null && mAdapterBackgroud != null) {
            mAdapterBackgroud.setPageAspectRatio(aspectRatio);
        }
    }

    /**
     * Does nothing in this class.
     */
    public void invalidateBarPhotos() {

    }

    /**
     * Of all the bars, only the layouts bar is refreshed. The refresh runs on the caller's thread
     * and can block in getLayoutCtl until the controller exists.
     */
    public void refreshOpenBars() {
        if (mBarLayouts != null && mBarLayouts.isOpenOrOpening()) {
            mRunOnOpenLayouts.run();
        }

    }

    /**
     * Subclass hook. The result is created in the layouts bar's lazy init and used by both
     * filter-switch runnables.
     */
    public LayoutFilterDataProvider createLayoutFilterDataProvider() {
        return new LayoutFilterLayoutFilterDataProviderBase(AbsBarController.this);
    }

    /**
     * Builds the layouts bar. Lazy init runs on a background task when the bar first finishes
     * opening; it creates the adapter and, when the LayoutCtl has a filter, applies the initial
     * filter option and wires the filter button.
     */
    protected void initLayoutDnDBar(Context context, UIS_Editor editor, Bitmap bmpAreaImage, Bitmap bmpAreaText) {
        final ViewBarDnD view = new ViewBarDnD(context, TT_Layouts.class, false, TT_Layouts.getTitleResId());
        mBarLayouts = initBar(view, new OnInitDnDBar() {
            @Override
            public void onInitLazy(IBarDnD dndBar) {
                // Runs on a background task, so the loading indicator is switched on through the
                // main thread.
                main.run(() -> mBarLayouts.setLoading(true));
                // Creates the adapter only once; later lazy inits reuse it and only refresh the
                // orientation.
                if (mAdapterLayouts == null) {
                    mAdapterLayouts = createAdapterLayouts(mEditor.getContext(), bmpAreaImage, bmpAreaText, getAspectRatio(mPrjGrpId));
                }
                mAdapterLayouts.setProjectOrientation(mEditor.getPrjEngineCtrl().getProjectOrientation());
                final LayoutCtl layoutCtl;
                try {
                    // An interrupt becomes an unchecked exception, which reaches the task's
                    // onFailed; that callback logs it and marks the bar initialized.
                    layoutCtl = getLayoutCtl();
                } catch (InterruptedException e) {
                    throw new InterruptedRuntimeException(e);
                }

                // The adapter is attached here only when the LayoutCtl reports a filter.
                if (layoutCtl.hasFilter()) {
                    LayoutFilterDataProvider filterDataProvider = createLayoutFilterDataProvider();
                    Runnables runnables = new Runnables(AbsBarController.this, filterDataProvider, layoutCtl, dndBar, view);


                    // Unless the resource forces the filter to be hidden, the initial option is
                    // applied synchronously on this background thread: option 0 with count -1.
                    if (!getContext().getResources().getBoolean(R.bool.always_hide_layout_filter)) {
                        runnables.doFilterOptions.run();
                    }
                    final Runnable setAdapterLayouts = () -> {
                        dndBar.setAdapter(mAdapterLayouts);
                    };


                    // The adapter is attached on the main thread.
                    main.run(setAdapterLayouts);

                    ((ViewBarDnD) dndBar).setListenerBtnFilter(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Locking on the controller keeps two fast clicks from interleaving.
                            // The previous mSetFilterOption thread is passed to
                            // ThreadUtils.switchThread together with the new task, and the
                            // returned thread is stored.
                            synchronized (AbsBarController.this) {
                                mBarLayouts.setLoading(true);
                                // Toggles the filter state: when the current count is -2 (sorted),
                                // doFilterOptions sets -1; otherwise dontFilterOptions sets -2.
                                if (layoutCtl.getCurrentCount() == -2) {
                                    mSetFilterOption = ThreadUtils.switchThread(mThreads, mSetFilterOption, runnables.doFilterOptions);
                                } else {
                                    mSetFilterOption = ThreadUtils.switchThread(mThreads, mSetFilterOption, runnables.dontFilterOptions);
                                }
                            }
                        }
                    });
                }
            }
        }, mRunOnOpenLayouts);
        // Only the layouts bar has reinit after orientation change turned on.
        mBarLayouts.setReinitAfterOrientationChangedEdnabled(true);
        initDnDExport(TT_Layouts.class, mBarLayouts.getDraggableView(), mBarLayouts, new DnDEHandlerViewLayoutbar(mBarLayouts));
    }

    /**
     * Closes every bar, then reloads the layouts on the caller's thread; it blocks until the
     * LayoutCtl exists and returns without reloading if interrupted.
     */
    public void resetLayouts() {
        close();
        final LayoutCtl layoutCtl;
        try {
            layoutCtl = getLayoutCtl();
            layoutCtl.loadLayouts();
        } catch (InterruptedException e) {
            return;
        }
    }

    /**
     * The ratio is width over height of the current group's plane for the first plane type of the
     * backgrounds filter. When the filter is not a SelectionFilterPlane, the ratio stays 1.
     */
    protected AbsAdapterBackgrounds createAdapterBackground() {
        ISelectionFilter filter = getSelectionFilter(TT_Backgrounds.class, mEditor.getPrjEngineCtrl().getCurrentPrjGrpId(), null);

        float aspectRatio = 1;
        if (filter instanceof SelectionFilterPlane) {
            SelectionFilterPlane selectionFilterPlane = (SelectionFilterPlane) filter;
            Plane plane = getData().getPlane(mEditor.getPrjEngineCtrl().getCurrentPrjGrpId(), selectionFilterPlane.getPlaneTypes()[0]);
            aspectRatio = plane.getWidth() / plane.getHeight();
        }


        return new AdapterBackgrounds(mEditor.getController(), aspectRatio, mBarHeight);
    }

    /**
     * Returns a one-element list holding the number of image areas in the group. For example, a
     * page with two image areas and one text area yields [2]. dontFilterOptions takes the minimum
     * over this list.
     */
    public List<Integer> getCountAreaImage(GroupId grpId) {
        int count = 0;
        ProjectDocument data = mEditor.getProject().getModel().get();
        for (Area area : data.getGroup(grpId).getSortedAreas()) {
            if (area.hasAbstraction(AreaImage.class)) {
                count++;
            }
        }
        return Arrays.asList(count);
    }

    /**
     * Subclass hook; the adapter is built with the editor's context.
     */
    protected AdapterLayouts createAdapterLayouts(Context context, Bitmap bitmapEmpty, Bitmap bitmapTextbox, float aspectRatio) {
        return new AdapterLayouts(mEditor.getContext(), bitmapEmpty, bitmapTextbox, aspectRatio);
    }

    /**
     * @param bar Open a specific bar
     */

    public void open(Class<? extends ViewBarTools.ToolType> bar) {
        IBarDnD d = mBarList.get(bar);
        ASlidable s = (ASlidable) d;
        s.open();
    }

    public void setProject(CWProject<ProjectDocument> projectCtwLoaded) {
        ProjectDocument document = projectCtwLoaded.getModel().get();
        document.getEditorSettings();
    }

    /**
     * Adds the project engine's import handler, accepting only while canImportIntoPrjEditor
     * returns true.
     */
    protected void setupDefaultDnd(View v) {
        initDnDImport(v, new DnDIHandlerPrjEngine(mEditor.getPrjEngineCtrl()), () -> canImportIntoPrjEditor());
    }

    /**
     * Three import wrappers share one view. With the base canImportIntoPrjEditor, exactly one
     * accepts at any time: the layouts handler while the layouts bar was last opened, the
     * backgrounds handler while the backgrounds bar was, and the engine handler otherwise.
     */
    protected void setupDnD(View v) {
        setupDefaultDnd(v);
        initDnDImport(v, new DnDIHandlerLayouts(mEditor.getPrjEngineCtrl()), () -> getLastOpenedOrOpeningBarType() == TT_Layouts.class);
        initDnDImport(v, new DnDIHandlerBackgrounds(mEditor.getPrjEngineCtrl()), () -> getLastOpenedOrOpeningBarType() == TT_Backgrounds.class);

    }

    /**
     * Installs the drop targets on the project engine view; subclasses change the set by
     * overriding setupDnD.
     */
    public void setViewProjectEngine(View v) {
        setupDnD(v);
    }

    /**
     * Refuses drops into the engine while the layouts or backgrounds bar is the last opened one,
     * because those bars have their own import handlers.
     */
    protected boolean canImportIntoPrjEditor() {
        if (getLastOpenedOrOpeningBarType() == TT_Layouts.class) {
            return false;
        }
        if (getLastOpenedOrOpeningBarType() == TT_Backgrounds.class) {
            return false;
        }

        return true;
    }

    /**
     * Reads the current model of the editor's project on each call; nothing is cached.
     */
    protected final ProjectDocument getData() {
        return mEditor.getProject().getModel().get();
    }

    /**
     * Setzt den wert der zuletzt geöffneten Bar auf null
     */
    private void resetLastOpenedOrOpeningBar() {
        mLastOpenedOrOpeningBar = null;
    }

    /**
     * Import-only wrapper: export is always refused and no export handler is given. A null
     * predicate means every import is accepted.
     */
    protected DnDViewWrapper initDnDImport(View d, ImportHandler importer, CanDo canImport) {
        DnDViewWrapper wrapper = new DnDViewWrapper(d, mDnDContext, false, 0) {
            @Override
            public ImportHandler getImportHandler() {
                return importer;
            }

            @Override
            public boolean canExport() {
                return false;
            }

            @Override
            public boolean canImport() {
                if (canImport != null) {
                    return canImport.canDo();
                }
                return true;
            }

            @Override
            public boolean movedOver(MotionEvent event) {
                boolean b = super.movedOver(event);
                return b;
            }

            @Override
            public ExportHandler getExportHandler() {
                return null;
            }
        };
        return wrapper;
    }

    /**
     * Convenience form with no export predicate, no pressed handler and no after-drop action.
     */
    protected DnDViewWrapper initDnDExport(Class<? extends ViewBarTools.ToolType> barType, View d, ASlidable slidable, ExportHandler exporter) {
        return initDnDExport(barType, d, slidable, exporter, null, null, null);
    }

    /**
     * Export-only wrapper. A null predicate allows every export. An explicit pressed handler gets
     * the bar-to-page drag listener; otherwise an MVW_BasicScrollList view uses its own pressed
     * handler. Any other view gets no drag listener, so the bar-closing and touch forwarding do
     * not happen for it.
     */
    protected DnDViewWrapper initDnDExport(Class<? extends ViewBarTools.ToolType> barType, View d, ASlidable slidable, ExportHandler exporter, CanDo canExport, MCSHPressed pressedHandler, Runnable runnable) {
        DnDViewWrapper wrapper = new DnDViewWrapper(d, mDnDContext, false, 0) {
            @Override
            public ExportHandler getExportHandler() {
                return exporter;
            }

            @Override
            public boolean canExport() {
                if (canExport != null) {
                    return canExport.canDo();
                }
                return true;
            }

            @Override
            public boolean canImport() {
                return false;
            }

            @Override
            public ImportHandler getImportHandler() {
                return null;
            }
        };

        if (pressedHandler != null) {
            wrapper.setDragSourceListener(new DnDListenerDnDBarToPhotobook(pressedHandler, slidable, barType, runnable));
        } else {
            if (d instanceof MVW_BasicScrollList) {
                MVW_BasicScrollList modView = (MVW_BasicScrollList) d;
                wrapper.setDragSourceListener(new DnDListenerDnDBarToPhotobook(modView.getPressedHandler(), slidable, barType, runnable));
            }
        }
        return wrapper;
    }

    /**
     * Closes every registered bar except the one whose reference equals justThisOne.
     */
    protected void closeBars(View justThisOne) {
        for (IBarDnD barDnD : mBarList.values()) {
            // es soll nicht diese bar geschlossen werden
            if (barDnD != justThisOne) {
                ASlidable slidable = (ASlidable) barDnD;
                slidable.close();
            }
        }
    }

    /**
     * Registers a bar with no lazy init and no open action, so its first opened event marks it
     * initialized at once.
     */
    private <T extends IBarDnD> T initBar(T bar) {
        return initBar(bar, null, null);
    }

    /**
     * Registers a bar: forwards its touches to the DnD context, installs slide listeners, hides
     * it, stores it in mBarList and adds a menu item that toggles it. runOnOpen runs on each open
     * once the bar is initialized, and after lazy init on the first open.
     */
    protected <T extends IBarDnD> T initBar(T bar, OnInitDnDBar initLazy, Runnable runOnOpen) {
        ASlidable slidable = (ASlidable) bar;
        ViewBarTools viewTools = mViewBarTools;

        // Same y shift as the file picker: bar-local y plus the bar's top gives controller
        // coordinates.
        bar.setOnTouchListener((v, e) -> {
            int yOff = bar.getView().getTop();
            int y = (int) (e.getY() + yOff);
            e.setLocation(e.getX(), y);


            mDnDContext.onTouch(e);
            return true;
        });
        slidable.setSlideListener(new ASlide.SlideListener() {
            @Override
            public void onOpen() {
                // Opening records this bar, closes the others and marks its menu item. The engine
                // selection is cleared through the controller's post, and runOnOpen runs now only
                // if the bar is already initialized; otherwise it runs after lazy init.
                mLastOpenedOrOpeningBar = bar.getBarType();
                closeBars(bar.getView());
                viewTools.unselectAll(bar.getBarType());
                viewTools.select(bar.getBarType());
                mEditor.getController().post(() -> mEditor.getPrjEngineCtrl().clearSelection());
                if (runOnOpen != null && bar.isInitialized()) {
                    runOnOpen.run();
                }
                if (mListenerBar != null) {
                    mListenerBar.onBarOpen(bar);
                }
            }

            @Override
            public void onClose() {
                // A temporary close during a drag keeps the last-opened record, so the drop
                // targets keep behaving as for this bar.
                if (!mClosedBarTemporarily) {
                    if (bar.getBarType() == mLastOpenedOrOpeningBar) {
                        resetLastOpenedOrOpeningBar();
                    }
                }
                if (mListenerBar != null) {
                    mListenerBar.onBarClose(bar);
                }
            }

            @Override
            public void onOpened() {
                // Lazy init starts only when the slide-in has finished, not when opening begins.
                mLastOpenedOrOpeningBar = bar.getBarType();
                if (initLazy != null) {

                    // Skips when the bar is initialized, or when it is initializing and has no
                    // runOnOpen. An initializing bar that has a runOnOpen submits another task,
                    // which runs onInitLazy again unless the first task has already finished.
                    if (!(bar.isInitialized() || (bar.isInitializing() && runOnOpen == null))) {
                        bar.setToInitializing();

                        GCD.submit("initializing dndbar", new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // Checked again on the worker, because a task submitted earlier
                                // may have completed in the meantime.
                                if (bar.isInitialized()) {
                                    return null;
                                }
                                initLazy.onInitLazy(bar);

                                return null;
                            }
                        }).addCallback(new PostFutureCallback<Void>() {
                            @Override
                            public void onFinished() {
                                super.onFinished();
                                // runOnOpen runs before the bar is marked initialized, so an
                                // onOpen arriving in between skips it.
                                if (runOnOpen != null) {
                                    runOnOpen.run();
                                }
                                bar.setToInitialized();
                            }

                            @Override
                            protected void onFailed(Throwable t) {
                                // A failure still marks the bar initialized, so later opens do not
                                // retry lazy init.
                                super.onFailed(t);
                                Log.e(getClass(), t);
                                bar.setToInitialized();
                            }
                        });
                    }

                } else {
                    // Bars without lazy init are initialized on their first opened event.
                    bar.setToInitialized();
                }

                if (mListenerBar != null) {
                    mListenerBar.onBarOpened(bar);
                }
            }

            @Override
            public void onClosed() {
                // Same rule as onClose. In addition, the menu item is deselected only once the
                // slide-out has finished.
                if (!mClosedBarTemporarily) {
                    if (bar.getBarType() == mLastOpenedOrOpeningBar) {
                        resetLastOpenedOrOpeningBar();
                    }
                }
                viewTools.unselect(bar.getBarType());
                if (mListenerBar != null) {
                    mListenerBar.onBarClosed(bar);
                }

            }
        });

        // Bars start hidden and become visible through their slide. The menu item toggles open and
        // closed on each click.
        bar.getView().setVisibility(View.GONE);
        mBarList.put(bar.getBarType(), bar);
        View viewToolBarItem = mViewBarTools.addMenuItem(bar.getBarType(), bar.getTitleResId());
        viewToolBarItem.setOnClickListener((v) -> ((ASlidable) bar).openClose());

        return bar;
    }

    /**
     * Lays out each visible bar at offset plus its slide position and returns the lowest bottom,
     * never less than offset. For example, offset 100, slide position -40 and height 96 put a bar
     * from 60 to 156, so 156 is returned. The file picker's expanded image view always fills the
     * controller.
     */
    public int onLayout(int offset) {
        Iterator<IBarDnD> iter = mBarList.values().iterator();
        int pos = offset;
        while (iter.hasNext()) {
            IBarDnD bar = iter.next();
            ASlidable slidable = (ASlidable) bar;
            if (bar.getView().getVisibility() == View.VISIBLE) {
                int y = offset + slidable.getSlidePosition();
                bar.getView().layout(0, y, bar.getView().getMeasuredWidth(), y + bar.getView().getMeasuredHeight());
                pos = Math.max(pos, bar.getView().getBottom());
            } else {
                if (!slidable.slidingHadEnded()) {
                    slidable.getSlidePosition();
                }
            }
        }
        mBarFilePicker
                .getExpandedImageView()
                .layout(0, 0, mEditor.getController().getWidth(), mEditor.getController().getHeight());

        return pos;
    }

    /**
     * Every bar gets exactly the given width and mBarHeight as height; the expanded image view
     * gets the caller's specs unchanged.
     */
    public void onMeasure(int widthSpec, int heightSpec) {
        int w = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(mBarHeight, View.MeasureSpec.EXACTLY);
        for (IBarDnD bar : mBarList.values()) {
            bar.getView().measure(w, h);
        }
        mBarFilePicker.getExpandedImageView().measure(widthSpec, heightSpec);
    }

    public ExpandedImageView getExpandedImageView() {
        return mBarFilePicker.getExpandedImageView();
    }

    /**
     * Returns the map's live values view, so it follows later registrations and the clear in
     * destroy.
     */
    public Collection<IBarDnD> getBarViews() {
        return mBarList.values();
    }

    /**
     * The expanded image view is brought forward last, so it ends above all bars.
     */
    public void bringToFront() {
        for (IBarDnD bar : mBarList.values()) {
            bar.getView().bringToFront();
        }
        mBarFilePicker.getExpandedImageView().bringToFront();
    }

    /**
     * True while any bar is still sliding; the caller keeps laying out until every slide has
     * ended.
     */
    public boolean needMoreLayout() {
        for (IBarDnD bar : mBarList.values()) {
            ASlidable slidable = (ASlidable) bar;
            if (!slidable.slidingHadEnded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while any bar is open or still opening.
     */
    public boolean isOpen() {
        for (IBarDnD bar : mBarList.values()) {
            ASlidable slidable = (ASlidable) bar;
            if (slidable.isOpenOrOpening()) {
                return true;
            }
        }
        return false;
    }

    public void close() {
        for (IBarDnD bar : mBarList.values()) {
            ASlidable slidable = (ASlidable) bar;
            slidable.close();
        }
    }

    /**
     * Shifts y into the engine view's coordinates by the tool bar's bottom: y 900 with bottom 150
     * is dispatched as 750. The original y is restored afterwards, because the caller keeps using
     * the same event object.
     */
    private void dispatchTouchEventViewPrjEngine(MotionEvent e) {
        float y = e.getY();
        e.setLocation(e.getX(), e.getY() - mViewBarTools.getBottom());
        mEditor.getPrjEngineCtrl()
                .getView(mEditor.getContext())
                .dispatchTouchEvent(e);
        e.setLocation(e.getX(), y);
    }

    /**
     * Runs on the selection executor. Ids from the data source "hr" are first mapped through
     * DataSourceHashResources.getLocalId, so they match the picker's ids. Failures are only
     * logged.
     */
    public void addImageToSelection(Id fileId) {
        mDestroyables.addTask(Task.create(mSelectionExec, () -> {
            Id localId = fileId.getDataSourceId().equals("hr") ? DataSourceHashResources.getLocalId(fileId) : fileId;
            return Result.ok(mBarFilePicker.getFilePicker().getSelection().select(localId));
        })).logErr();

    }

    public List<Id> getSelectedFiles() {

        throw new NotYetImplementedException("unused yet");
    }

    /**
     * Mirror of addImageToSelection: the same id mapping on the same executor, but deselecting.
     */
    public void remImageToSelection(Id fileId) {
        mDestroyables.addTask(Task.create(mSelectionExec, () -> {
            Id localId = fileId.getDataSourceId().equals("hr") ? DataSourceHashResources.getLocalId(fileId) : fileId;
            return Result.ok(mBarFilePicker.getFilePicker().getSelection().deselect(localId));
        })).logErr();

    }

    /**
     * Copies the picker's current location into the editor settings, or clears all three fields
     * when it has none; the constructor restores from these. Any throwable is printed and not
     * propagated.
     */
    public void onSave() {

        try {

            Optional<IFilePicker.LocationSettings> settings = mBarFilePicker.getFilePicker().getLocationSettings();
            if (settings.isPresent()) {
                EditorSettings editorSettings = ((ProjectDocument) mEditor.getPrjEngineCtrl().getData()).getEditorSettings();
                editorSettings.setFilePickerSourceId(settings.get().getSourceId());
                editorSettings.setFilePickerDirectory(settings.get().getDirectory().asNullable());
                editorSettings.setFilePickerFirstVisibleFile(settings.get().getFirstVisibleFile().asNullable());

            } else {
                final EditorSettings editorSettings = ((ProjectDocument) mEditor.getPrjEngineCtrl().getData()).getEditorSettings();
                editorSettings.setFilePickerSourceId(null);
                editorSettings.setFilePickerDirectory(null);
                editorSettings.setFilePickerFirstVisibleFile(null);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the picker selection from the project. It deselects everything, collects the file
     * id of every image area (the video URI for video areas, skipping null ids), selects each id
     * after mapping "hr" ids, then refreshes the list. It returns early when there is no editor or
     * project.
     */
    public void updateFilePickerSelection(boolean doIt) {
        if (mEditor == null || mEditor.getProject() == null) {
            return;
        }
        mDestroyables.addTask(Task.create(mSelectionExec, () -> {
            IFileSelection selection = mBarFilePicker.getFilePicker().getSelection();
            selection.deselectAll();

            ProjectDocument document = mEditor.getProject().getModel().get();
            List<Id> usedIds = new ArrayList<>();
            // Ids are collected while holding the document's lock, and the selection calls happen
            // after it is released, so selecting does not block the document.
            synchronized (document) {
                for (Group grp : document.getGroups()) {
                    for (Area area : grp.getSortedAreas()) {
                        if (area.hasAbstraction(AreaImage.class)) {
                            Id fileUri;
                            PropertiesVideo videoProperties = AreaHelper.getVideoProperties(area);
                            if (videoProperties == null)
                                fileUri = area.getAbstraction(AreaImage.class).getImage();
                            else
                                fileUri = videoProperties.getVideoURI();
                            if (fileUri != null) {
                                usedIds.add(fileUri);
                            }
                        }
                    }
                }
            }
            for (Id fileId : usedIds) {
                // Checked between selects, so interrupting the executor ends the loop with an
                // Interrupted error and skips the refresh.
                if (Thread.currentThread().isInterrupted()) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                }

                if (fileId.getDataSourceId().equals("hr")) {
                    fileId = DataSourceHashResources.getLocalId(fileId);
                }
                // select returns a task, which is tracked by mDestroyables like the others.
                mDestroyables.addTask(selection.select(fileId));
            }

            mBarFilePicker.getFilePicker().notifyDataSetChanged();
            return Result.none();

        })).logErr();
    }

    public int getBarHeight() {
        return mBarHeight;
    }

    /**
     * Tallest visible bar, counting its slide offset. With the 96 dp height in pixels and a slide
     * position of -30, a bar counts as that height minus 30. Returns 0 when no bar is visible.
     */
    public int getBarHeightCurrent() {
        int h = 0;
        for (IBarDnD bar : mBarList.values()) {
            ASlidable slidable = (ASlidable) bar;
            if (bar.getView().getVisibility() == View.VISIBLE) {
                h = Math.max(h, mBarHeight + slidable.getSlidePosition());
            }
        }
        return h;
    }

    /**
     * Default implementation
     */
    protected float getAspectRatio(GroupId grpId) {
        SelectionFilterPlane filter = (SelectionFilterPlane) getSelectionFilter(TT_Layouts.class, grpId, null);

        Plane plane = getData().getPlane(grpId, filter.getPlaneTypes()[0]);

        float a, b;
        if (UtilWDYPPM.Orientation.isWidthHeightSwapped(mEditor.getPrjEngineCtrl().getProjectOrientation())) {
            a = plane.getHeight();
            b = plane.getWidth();
        } else {
            a = plane.getWidth();
            b = plane.getHeight();
        }
        return (a / b);
    }

    /**
     * Subclasses decide which planes a bar's content may target for a group. Calls made outside a
     * drag pass a null transferable.
     */
    protected abstract ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> barType, GroupId grpId, Transferable transferable);

    /**
     * Switches the target group. The layouts are reloaded whether or not the bar is open, and the
     * call blocks until the LayoutCtl exists. Only adapters that already exist are updated.
     */
    public void setProjectGroupId(GroupId prjGrpId) {

        // Keeps the previous group before switching.
        mLastPrjGrpId = mPrjGrpId;
        mPrjGrpId = prjGrpId;

        if (mAdapterLayouts != null) {
            mAdapterLayouts.setPageAspectRatio(getAspectRatio(prjGrpId));
        }
        final LayoutCtl layoutCtl;
        try {
            layoutCtl = getLayoutCtl();
            layoutCtl.loadLayouts();
        } catch (InterruptedException e) {
        }


        if (mAdapterBackgroud != null)
            mAdapterBackgroud.setPageAspectRatio(getAspectRatio(prjGrpId));

        if (mAdapterTextboxes != null) {
            mAdapterTextboxes.setGroupId(prjGrpId);
        }
    }

    /**
     * Creates the adapter on first use; still returns null when there is no backgrounds bar.
     */
    public AbsAdapterBackgrounds getAdapterBackground() {
        if (mAdapterBackgroud == null) initAdapterBackground();
        return mAdapterBackgroud;
    }

    public final GroupId getPrjGrpId() {
        return mPrjGrpId;
    }

    public void setListenerBar(ListenerBar listenerBar) {
        mListenerBar = listenerBar;
    }

    /**
     * Optionally closes all bars first, then notifies every registered bar of the change.
     */
    public void notifyOrientationChanged(UtilWDYPPM.Orientation newOrientation, boolean closeBars) {
        if (closeBars) {
            close();
        }
        for (IBarDnD v : mBarList.values()) {
            v.notifyOrientationChanged();
        }
    }

    /**
     * Returns false in this class.
     */
    public boolean onBackButtonPress() {
        return false;
    }

    /**
     * Teardown runs on a forked thread. It waits for the LayoutCtl, destroys it and kills every
     * thread in mThreads; if that wait is interrupted, those two steps are skipped but the rest
     * still runs. mEditor is null afterwards.
     */
    public void destroy() {
        Forked.fork(() -> {
            try {
                getLayoutCtl().destroy();
                Interrupt.killThreadGroup(mThreads);
            } catch (InterruptedException e) {
            }
            mDestroyables.destroy();
            mBarList.clear();
            mEditor = null;
            mViewBarTools.destroy();
        });
    }

    /**
     * A null argument deselects every menu item.
     */
    public void unselectViewBarToolsItems() {
        mViewBarTools.unselectAll(null);
    }

    public void showToolInfos(AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType type) {
        mViewBarTools.showInfo(type);
    }

    public void showToolInfos(ViewBarInfo.ViewsInfo... views) {
        mViewBarTools.showInfo(views);
    }

    public void hideToolInfos() {
        mViewBarTools.hideInfo();
    }

    public ViewBarInfo getInfoBar() {
        return mViewBarTools.getInfobar();
    }

    protected final Class<? extends ViewBarTools.ToolType> getLastOpenedOrOpeningBarType() {
        return mLastOpenedOrOpeningBar;
    }

    public UIS_Editor<?, ?, ? extends ProjectDocument, ?> getEditor() {
        return mEditor;
    }

    /**
     * Waits until the layouts adapter has been created.
     */
    public AdapterLayouts getAdapterLayouts() throws InterruptedException {
        while (mAdapterLayouts == null) {
            Thread.sleep(20);
        }
        return mAdapterLayouts;
    }

    public Context getContext() {
        return mEditor.getContext();
    }


    /**
     * Predicate that holds only for plane types in both given categories. Null categories are
     * rejected at construction, and a null plane type is rejected in apply.
     */
    public static class CategoryAndCond implements Predicate<PlaneType> {
        private final PlaneCategory firstCategory;
        private final PlaneCategory secondCategory;

        public CategoryAndCond(PlaneCategory a, PlaneCategory b) {
            if (a == null) {
                throw new NullPointerException("plane category a can't be null");
            }
            if (b == null) {
                throw new NullPointerException("plane category b can't be null");
            }
            this.firstCategory = a;
            this.secondCategory = b;
        }

        @Override
        public boolean apply(PlaneType plane) {
            if (plane == null) {
                throw new NullPointerException("plane can't be null");
            }
            return plane.is(firstCategory) && plane.is(secondCategory);
        }
    }

    /**
     * Switches the layout bar between the unfiltered (-1) and the sorted by image count (-2) filter option.
     */
    static class Runnables {
        /**
         * Holds both filter-switch tasks for the layouts bar, plus a cache that limits the
         * scroll-to step.
         */
        final AbsBarController controller;
        final LayoutFilterDataProvider filterDataProvider;
        final LayoutCtl layoutCtl;
        final IBarDnD dndBar;
        final ViewBarDnD view;
        /**
         * The last group and template count that dontFilterOptions scrolled for; doFilterOptions
         * resets both, so the next sort scrolls again.
         */
        GroupId lastGroupId;
        int lastTemplateCount;
        Runnable doFilterOptions;
        Runnable dontFilterOptions;

        Runnables(AbsBarController controller, LayoutFilterDataProvider filterDataProvider, LayoutCtl layoutCtl,
                  IBarDnD dndBar, ViewBarDnD view) {
            this.controller = controller;
            this.filterDataProvider = filterDataProvider;
            this.layoutCtl = layoutCtl;
            this.dndBar = dndBar;
            this.view = view;
            lastTemplateCount = -1;
            // Applies the first filter option with count -1. Its callback clears the scroll cache,
            // and the crossed filter icon is loaded here but set on the main thread. An interrupt
            // ends the run silently.
            this.doFilterOptions = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both runnables index into the options list (0 here, 1 in
                        // dontFilterOptions), so the provider must supply at least two options.
                        List<FilterOption> options = filterDataProvider.getOptions();
                        layoutCtl.setCurrent(options.get(0), -1, (templates) -> {
                            lastGroupId = null;
                            lastTemplateCount = -1;
                        });


                        final Drawable crossedDrawable = controller.getContext().getResources().getDrawable(R.drawable.ic_action_filter_bright_crossed);
                        main.run(() -> {
                            view.showFilterButtonIfPresent();
                            ((ViewBarDnD) dndBar).setFilterButtonRes(crossedDrawable);
                        });
                    } catch (InterruptedException e) {
                    }

                }
            };

            // Applies the second option with count -2. After the templates arrive, it scrolls to
            // the first template whose image-area count equals the page's count. For example, a
            // page with 3 image areas and templates holding 1, 2, 3 and 3 scrolls to index 2. No
            // scroll happens when nothing matches.
            this.dontFilterOptions = new Runnable() {
                @Override
                public void run() {

                    try {
                        final List<FilterOption> options = filterDataProvider.getOptions();
                        layoutCtl.setCurrent(options.get(1), -2, (ctl) -> {
                            // Skips the scroll when neither the group (compared by reference) nor
                            // the template count has changed since the last scroll.
                            if (lastGroupId == controller.getPrjGrpId() && lastTemplateCount == ctl.size()) {
                                return;
                            }
                            lastGroupId = controller.getPrjGrpId();
                            lastTemplateCount = ctl.size();
                            int minCountImageAreas = Integer.MAX_VALUE;
                            for (Integer countImageArea : controller.getCountAreaImage(controller.getPrjGrpId())) {
                                minCountImageAreas = Math.min(minCountImageAreas, countImageArea);
                            }
                            int templateIdx = -1;
                            for (int i = 0; i < ctl.size(); i++) {
                                Layout layout = ctl.get(i).getLayout();
                                // Templates with no image-area list never match.
                                if ((layout.getImageAreas() != null && layout.getImageAreas().size() == minCountImageAreas)) {
                                    templateIdx = i;
                                    break;
                                }
                            }
                            if (templateIdx >= 0) {
                                {
                                    final int position = templateIdx;
                                    main.run(() -> ((ViewBarDnD) dndBar).getScrollList().scrollToItemByPosition(position, true));
                                }
                            }
                        });
                        final Drawable filterDrawable = controller.getContext().getResources().getDrawable(R.drawable.ic_action_filter_bright);
                        // When the resource forces the filter to be hidden, the button is not
                        // shown or updated.
                        if (!controller.getContext().getResources().getBoolean(R.bool.always_hide_layout_filter)) {
                            main.run(() -> {
                                view.showFilterButtonIfPresent();
                                ((ViewBarDnD) dndBar).setFilterButtonRes(filterDrawable);
                            });
                        }
                    } catch (InterruptedException e) {

                    }


                }
            };
        }
    }

    /**
     * Predicate used by the DnD wrappers to allow or refuse an import or export.
     */
    public interface CanDo {

        boolean canDo();
    }

    /**
     * onBarOpen and onBarClose fire when a slide starts, onBarOpened and onBarClosed when it ends.
     * The drag callbacks report whether the pointer was over the page area. onDropEffect fires
     * after a successful drop from the effects bar.
     */
    public interface ListenerBar {
        void onBarOpen(IBarDnD view);

        void onBarClose(IBarDnD view);

        void onBarOpened(IBarDnD view);

        void onBarClosed(IBarDnD view);

        void onDragStart(Class<? extends ViewBarTools.ToolType> barType, GroupId grpId, boolean onPhotoBook);

        void onDragEnd(Class<? extends ViewBarTools.ToolType> barType, GroupId grpId, boolean onPhotoBook);

        void onDropEffect();
    }

    /**
     * Called from a background task after a bar first finishes opening; it may run again while the
     * bar is still initializing, as described in initBar.
     */
    public interface OnInitDnDBar {
        void onInitLazy(IBarDnD dnd);
    }

    /**
     * The private constructor keeps it from being instantiated elsewhere; the Class object serves
     * as the key in mBarList and as the menu item id.
     */
    public static class TT_Draw extends ViewBarTools.ToolType {
        private TT_Draw() {
        }

        public static int getTitleResId() {
            return R.string.pb_button_paint;
        }
    }

    public static class TT_Texts extends ViewBarTools.ToolType {
        private TT_Texts() {
        }

        public static int getTitleResId() {
            return R.string.pb_button_text_boxes;
        }
    }

    public static class TT_Effects extends ViewBarTools.ToolType {
        private TT_Effects() {
        }

        public static int getTitleResId() {
            return R.string.pb_button_effects;
        }
    }

    public static class TT_Backgrounds extends ViewBarTools.ToolType {
        private TT_Backgrounds() {
        }

        public static int getTitleResId() {
            return R.string.pb_button_background;
        }
    }

    public static class TT_Layouts extends ViewBarTools.ToolType {
        private TT_Layouts() {
        }

        public static int getTitleResId() {
            return R.string.pb_button_layouts;
        }
    }

    public static class TT_FilePicker extends ViewBarTools.ToolType {
        private TT_FilePicker() {
        }

        public static int getTitleResId() {
            return R.string.fp_fotos;
        }
    }

    /**
     * Drag listener for a bar. It closes the bar temporarily while the pointer is over the page,
     * reopens it when the pointer returns over the bar area, forwards motion to the engine view,
     * and turns the engine's DnD mode on and off.
     */
    private class DnDListenerDnDBarToPhotobook extends DragSourceAdapter {
        private final ASlidable mDnDBar;
        private final Class<? extends ViewBarTools.ToolType> mBarType;
        /**
         * True while the pointer is below the bottom of the editor's loading bar, i.e. over the
         * page.
         */
        private boolean mInTarget;
        private MCSHPressed mPressedHandler;
        private Runnable mRunAfterDrop;

        public DnDListenerDnDBarToPhotobook(MCSHPressed pressedHandler, ASlidable dndBar, Class<? extends ViewBarTools.ToolType> barType, Runnable runAfterDrop) {
            mPressedHandler = pressedHandler;
            mDnDBar = dndBar;
            mBarType = barType;
            mRunAfterDrop = runAfterDrop;
        }

        @Override
        public void dragStart(DnDEvent event) {
            // mInTarget still holds its value from before this drag, false after any completed
            // drag, because it is recomputed below.
            onDragStart(mBarType, mPrjGrpId, mInTarget);
            if (mListenerBar != null) {
                mListenerBar.onDragStart(mBarType, mPrjGrpId, mInTarget);
            }

            // Offsets the DnD layer by the tool view's top, so its drawing lines up with the touch
            // coordinates used here.
            mViewDnDLayer.setOffset(0, -mViewBarTools.getTop());
            mViewDnDLayer.dragStart(event);

            AbsPrjEngineCtrl prjEngineCtrl = mEditor.getPrjEngineCtrl();
            // The engine is told which planes accept this content, from the bar type, the current
            // group and the dragged transferable.
            prjEngineCtrl.enableDnDMode(getSelectionFilter(mBarType, mEditor.getPrjEngineCtrl().getCurrentPrjGrpId(), event.getTransferable()));
            View draggableView = mPressedHandler.getPressedView();
            if (draggableView != null) {
                // The pressed item grows from zero to full size around its center over 300 ms,
                // starting after a 150 ms delay, with deceleration.
                ScaleAnimation scale = new ScaleAnimation(0f, 1f, 0f, 1f, draggableView.getWidth() / 2, draggableView.getHeight() / 2);
                scale.setDuration(300);
                scale.setInterpolator(new DecelerateInterpolator());
                scale.setStartOffset(150);
                draggableView.startAnimation(scale);
            }

            MotionEvent e = event.getMotionEvent();
            // A drag that starts already below the loading bar enters the page immediately.
            mInTarget = isOutsideDnDBar(e);
            if (mInTarget) {
                dispatchTouchEventViewPrjEngine(e);
                mViewDnDLayer.dragEnter(event);

                // Setting the flag keeps the last-opened record, and the skip in
                // mRunOnOpenLayouts, in effect while the bar is closed for the drag; visibility
                // changes are turned off during that close.
                mClosedBarTemporarily = true;
                mDnDBar.setIsChangeVisibility(false);
                mDnDBar.close();
            }
        }

        /**
         * Only y counts: with the loading bar's bottom at 400, y 401 is outside and y 400 is not.
         */
        private boolean isOutsideDnDBar(MotionEvent ev) {
            if (ev.getY() > mEditor.getBottomOfLoadingBar()) {
                return true;
            }
            return false;
        }

        private boolean isOutsideEditor(MotionEvent ev) {
            return !isOutsideDnDBar(ev);
        }

        @Override
        public void onDrag(DnDEvent dragAndDropEvent) {
            MotionEvent e = dragAndDropEvent.getMotionEvent();
            mViewDnDLayer.onDrag(dragAndDropEvent);

            // Three cases: entering the page closes the bar and starts forwarding. Returning over
            // the bar, once the bar is no longer closing, removes the mark, reopens the bar and
            // posts a rejection of the drag. Otherwise the motion is forwarded to the engine.
            if (!mInTarget) {
                mInTarget = isOutsideDnDBar(e);
                if (mInTarget) {
                    mViewDnDLayer.dragEnter(dragAndDropEvent);
                    mClosedBarTemporarily = true;
                    mDnDBar.setIsChangeVisibility(false);
                    mDnDBar.close();
                    dispatchTouchEventViewPrjEngine(e);
                }
            } else if (!mDnDBar.isClosing() && isOutsideEditor(e)) {
                mInTarget = false;
                mEditor.getPrjEngineCtrl().remMark();
                mViewDnDLayer.dragExit(dragAndDropEvent);
                mDnDBar.open();
                mDnDBar.setIsChangeVisibility(true);
                mEditor.getController().post(new Runnable() {
                    @Override
                    public void run() {
                        // The rejection is posted, so it runs after this callback has returned.
                        dragAndDropEvent.rejectDrag();
                    }
                });

            } else {
                dispatchTouchEventViewPrjEngine(e);
            }

        }

        @Override
        public void dragDropEnd(DnDEvent event) {
            // The hook and the listener see where the pointer was when the drag ended, before
            // mInTarget is reset below.
            onDragEnd(mBarType, mPrjGrpId, mInTarget);
            mClosedBarTemporarily = false;
            if (mListenerBar != null) {
                mListenerBar.onDragEnd(mBarType, mPrjGrpId, mInTarget);
            }
            MotionEvent e = event.getMotionEvent();
            mViewDnDLayer.dragDropEnd(event);
            // A closed bar is reopened after the drop, except the effects bar, which stays closed.
            if (mDnDBar.isCloseOrClosing() && mBarType != TT_Effects.class) {
                mDnDBar.open();
            }
            mDnDBar.setIsChangeVisibility(true);

            // The final event is forwarded so the engine view also receives the end of the
            // gesture, before DnD mode is turned off.
            dispatchTouchEventViewPrjEngine(e);
            mInTarget = false;
            mEditor.getPrjEngineCtrl().disableDnDMode();

            // The after-drop action runs only when the drop succeeded.
            if (mRunAfterDrop != null && event.wasDropSuccessful()) {
                mRunAfterDrop.run();
            }
        }

    }

    /**
     * Does nothing in this class; called at each drag start before the listener is notified.
     */
    protected void onDragStart(Class<? extends ViewBarTools.ToolType> barType, GroupId grpId, boolean onPhotoBook) {

    }


    /**
     * Does nothing in this class; called at each drag end before the listener is notified.
     */
    protected void onDragEnd(Class<? extends ViewBarTools.ToolType> barType, GroupId grpId, boolean onPhotoBook) {

    }
}
