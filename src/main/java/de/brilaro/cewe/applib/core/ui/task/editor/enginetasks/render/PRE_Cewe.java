/*
 * Turns the areas of a project document into render elements, caches them by area id and composes
 * them in draw order onto a canvas, with an optional artwork drawer painting background and
 * foreground around them. invalidate rebuilds that cache through a chain of background tasks: it
 * creates elements for new visible areas and reuses existing ones, then swaps in the new map and
 * order under mCacheElementsLock. Each frame, draw and assemble walk the ordered ids, queue
 * preparation, buffer rebuilds and high-resolution renders on thread pools, and return whether
 * another frame is needed. Separate paths draw fitted group previews synchronously, lift elements
 * above the artwork while they are dragged or swapped, and drive effect and border previews on
 * single elements. destroy stops the pools and destroys the cached elements.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import android.annotation.TargetApi;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.api.API;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.AbsRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.IRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ISwapElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageCache;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageCacheKVStoreAndroid;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Drawing;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Html;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Image;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_KeepOutZone;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Svg;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.ppm.PPMRDrawing;
import de.brilaro.cewe.ppm.PPMRHTML;
import de.brilaro.cewe.ppm.PPMRImage;
import de.brilaro.cewe.ppm.PPMRSVG;
import de.brilaro.cewe.ppm.WDYPPM2Render;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.MarkerHelper;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.SingleTaskExecutor;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.wdg.android.AndroidBitmap;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Err;
import std.Lang;
import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.concurrent.TransferableLock;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Besides its own state, the engine reads the view matrix, its scale mViewMatrixS, the viewport
 * size, mProject, mGraphics and the project group id; none of these are declared here, so they
 * come from AbsEngineTask. The high-resolution, buffer and effect jobs read mViewMatrixS when they
 * run, not when they are queued.
 */
public class PRE_Cewe extends AbsEngineTask implements
        IProjectRenderEngine<ICanvas, GroupId> {

    /**
     * One entry per lockPreparation call: the element whose preparation was locked and the thread
     * that locked it, so unlockPreparation releases only a lock taken by the calling thread.
     */
    static class PreparationLock {
        Thread lockingThread;
        IRenderElement renderElement;
    }

    /**
     * Notified for every group that gets invalidated, do NOT perform time consuming actions here
     */
    public interface GroupInvalidCallback {
        /**
         * @param cutId group id
         */
        void invalidateGroup(GroupId cutId);
    }

    /**
     * Draws the background before the elements and the foreground after them in draw and
     * drawGroupPreview; null skips both artwork steps.
     */
    protected IArtworkDrawer mArtworkDrawer;

    /**
     * Parent of the thread groups of the scheduleRefresh, render and renderHighRes pools.
     */
    private ThreadGroup mThreadGroup;

    protected final UIController mUIController;

    protected final ImageController mImageController;

    /**
     * Maps area id to render element. invalidate replaces the whole map at its end, so code reads
     * it under mCacheElementsLock and copies it or looks up single entries instead of holding on
     * to the map.
     */
    protected HashMap<String, IRenderElement> mCacheElements;

    /**
     * Draw order of area ids, walked by assemble. An id can be listed without an element, for
     * example when its creation failed during invalidate, and assemble skips such ids.
     */
    private List<String> mCacheElementsOrdered = new ArrayList<String>();
    /**
     * Order saved by a simple swap in setSwapSameGroup; clearSwap puts it back and sets this to
     * null.
     */
    private List<String> mCacheElementsOrderedBackup = null;

    /**
     * Parsed HTML documents shared by all RE_Html elements; cleared at the end of each
     * invalidation.
     */
    private final HashMap<String, Document> mCacheHTML;

    private final AreaHelper mAreaHelper;

    /**
     * Hint text for empty text areas, read from resources and passed to each new RE_Html.
     */
    private String mEmptyStringText;

    /**
     * Hint for empty signature areas; setEmptyStringSignature changes it only for RE_Html elements
     * created afterwards, because the string is handed over at construction.
     */
    private String mEmptyStringSignature;

    private IPaint mPaintAssemble;

    /**
     * Scratch matrix and rect reused by every draw call, for the inverse project rotation and the
     * visible rectangle.
     */
    private IMatrix mTmpMatrix;

    private RectF mTmpRectF = new RectF();

    /**
     * Bitmap handed to each new RE_Image as its default placeholder.
     */
    private IBitmap mPlaceholderImageDefault;

    private AbsProjectEngineController.ListenerOnRender mListenerOnRender;

    /**
     * Set after each invalidation. While it is set and a render listener exists, assemble reports
     * progress and clears it in the first frame where no element counts as not ready.
     */
    private boolean mNotifyRendering;

    private IProjectRenderEngine.ListenerOnInvalidated mListenerOnInvalidated;

    /**
     * Both caches use the same store name. createRenderElement hands them to new elements only
     * when pUseCache is true; otherwise elements get null caches.
     */
    private final ImageCache mRenderBufferCache;

    private final ImageCache mPrepareCache;

    /**
     * Single-task executor for effect preview updates, wrapped by
     * MoreExecutors.listeningDecorator.
     */
    private ExecutorService mThreadPoolUpdateEffectPreview;

    /**
     * When false, draw itself renders the above-artwork elements after the foreground; when true,
     * the owner draws them with drawAboveArtwork in a separate pass.
     */
    private boolean mRenderAboveArtworkInExtraPass = false;

    /**
     * Id of the selected area; assemble renders it, and drawings led by it, with
     * mSelectedAreaRenderMode instead of RENDER_CLIPPED.
     */
    private String mSelectedArea;

    private IRenderElement.RenderMode mSelectedAreaRenderMode = IRenderElement.RenderMode.RENDER_CLIPPED;

    /**
     * Passed to each RE_Html at creation, so a change affects only elements created later.
     */
    private boolean mFixedMaxResText = true;

    private ExecutorService mThreadPoolRenderAndPrepare;

    /**
     * When true, elements stay in mRenderAboveArtwork after their render reports no redraw; when
     * false, renderAboveArtwork removes them.
     */
    protected boolean mAccumulateRenderAboveArtwork = false;

    /**
     * One-shot flags read during the next invalidation and set back to false when it ends; create
     * animations start enabled so the first build animates.
     */
    private boolean mEnableDestroyAnim;

    private boolean mEnableCreateAnim = true;

    /**
     * When true, elements of groups that are not being invalidated are kept, and assemble skips
     * those whose area belongs to a group other than the current project group.
     */
    protected boolean mMultiGroup = false;

    /**
     * Latest refresh job per element id, put here by scheduleRefresh. assemble removes and runs it
     * when it gets the element's preparation lock, and invalidate drops it when the element is
     * destroyed.
     */
    private final ConcurrentNavigableMap<String, Runnable> mRefreshList = new ConcurrentSkipListMap<>();

    /**
     * Elements which are currently drawn above the artwork
     */
    private final List<IRenderElement> mRenderAboveArtwork = new ArrayList<>();

    /**
     * A collection of areas (List of ids) that should be drawn ontop of all other areas
     */
    private Collection<String> mElementsToDrawOnTop = null;

    /**
     * A collection of areas (List of ids) that will be rendered in high resolution
     */
    private Collection<String> mElementsToDrawInHighRes = null;

    /**
     * Prepare-cache flag passed to prepare jobs queued by assemble. disablePrepareCacheInNextDraw
     * clears it, and assemble sets it again after a frame whose element renders asked for no
     * redraw.
     */
    private boolean mUsePrepareCache = true;

    /**
     * While true, queued high-resolution jobs wait in 100 ms steps before rendering.
     */
    private volatile boolean mDelayHighRes = false;

    /**
     * Ids with a high-resolution job queued or running; a second request for the same id is
     * dropped until that job ends.
     */
    private final Set<String> mHighResQueue = new TreeSet<>();

    /**
     * PreparationLock entries, newest last, guarded by the list's own monitor.
     */
    public final ArrayList<PreparationLock> mPrepLockedElements = new ArrayList<>();

    /**
     * Monitor for reading and replacing mCacheElements and mCacheElementsOrdered.
     */
    protected final Object mCacheElementsLock = new Object();

    /**
     * Count of active low-resolution delays; prepare jobs wait on this object's monitor until the
     * count is zero again.
     */
    private AtomicInteger mDelayLowRes = new AtomicInteger();

    /**
     * Area by id for the areas taken into the current model, rebuilt by each invalidation. Drawing
     * uses it to look up an element's group and marker flags. Guarded by its own monitor.
     */
    private Map<String, Area> mAreaCache = new TreeMap<>();

    private boolean mEmptyPlaceholdersEnabled = true;

    private boolean mEmptyBordersEnabled = true;

    /**
     * Pool behind mInvalidateExec, which runs the per-area create and reuse jobs of an
     * invalidation.
     */
    private ExecutorService mInvalidatePool;
    /**
     * Pool for the conversion jobs started by scheduleRefresh.
     */
    private ExecutorService mThreadPoolScheduleRefresh;
    private Executor mInvalidateExec;
    /**
     * Non-null while an invalidation is pending or running. Together with mInvalidateForceAgain
     * and mInvalidateGroupIds it is guarded by mInvalidateTaskLock, so requests that arrive in the
     * meantime are merged into one follow-up run.
     */
    Task mInvalidateTask = null;
    Object mInvalidateTaskLock = new Object();
    boolean mInvalidateForceAgain = false;
    Set<GroupId> mInvalidateGroupIds = new TreeSet<>();
    /**
     * Taken with tryLock by the invalidation task; a run that fails to get it returns without
     * rebuilding.
     */
    private FlatLock mInvalidateLock;
    /**
     * When true, invalidate calls without force are ignored.
     */
    private boolean mIgnoreInvalidates = false;
    /**
     * Single-thread pool, so high-resolution renders run one at a time.
     */
    private ExecutorService mThreadPoolRenderHighRes;
    /**
     * Visibility applied to RE_KeepOutZone elements by assemble when not in multi-group mode.
     */
    private boolean mShowKeepOutZones;
    /**
     * Image element currently showing an effect preview, or null; methods read it into a local
     * before use.
     */
    private RE_Image mEffectPreviewRE;
    /**
     * Horizontal offset of the fitted content from the last drawGroupPreview call.
     */
    private float mPreviewLeftMargin;
    /**
     * When true, elements that are still loading do not force assemble to ask for another frame.
     */
    private boolean mIgnoreLoadingElements = false;
    /**
     * Notified from the rebuild task for each group being invalidated.
     */
    GroupInvalidCallback mGroupInvalidCallback;
    private final Object mMiscListLock = new Object();
    /**
     * Ids that draw skips. As with the other id collections here, the caller's collection is
     * stored, not copied.
     */
    private Collection<String> mElementsToLeaveOut = null;
    private ImagePreviews mImagePreviews;

    /**
     * Kept so destroy can unregister it.
     */
    private final ISourceManager.OnLoginStatusChangedListener mLoginStatusChangedLister;

    public void setEmptyStringSignature(String emptyStringSignature) {
        mEmptyStringSignature = emptyStringSignature;
    }

    /**
     * Pushes the new orientation into every cached element; elements created later get it in
     * createRenderElement.
     */
    @Override
    protected void onProjectOrientationChanged(UtilWDYPPM.Orientation orientation) {
        super.onProjectOrientationChanged(orientation);

        synchronized (mCacheElementsLock) {
            for (Map.Entry<String, IRenderElement> e : mCacheElements.entrySet()) {
                e.getValue().setProjectOrientation(orientation);
            }
        }
    }

    /**
     * Queues one high-resolution render of the element on the single renderHighRes thread. Returns
     * null without queuing when the pool is gone after destroy or when a job for the same id is
     * already queued. A failed render marks the area with a cache-only issue instead of an error,
     * so the low-resolution content stays in use. A successful one clears an exception that was
     * stored before the job started.
     */
    private Future<Void> renderElementInHighRes(final IRenderElement pIRenderElement) {
        if (mThreadPoolRenderHighRes == null) {
            return null;
        }

        synchronized (mHighResQueue) {
            if (!mHighResQueue.add(pIRenderElement.getId())) {
                return null;
            }
        }

        return mThreadPoolRenderHighRes.submit(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                try {
                    // Checks for destruction before each wait, so a destroyed element leaves the
                    // delay loop within about 100 ms.
                    do {
                        if (pIRenderElement.isDestroyingOrDestroyed()) {
                            return null;
                        }

                        if (mDelayHighRes) {
                            Thread.sleep(100);
                        }

                    } while (mDelayHighRes);

                    String id = pIRenderElement.getId();

                    // The element may have been dropped by an invalidation after the job was
                    // queued; only its id is checked against the current map.
                    synchronized (mCacheElementsLock) {
                        if (!mCacheElements.containsKey(id)) {
                            return null;
                        }
                    }

                    try {
                        // The stored exception is cleared only if it is still the same object
                        // after rendering, so an exception recorded by another job in the meantime
                        // is kept.
                        Throwable oldThrowable = getData().getException(id);
                        pIRenderElement.renderHighRes(mViewMatrixS);
                        if (oldThrowable != null) {
                            if (oldThrowable == getData().getException(id)) {
                                mAreaHelper.clearAllIssueFlags(getData().getArea(id));
                                getData().removeException(id);
                            }
                        }
                    } catch (Throwable e) {
                        // Interrupts, for example from shutdownNow in destroy, and failures of
                        // empty elements do not mark the area.
                        if (!pIRenderElement.isEmpty() && !traceContainsInterrupt(e)) {
                            setIssue(pIRenderElement, e);
                            Log.e(getClass(), e);
                        }
                    }
                } finally {
                    // Removing the id in finally lets a later frame queue the element again, also
                    // after a failure.
                    synchronized (mHighResQueue) {
                        mHighResQueue.remove(pIRenderElement.getId());
                    }
                }
                // Listeners hear of every job that got past the early returns, whether its render
                // succeeded or not.
                if (mListenerOnInvalidated != null) {
                    mListenerOnInvalidated.onInvalidated();
                }
                onPreparedElement(pIRenderElement);
                return null;
            }
        });
    }

    /**
     * Hook called after each high-resolution or prepare job that reached its work step; does
     * nothing here.
     */
    protected void onPreparedElement(IRenderElement pIRenderElement) {

    }

    /**
     * True when Lang.matchTrace matches an InterruptedException, InterruptedIOException or
     * InterruptedRuntimeException for the throwable; the unmatched case yields false. Used to keep
     * interrupts out of error marking and logging.
     */
    private boolean traceContainsInterrupt(Throwable e) {
        return Lang.matchTrace(e,
                Lang.unmatched(o -> false),
                Lang.is(InterruptedException.class, t -> true),
                Lang.is(InterruptedIOException.class, t -> true),
                Lang.is(InterruptedRuntimeException.class, t -> true));


    }

    /**
     * Queues a rebuild of the element's buffer at the scale that is current when the job runs.
     * Returns null when the render pool is gone. The pool is read into a local once, so it cannot
     * turn null between the check and the submit. A failure marks the area as missing its
     * resource.
     */
    private Future<Void> invalidateRenderElement(final IRenderElement pIRenderElement) {
        ExecutorService threadPoolRenderAndPrepare = mThreadPoolRenderAndPrepare;
        if (threadPoolRenderAndPrepare == null) {
            return null;
        }

        return threadPoolRenderAndPrepare
                .submit(new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        if (pIRenderElement.isDestroyingOrDestroyed()) {
                            return null;
                        }

                        String id = pIRenderElement.getId();

                        synchronized (mCacheElementsLock) {
                            if (!mCacheElements.containsKey(id)) {
                                return null;
                            }
                        }

                        try {
                            pIRenderElement.invalidateBuffer(mViewMatrixS);
                        } catch (Throwable e) {
                            Log.e(getClass(), e);
                            setError(pIRenderElement, e);
                        }

                        if (mListenerOnInvalidated != null) {
                            mListenerOnInvalidated.onInvalidated();
                        }

                        return null;
                    }
                });
    }

    /**
     * Queues a low-resolution prepare at the given scale; a scale of zero or a missing pool
     * returns null. The job waits while an invalidation delays low-resolution work, then prepares.
     * Like the high-resolution job, it then clears a stale stored exception, and real failures go
     * through setError.
     */
    private Future<Void> prepareRenderElement(final IRenderElement pIRenderElement, final boolean pUsePrepareCache, final float pViewMatrixS) {
        ExecutorService threadPoolRenderAndPrepare = mThreadPoolRenderAndPrepare;
        if (threadPoolRenderAndPrepare == null || pViewMatrixS == 0) {
            return null;
        }

        return threadPoolRenderAndPrepare.submit(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                if (pIRenderElement.isDestroyingOrDestroyed()) {
                    return null;
                }

                String id = pIRenderElement.getId();

                synchronized (mCacheElementsLock) {
                    if (!mCacheElements.containsKey(id)) {
                        return null;
                    }
                }

                // wait releases the monitor; setDelayLowRes notifies it when the count drops to
                // zero, and the loop checks the count again after each wake-up.
                synchronized (mDelayLowRes) {
                    while (mDelayLowRes.get() != 0) {
                        mDelayLowRes.wait();
                    }
                }

                try {
                    Throwable oldThrowable = getData().getException(id);
                    pIRenderElement.prepare(pViewMatrixS, pUsePrepareCache);
                    if (oldThrowable != null) {
                        if (oldThrowable == getData().getException(id)) {
                            mAreaHelper.clearAllIssueFlags(getData().getArea(id));
                            getData().removeException(id);
                        }
                    }
                } catch (Throwable e) {
                    if (!pIRenderElement.isEmpty() && !traceContainsInterrupt(e)) {
                        setError(pIRenderElement, e);
                    }
                }

                if (mListenerOnInvalidated != null) {
                    mListenerOnInvalidated.onInvalidated();
                }

                onPreparedElement(pIRenderElement);

                return null;
            }
        });
    }

    /**
     * Queues an effect preview update on the single-task executor. If the element is RENDER_READY
     * the filter settings are applied; in any other state it is prepared with the cache at the
     * current scale, and pFilterSettings is not passed on.
     */
    private Future<Void> updateEffectPreview(final RE_Image pIRenderElement, final List<FilterSettings> pFilterSettings) {
        ExecutorService threadPoolUpdateEffectPreview = mThreadPoolUpdateEffectPreview;
        if (threadPoolUpdateEffectPreview == null) {
            return null;
        }

        return threadPoolUpdateEffectPreview
                .submit(new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        if (pIRenderElement.isDestroyingOrDestroyed()) {
                            return null;
                        }

                        String id = pIRenderElement.getId();

                        synchronized (mCacheElementsLock) {
                            if (!mCacheElements.containsKey(id)) {
                                return null;
                            }
                        }

                        try {

                            if (pIRenderElement.getState() == AbsRenderElement.State.RENDER_READY) {
                                pIRenderElement.updateEffectPreview(pFilterSettings);
                            } else {
                                pIRenderElement.prepare(mViewMatrixS, true);
                            }
                        } catch (Throwable e) {
                            Log.e(getClass(), e);
                            // Unlike the other jobs, this one checks only whether the throwable
                            // itself is an InterruptedException or InterruptedIOException before
                            // marking.
                            if (!(e instanceof InterruptedException) && !(e instanceof InterruptedIOException)) {
                                setError(pIRenderElement, e);
                            }
                        }

                        if (mListenerOnInvalidated != null) {
                            mListenerOnInvalidated.onInvalidated();
                        }

                        return null;
                    }
                });
    }

    /**
     * Creates the worker pools. The invalidate, scheduleRefresh and render pools each get one
     * thread per available processor, and the high-resolution pool gets one thread. The invalidate
     * pool's thread group sits directly under the uppermost thread group, while the other pools
     * sit under mThreadGroup. The constructor then reads the hint texts and placeholder image from
     * resources, creates the two image caches and registers two source manager listeners.
     */
    public PRE_Cewe(UIController pUIController, ImageController imageController, AreaHelper pAreaHelper, @Nullable ImagePreviews imagePreviews) {
        super(pUIController.getGraphicsForEngines());
        mThreadGroup = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), getClass().getName());
        mInvalidatePool = new ForkedExecutorService(Runtime.getRuntime().availableProcessors(), new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "invalidate"));
        mInvalidateExec = Exec.from(mInvalidatePool);
        mInvalidateLock = new FlatLock();
        mThreadPoolScheduleRefresh = new ForkedExecutorService(Runtime.getRuntime().availableProcessors(), new ThreadGroup(mThreadGroup, "scheduleRefresh"));
        mThreadPoolRenderAndPrepare = new ForkedExecutorService(Runtime.getRuntime().availableProcessors(), new ThreadGroup(mThreadGroup, "render"));
        mThreadPoolRenderHighRes = new ForkedExecutorService(1, new ThreadGroup(mThreadGroup, "renderHighRes"));

        mThreadPoolUpdateEffectPreview = MoreExecutors.listeningDecorator(new SingleTaskExecutor(new NamedThreadFactory("update effect previews", Thread.NORM_PRIORITY)));

        mUIController = pUIController;
        mImageController = imageController;
        mCacheElements = new HashMap<String, IRenderElement>();
        mCacheHTML = new HashMap<String, Document>();

        mAreaHelper = pAreaHelper;
        mEmptyStringText = pUIController.getContext().getString(R.string.pb_hint_emptytext);
        mEmptyStringSignature = pUIController.getContext().getString(R.string.pb_hint_emptytext_signature_2);
        // White, filtered and anti-aliased, the same settings createPaintAssemble gives each
        // per-canvas paint.
        mPaintAssemble = mGraphics.createPaint();
        mPaintAssemble.setFilterBitmap(true);
        mPaintAssemble.setAntiAlias(true);
        mPaintAssemble.setColor(0xffffffff);

        mTmpMatrix = mGraphics.createMatrix();

        mPlaceholderImageDefault = AndroidBitmap.wrap(BitmapFactory.decodeResource(pUIController.getContext()
                .getResources(), R.drawable.placedholder_image));

        mRenderBufferCache = new ImageCacheKVStoreAndroid("renderengine");
        mPrepareCache = new ImageCacheKVStoreAndroid("renderengine");

        mImagePreviews = imagePreviews;

        // When the source manager reports an error as fixed for an object, DSStateChecker's error
        // for its DTId is set to null.
        SM.get().registerOnDSErrFixed(new ISourceManager.OnErrFixedListener() {
            @Override
            public void onErrFixed(Id id, DTO updated, Err err) {
                DSStateChecker.get().setError(updated.get(DTId.class).get(), null);

            }
        });

        mLoginStatusChangedLister = SM.get().registerOnLoginStatusChangedListener((source, loggedIn) -> {
            if (!loggedIn) {
                source.getDataSource().getId();
            }
        });
    }

    /**
     * Runs destroy when the engine is collected. destroy nulls four of the pool fields, so a
     * second call skips those pools.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    /**
     * Stops all pools with shutdownNow, which interrupts running jobs; the job bodies treat such
     * interrupts quietly. The four pool fields nulled here make the submit helpers return null and
     * scheduleRefresh return without work afterwards. Cached elements are destroyed but stay in
     * the map.
     */
    @Override
    public synchronized void destroy() {
        super.destroy();

        if (mThreadPoolScheduleRefresh != null) {
            mThreadPoolScheduleRefresh.shutdownNow();
        }

        if (mThreadPoolRenderAndPrepare != null) {
            mThreadPoolRenderAndPrepare.shutdownNow();
        }

        if (mThreadPoolRenderHighRes != null) {
            mThreadPoolRenderHighRes.shutdownNow();
        }

        if (mThreadPoolUpdateEffectPreview != null) {
            mThreadPoolUpdateEffectPreview.shutdownNow();
        }

        if (mInvalidatePool != null) {
            mInvalidatePool.shutdownNow();
        }

        mThreadPoolScheduleRefresh = null;
        mThreadPoolRenderAndPrepare = null;
        mThreadPoolRenderHighRes = null;
        mThreadPoolUpdateEffectPreview = null;

        // shutdownDrawExecutor is a static call on AbsRenderElement, not tied to this instance.
        AbsRenderElement.shutdownDrawExecutor();

        synchronized (mCacheElementsLock) {
            for (IRenderElement pIRenderElement : mCacheElements.values()) {
                pIRenderElement.destroy();
            }
        }

        SM.get().unregisterListener(mLoginStatusChangedLister);
    }

    public void setFixedMaxResText(boolean pFixedMaxResText) {
        this.mFixedMaxResText = pFixedMaxResText;
    }

    /**
     * Turns animations back on for the selected element and for the elements of all areas
     * entangled with it. The entangled part is skipped when the area is no longer in the document.
     * The selection is cleared in every case.
     */
    @Override
    public synchronized void clearSelection() {
        if (mSelectedArea != null) {
            IRenderElement pS;
            synchronized (mCacheElementsLock) {
                pS = mCacheElements.get(mSelectedArea);
            }
            if (pS != null) {
                pS.setAnimationsEnabled(true);
                if (getData().hasArea(mSelectedArea)) {

                    Area area = getData().getArea(mSelectedArea);

                    List<Area> allAreasEntangled = mAreaHelper.getAllEntangledAreas(area);
                    for (Area pAreaIt : allAreasEntangled) {
                        IRenderElement pSI;
                        synchronized (mCacheElementsLock) {
                            pSI = mCacheElements.get(pAreaIt.getId());
                        }
                        if (pSI != null) {
                            pSI.setAnimationsEnabled(true);
                        }
                    }
                }
            }
        }
        mSelectedArea = null;
    }

    /**
     * Clears the old selection first so its animations come back, then stops animations on the new
     * selection and its entangled elements. If the element is still preparing, its area gets the
     * LOADING flag, which assemble removes once preparation ends. When an element is cached for
     * the id, the area is expected to exist in the data.
     */
    @Override
    public void select(String pAreaId) {
        clearSelection();
        mSelectedArea = pAreaId;
        IRenderElement pS;
        synchronized (mCacheElementsLock) {
            pS = mCacheElements.get(pAreaId);
        }
        if (pS != null) {
            pS.setAnimationsEnabled(false);
            if (pS.isPreparing()) {
                getData().getArea(pAreaId).getMarkerHelper()
                        .putAreaFlag(Markers.AreaFlag.LOADING);
            }

            Area area = getData().getArea(pAreaId);

            List<Area> allAreasEntangled = mAreaHelper.getAllEntangledAreas(area);
            for (Area pAreaIt : allAreasEntangled) {
                IRenderElement pSI;
                synchronized (mCacheElementsLock) {
                    pSI = mCacheElements.get(pAreaIt.getId());
                }
                if (pSI != null) {
                    pSI.setAnimationsEnabled(false);
                }
            }
        }
    }

    /**
     * Stops animations on every cached element; enableAnimations restarts them on all but the
     * selected one.
     */
    public void disableAnimations() {
        synchronized (mCacheElementsLock) {
            for (IRenderElement pS : mCacheElements.values()) {
                pS.setAnimationsEnabled(false);
            }
        }
    }

    public void enableAnimations() {
        synchronized (mCacheElementsLock) {
            for (IRenderElement pS : mCacheElements.values()) {
                if (mSelectedArea != null && mSelectedArea.equals(pS.getId())) {
                    continue;
                }
                pS.setAnimationsEnabled(true);
            }
        }
    }

    /**
     * Draws a preview of the given group, fitted into the given size.
     *
     * @param callback may be null
     * @return false if the draw call was aborted (or errors present), true if everything went perfect
     */
    public boolean drawGroupPreview(ICanvas pCanvas,
                                    GroupId pGroup, int pMaxWidth, int pMaxHeight,
                                    @Nullable ProgressCallback<Float> callback) {

        // Delegates with no artwork drawer.
        return drawGroupPreview(pCanvas, pGroup, pMaxWidth, pMaxHeight, null, callback);
    }

    public boolean drawGroupPreview(ICanvas pCanvas,
                                    GroupId pGroup, int pMaxWidth, int pMaxHeight,
                                    IArtworkDrawer artworkDrawer,
                                    @Nullable ProgressCallback<Float> callback) {
        // Uses the CUT plane category.
        return drawGroupPreview(pCanvas, pMaxWidth, pMaxHeight, pGroup, PlaneCategory.CUT, artworkDrawer, callback);
    }

    /**
     * Draws a preview of the given group, fitted into the given size.
     *
     * @param callback may be null
     * @return false if the draw call was aborted (or errors present), true if everything went perfect
     */
    public boolean drawGroupPreview(ICanvas pCanvas,
                                    int pMaxWidth, int pMaxHeight, GroupId pGroup,
                                    PlaneCategory pCategory,
                                    IArtworkDrawer pArtworkDrawer,
                                    @Nullable ProgressCallback<Float> callback) {
        // Uses FULL as the plane condition.
        return drawGroupPreview(pCanvas, pMaxWidth, pMaxHeight, pGroup, pCategory, PlaneCategory.FULL, pArtworkDrawer, callback);
    }

    public boolean drawGroupPreview(ICanvas pCanvas,
                                    int pMaxWidth, int pMaxHeight, GroupId pGroup,
                                    PlaneCategory pCategory, PlaneCategory pCategoryCond,
                                    IArtworkDrawer pArtworkDrawer,
                                    @Nullable ProgressCallback<Float> callback) {
        // Includes the left artwork padding in the clip.
        return drawGroupPreview(pCanvas, pMaxWidth, pMaxHeight, pGroup, pCategory, pCategoryCond, pArtworkDrawer, callback, true);
    }

    /**
     * Draws a preview of the given group, fitted into the given size.
     *
     * @param callback         may be null
     * @param considerPaddings whether the left padding of the artwork drawer is included in the clip
     * @return false if the draw call was aborted (or errors present), true if everything went perfect
     */
    public boolean drawGroupPreview(ICanvas pCanvas,
                                    int pMaxWidth, int pMaxHeight, GroupId pGroup,
                                    PlaneCategory pCategory, PlaneCategory pCategoryCond,
                                    IArtworkDrawer pArtworkDrawer,
                                    @Nullable ProgressCallback<Float> callback, boolean considerPaddings) {

        // Fits the inset of the group's first matching plane into the target size and centres it.
        // It then draws the artwork background, a white inset rectangle, every element through
        // assembleForPreview and the artwork foreground. With ratio r, centerX is maxWidth/2 -
        // width*r/2 - left*r. For maxWidth 400, inset left 10, width 200 and r 2 this gives 200 -
        // 200 - 20 = -20, so the inset runs from -20 + 10*2 = 0 to -20 + 210*2 = 400. The filtered
        // plane list must not be empty.
        final Group pGroup1;
        final RectF pInset;
        final RectF pBleedRect;
        final RectF pCutRect;
        try {
            pGroup1 = getData().getGroup(pGroup);

            List<Plane> fullList = getData().getGroup(pGroup)
                    .filterPlanes(new AbsBarController.CategoryAndCond(pCategory, pCategoryCond));
            pInset = fullList.get(0).getInset().asRectF();

            pCutRect = getFullRectCut(pGroup);
            pBleedRect = getFullRectBleed(pGroup);

            float padding = 0;
            if (pArtworkDrawer != null) {

                try {
                    pArtworkDrawer.setProjectGroup(pGroup, getProjectRotation());
                    // The larger of the horizontal and vertical paddings, each doubled, is added
                    // to both dimensions: left 5, right 8, top 3 and bottom 2 give max(16, 6) =
                    // 16.
                    padding = Math.max(Math.max(pArtworkDrawer.getPaddingLeft(), pArtworkDrawer.getPaddingRight()) * 2, Math.max(pArtworkDrawer.getPaddingTop(), pArtworkDrawer.getPaddingBottom()) * 2);
                } catch (NotYetImplementedException e) {
                    LoggerFactory.getLogger(PRE_Cewe.class)
                            .warn("padding not implemented");
                }
            }
            float maxRatio = UtilMath.fitInside(pInset.width() + padding, pInset.height() + padding, pMaxWidth, pMaxHeight);

            final float centerX = pMaxWidth / 2 - pInset.width() * maxRatio / 2 - pInset.left * maxRatio;
            final float centerY = pMaxHeight / 2 - pInset.height() * maxRatio / 2 - pInset.top * maxRatio;

            pCanvas.translate(centerX, centerY);
            pCanvas.scale(maxRatio, maxRatio);

            mPreviewLeftMargin = centerX;

            // The window corners mapped back through the translate and scale. The third and fourth
            // values are right and bottom edges, not sizes: with centerX -20 and r 2, (400 + 20) /
            // 2 = 210, which matches the inset's right edge in the example above. draw passes its
            // visible rect in the same form.
            final float pViewMatrixXW = (0 - centerX) / maxRatio;
            final float pViewMatrixYW = (0 - centerY) / maxRatio;
            final float pViewPortWidth = (pMaxWidth - centerX) / maxRatio;
            final float pViewPortHeight = (pMaxHeight - centerY) / maxRatio;

            if (pArtworkDrawer != null) {
                // The clip grows by the artwork paddings; with considerPaddings false, the left
                // edge stays at the inset.
                pCanvas.clipRect(pInset.left - (considerPaddings ? pArtworkDrawer.getPaddingLeft() : 0), pInset.top - pArtworkDrawer.getPaddingTop(), pInset.right + pArtworkDrawer.getPaddingRight(), pInset.bottom + pArtworkDrawer.getPaddingBottom());
                pArtworkDrawer.drawBackground(pCanvas,
                        pBleedRect, pCutRect,
                        pViewMatrixXW, pViewMatrixYW,
                        pViewPortWidth, pViewPortHeight);

            }
            // White backing under the inset, drawn with a paint from the canvas' own graphics.
            pCanvas.drawRect(pInset, createPaintAssemble(pCanvas.getGraphics()));

            // useCache false gives the preview elements null caches and prepares them without the
            // prepare cache.
            final boolean assemble = assembleForPreview(pCanvas, pGroup1, maxRatio, false, callback);

            pCanvas.drawColor(0);

            if (pArtworkDrawer != null) {
                pArtworkDrawer.drawForeground(pCanvas,
                        pBleedRect, pCutRect,
                        pViewMatrixXW, pViewMatrixYW,
                        pViewPortWidth, pViewPortHeight);

            }

            return assemble;
        } catch (ProjectDocument.ValidationException e) {
            return false;
        }
    }

    public ImageController getImageController() {
        return mImageController;
    }

    public float getPreviewLeftMargin() {
        return mPreviewLeftMargin;
    }

    /**
     * Creates a fresh paint from the given graphics, because the target canvas may belong to an
     * IGraphics other than mGraphics. The paint is white, filtered and anti-aliased.
     */
    protected IPaint createPaintAssemble(IGraphics pGraphics) {
        IPaint paintAssemble;
        paintAssemble = pGraphics.createPaint();
        paintAssemble.setFilterBitmap(true);
        paintAssemble.setAntiAlias(true);
        paintAssemble.setColor(0xffffffff);
        return paintAssemble;
    }

    /**
     * Sizes the bitmap to the fitted inset, truncated to whole pixels: an inset of 301 by 201 with
     * ratio 0.5 gives 150 by 100. The preview is drawn into exactly that size. Its boolean result
     * is not returned, so callers get the bitmap even when drawing was incomplete.
     */
    public IBitmap drawGroupPreviewIntoBmp(int pMaxWidth, int pMaxHeight, GroupId pGroup, PlaneCategory pCondition, IArtworkDrawer pArtworkDrawer, ProgressCallback<Float> pProgressCallback) {
        List<Plane> fullList = getData().getGroup(pGroup)
                .filterPlanes(new AbsBarController.CategoryAndCond(pCondition, PlaneCategory.FULL));
        RectF pInset = fullList.get(0).getInset().asRectF();

        float maxRatio = UtilMath.fitInside(pInset.width(), pInset.height(), pMaxWidth, pMaxHeight);

        int width = (int) (pInset.width() * maxRatio);
        int height = (int) (pInset.height() * maxRatio);
        IBitmap bmp = mGraphics.createBitmap(width, height);
        drawGroupPreview(mGraphics.createCanvas(bmp), width, height, pGroup, pCondition, pArtworkDrawer, pProgressCallback);
        return bmp;
    }

    /**
     * The caller's collection is stored as is, so later changes to it are seen by the next draw;
     * guarded by mMiscListLock like the other id collections.
     */
    public void setElementsToLeaveOut(Collection<String> pElementsToLeaveOut) {
        synchronized (mMiscListLock) {
            mElementsToLeaveOut = pElementsToLeaveOut;
        }
    }

    /**
     * False when no collection is set.
     */
    protected boolean shouldBeLeftOut(String pElementId) {
        synchronized (mMiscListLock) {
            return mElementsToLeaveOut != null && mElementsToLeaveOut.contains(pElementId);
        }
    }

    /**
     * These ids are appended after the normal order in the main assemble pass, so they are drawn
     * again over the other elements. The extra pass in draw leaves their outlines open in the
     * checkerboard.
     */
    public void setElementsToDrawOnTop(Collection<String> pElementsToDrawOnTop) {
        synchronized (mMiscListLock) {
            mElementsToDrawOnTop = pElementsToDrawOnTop;
        }
    }

    /**
     * Ids rendered with forced high resolution in assemble and assembleForPreview.
     */
    public void setElementsToDrawInHighRes(Collection<String> pElementsToDrawInHighRes) {
        synchronized (mMiscListLock) {
            mElementsToDrawInHighRes = pElementsToDrawInHighRes;
        }
    }

    /**
     * False when no collection is set.
     */
    protected boolean shouldBeHighRes(String pElementId) {
        synchronized (mMiscListLock) {
            return mElementsToDrawInHighRes != null && mElementsToDrawInHighRes.contains(pElementId);
        }
    }

    /**
     * Draws the artwork with the configured elements to leave out and to draw on top.<br>
     * Returns true if another draw is needed, for example while elements are still loading.<br>
     * The view matrix is applied to the given canvas while drawing.
     */
    @Override
    public boolean draw(ICanvas pCanvas) {
        // Uses the stored leave-out and on-top collections.
        return draw(pCanvas, mElementsToLeaveOut, mElementsToDrawOnTop);
    }

    /**
     * A document that fails validation gives null, which the draw paths treat as nothing to draw.
     */
    @Override
    @javax.annotation.Nullable
    protected Group getGroup() {
        try {
            return super.getGroup();
        } catch (ProjectDocument.ValidationException e) {
            return null;
        }
    }

    /**
     * Returns true when another frame is needed; a missing group returns true, an uninitialized
     * engine false. It applies the view matrix, computes the visible rect in view coordinates and
     * rotates for the project rotation. It then draws the artwork background, all elements and the
     * foreground, the above-artwork elements unless they have their own pass, and finally the
     * on-top pass. The canvas state saved at the start is restored in finally, also on early
     * return.
     */
    public boolean draw(ICanvas canvas, Collection<String> pLeftout, Collection<String> pOnTop) {

        final Group pGroup = getGroup();

        if (pGroup == null) {
            return true;
        }

        long drawStart = PerfCtr.startMeasure();

        canvas.save();

        try {
            long start = PerfCtr.startMeasure();

            if (!isInitialized()) {
                /**
                 * Not yet ready to paint anything at all. Return false to
                 * avoid a redraw.
                 */
                return false;
            }

            // The view matrix values are copied into a matrix of the canvas' graphics, which may
            // differ from the graphics that created mViewMatrix.
            float[] mat = new float[9];
            mViewMatrix.getValues(mat);
            IMatrix mMatrixDraw = canvas.getGraphics()
                    .createMatrix();
            mMatrixDraw.setValues(mat);
            canvas.concat(mMatrixDraw);

            RectF fullRectBleed = getFullRectBleed();
            RectF fullRectCut = getFullRectCut();

            // The window corners are mapped into view coordinates. With a project rotation, the
            // canvas turns around the cut centre and the rect is mapped through the inverse
            // rotation, so the artwork drawer gets the bounds of the visible area in unrotated
            // document coordinates.
            mTmpRectF.set(convertWindowXToViewX(0), convertWindowYToViewY(0),
                    convertWindowXToViewX(mViewPortWidth), convertWindowYToViewY(mViewPortHeight));
            if (hasProjectRotation()) {
                canvas.rotate(getProjectRotation(), getFullRectCut()
                        .centerX(), getFullRectCut()
                        .centerY());
                mTmpMatrix.setRotate(-getProjectRotation(), getFullRectCut()
                        .centerX(), getFullRectCut()
                        .centerY());
                mTmpMatrix.mapRect(mTmpRectF);
            }

            if (mArtworkDrawer != null) {

                mArtworkDrawer.setProjectGroup(getProjectGroupId(), getProjectRotation());

                mArtworkDrawer.drawBackground(canvas,
                        fullRectBleed, fullRectCut,
                        mTmpRectF.left,
                        mTmpRectF.top,
                        mTmpRectF.right,
                        mTmpRectF.bottom);

            }
            PerfCtr.stopMeasure("pre-assemble", start);

            boolean leftout = false;
            // Each pass ORs its own need for another frame into the result.
            leftout |= assemble(canvas, pGroup, mViewMatrixS, pLeftout, pOnTop, false);

            start = PerfCtr.startMeasure();

            if (mArtworkDrawer != null) {
                // The foreground is drawn while holding the drawer's monitor, so it does not
                // overlap other code that synchronizes on the same drawer.
                synchronized (mArtworkDrawer) {
                    mArtworkDrawer.drawForeground(canvas,
                            fullRectBleed, fullRectCut,
                            mTmpRectF.left,
                            mTmpRectF.top,
                            mTmpRectF.right,
                            mTmpRectF.bottom);
                }
            }

            if (!mRenderAboveArtworkInExtraPass) {
                // Only REDRAW asks for another frame here; JUST_FINISHED does not.
                leftout |= doRenderAboveArtwork(canvas) == DrawAboveArtworkState.REDRAW;
            }

            // With notTheCtx true, assemble fills everything outside the on-top elements with the
            // checkerboard and returns false before drawing any element.
            if (pOnTop != null && !pOnTop.isEmpty()) {
                leftout |= assemble(canvas, pGroup, mViewMatrixS, pLeftout, pOnTop, true);
            }

            PerfCtr.stopMeasure("post-assemble", start);

            return leftout;
        } finally {
            PerfCtr.stopMeasure("PRE_Cewe:draw", drawStart);
            canvas.restore();
        }
    }

    public boolean getRenderAboveArtworkInExtraPass() {
        return mRenderAboveArtworkInExtraPass;
    }

    public void setRenderAboveArtworkInExtraPass(boolean pRenderAboveArtworkInExtraPass) {
        mRenderAboveArtworkInExtraPass = pRenderAboveArtworkInExtraPass;
    }

    /**
     * Ordered by need: NO_REDRAW, JUST_FINISHED, REDRAW; higher relies on this declaration order.
     */
    public static enum DrawAboveArtworkState {
        /**
         * No redraw over artwork is required
         */
        NO_REDRAW,

        /**
         * The last redraw over artwork has finished, one more redraw is necessary.
         */
        JUST_FINISHED,

        /**
         * Redraw for animation over artwork is required
         */
        REDRAW;

        /**
         * Returns the argument when its ordinal is at least this one's, so ties return the
         * argument. JUST_FINISHED.higher(REDRAW) is REDRAW, and REDRAW.higher(NO_REDRAW) is
         * REDRAW.
         */
        public DrawAboveArtworkState higher(final DrawAboveArtworkState pDrawAboveArtworkState) {
            if (pDrawAboveArtworkState.ordinal() >= ordinal()) {
                return pDrawAboveArtworkState;
            }

            return this;
        }
    }

    /**
     * Separate pass for the above-artwork elements, used when mRenderAboveArtworkInExtraPass is
     * set. Applies the view matrix and project rotation as draw does and returns the highest state
     * of the elements. A missing group or an uninitialized engine returns NO_REDRAW before the
     * canvas is saved.
     */
    public DrawAboveArtworkState drawAboveArtwork(ICanvas canvas) {

        final Group pGroup = getGroup();

        if (pGroup == null) {
            return DrawAboveArtworkState.NO_REDRAW;
        }

        long start = PerfCtr.startMeasure();

        start = PerfCtr.startMeasure();

        if (!isInitialized()) {
            /**
             * Not yet ready to paint anything at all, no redraw needed.
             */
            return DrawAboveArtworkState.NO_REDRAW;
        }

        canvas.save();

        float[] mat = new float[9];
        mViewMatrix.getValues(mat);
        IMatrix mMatrixDraw = canvas.getGraphics()
                .createMatrix();
        mMatrixDraw.setValues(mat);
        canvas.concat(mMatrixDraw);

        DrawAboveArtworkState state = DrawAboveArtworkState.NO_REDRAW;

        if (hasProjectRotation()) {
            canvas.save();
            canvas.rotate(getProjectRotation(),
                    getFullRectCut()
                            .centerX(),
                    getFullRectCut()
                            .centerY());

            state = state.higher(doRenderAboveArtwork(canvas));
            canvas.restore();
        } else {
            state = state.higher(doRenderAboveArtwork(canvas));
        }

        canvas.restore();

        return state;
    }

    /**
     * Works on a copy, because renderAboveArtwork may remove entries while the loop runs. Elements
     * whose area is unknown or belongs to the current project group are drawn. An element that
     * still wants a redraw raises the result to REDRAW; one that finished raises it to
     * JUST_FINISHED, so the caller can draw one last frame.
     */
    protected DrawAboveArtworkState doRenderAboveArtwork(ICanvas canvas) {

        DrawAboveArtworkState state = DrawAboveArtworkState.NO_REDRAW;

        List<IRenderElement> copyOfAboveList;
        synchronized (mRenderAboveArtwork) {
            copyOfAboveList = new ArrayList<IRenderElement>(mRenderAboveArtwork);
        }

        for (IRenderElement e : copyOfAboveList) {
            Area pArea;

            synchronized (mAreaCache) {
                pArea = mAreaCache.get(e.getId());
            }
            if (pArea == null || pArea.getParentGroup()
                    .getId() == mPrjGroupId) {
                if (renderAboveArtwork(e, canvas, mViewMatrixS)) {
                    state = state.higher(DrawAboveArtworkState.REDRAW);
                } else {
                    state = state.higher(DrawAboveArtworkState.JUST_FINISHED);
                }
            }
        }

        return state;
    }

    @Override
    public void setListenerOnInvalidated(IProjectRenderEngine.ListenerOnInvalidated pOnInvalidatedListener) {
        mListenerOnInvalidated = pOnInvalidatedListener;
    }

    @Override
    public void setListenerOnRender(AbsProjectEngineController.ListenerOnRender pOnRenderListener) {
        mListenerOnRender = pOnRenderListener;
    }

    @Override
    public void setArtworkDrawer(IArtworkDrawer pArtworkDrawer) {
        mArtworkDrawer = pArtworkDrawer;
    }

    private ImageController getImageCacheController() {
        return mImageController;
    }

    /**
     * Chooses the element class from the area type: keep-out zones first whatever their type, then
     * image and production background, HTML, SVG and drawing. Returns null for a production
     * background without alignment or background, when its inner matrix cannot be read, or for an
     * unknown type. Caches are passed only when pUseCache is true. New elements get the current
     * orientation and the placeholder and border settings, because the broadcast methods reach
     * only elements already cached.
     */
    protected IRenderElement createRenderElement(Area pArea, boolean pUseCache, boolean searchForErrorFlag) {

        if (pArea.getMarkerHelper().isKeepOutZone()) {
            return new RE_KeepOutZone(mGraphics, pArea);
        }

        ImageCache useLocalCache = null;
        ImageCache useRenderCache = null;
        if (pUseCache) {
            useLocalCache = mRenderBufferCache;
            useRenderCache = mPrepareCache;
        }

        IRenderElement renderElementLocal;
        switch (pArea.getType()) {
            case Image:
            case ProductionBackground:
                PPMRImage renderObject = null;
                if (pArea.getType() == AreaType.Image) {
                    renderObject = new PPMRImage(pArea.getAbstraction(AreaImage.class));
                } else if (pArea.getType() == AreaType.ProductionBackground) {
                    AreaProductionBackground abstraction = pArea
                            .getAbstraction(AreaProductionBackground.class);
                    if (abstraction.getAlignment() == null || abstraction.getBackground() == null) {
                        return null;
                    }
                    try {
                        renderObject = new PPMRImage(pArea, abstraction
                                .getBackground(),
                                abstraction.getAlignment()
                                        .getInnerMatrix(getProject().getDSPool(), abstraction));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    throw new NotYetImplementedException();
                }

                renderElementLocal = new RE_Image(mGraphics, useLocalCache, useRenderCache,
                        renderObject, getImageCacheController(),
                        mPlaceholderImageDefault, id -> mUIController.getURILoadingProgress(id), mProject,
                        mImagePreviews
                );

                // An image that failed during construction marks its area. Otherwise, with
                // searchForErrorFlag, an area already marked ERR_RES_MISSING puts the new element
                // straight into the error state.
                if (renderElementLocal.isError()) {
                    setError(renderElementLocal, renderElementLocal.getError());
                } else if (searchForErrorFlag && pArea.getMarkerHelper()
                        .hasState(Markers.AreaState.ERR_RES_MISSING)) {
                    renderElementLocal.setToError();
                }
                break;
            case Html:
                PPMRHTML ppmrhtml = new PPMRHTML(pArea.getAbstraction(AreaHtml.class));

                renderElementLocal = new RE_Html(mGraphics, useLocalCache, ppmrhtml,
                        mCacheHTML,
                        mEmptyStringText, mEmptyStringSignature, mProject,
                        mFixedMaxResText);
                break;
            case HtmlWithAddress:
                PPMRHTML ppmrhtml2 = new PPMRHTML(pArea.getAbstraction(AreaHtmlWithAddress.class));
                renderElementLocal = new RE_Html(mGraphics, useLocalCache, ppmrhtml2,
                        mCacheHTML, mEmptyStringText, mEmptyStringSignature, mProject,
                        mFixedMaxResText);
                break;
            case SVGCalendarium:
                PPMRSVG ppmrsvg2 = new PPMRSVG(pArea.getAbstraction(AreaSVGCalendarium.class), RType.SVG);
                renderElementLocal = new RE_Svg(mGraphics, useLocalCache, ppmrsvg2,
                        getImageCacheController(), useRenderCache, getProject());
                break;
            case SVG:
                PPMRSVG ppmrsvg = new PPMRSVG(pArea.getAbstraction(AreaSVG.class), RType.SVG);
                renderElementLocal = new RE_Svg(mGraphics, useLocalCache, ppmrsvg,
                        getImageCacheController(), useRenderCache, getProject());
                break;
            case Drawing:
                PPMRDrawing ppmrDrawing = new PPMRDrawing(pArea, pArea
                        .getAbstraction(AreaDrawing.class));
                // The first entangled area becomes the drawing's lead. It may be null; the
                // ordering and above-artwork code check for that.
                Area leadArea = mAreaHelper.getFirstEntangledArea(pArea);
                RE_Drawing drawingElement = new RE_Drawing(mGraphics, useLocalCache, ppmrDrawing, getVFSPool(),
                        leadArea, useRenderCache, this);

                renderElementLocal = drawingElement;
                break;
            default:
                Log.e(getClass(), "Unknown element type to render: " + pArea.getType()
                        .toString());
                return null;
        }

        renderElementLocal.setProjectOrientation(getProjectOrientation());
        applySpecificSettings(renderElementLocal);
        return renderElementLocal;
    }

    /**
     * Assemble on current thread
     */
    public boolean assembleForPreview(final ICanvas pCanvas, final Group pGroup, final float viewMatrixS, boolean useCache, final ProgressCallback<Float> pProgress) {

        // Builds throwaway elements for each visible, non-hint area that is not left out, and
        // renders them in PREVIEW mode. Progress runs from 0 to 0.8 while elements are created and
        // prepared, then from 0.8 to 1 while they are rendered and destroyed. An element goes into
        // mCacheElements only when its id is absent and is removed again; a cached element with
        // the same id is left in place and not used. Returns false on any failure or interrupt.
        List<Area> areaList = pGroup
                .getSortedAreas();

        final List<IRenderElement> pRenderList = new ArrayList<IRenderElement>(64);
        final List<IRenderElement> pDoneList = new ArrayList<IRenderElement>(64);
        final List<IRenderElement> pCreatedList = new ArrayList<IRenderElement>(64);

        // Sub-range 0 to 0.8 of the caller's progress; the fraction is areas handled so far over
        // all sorted areas.
        final ProgressCallback<Float> pSplit1 = pProgress == null ? null : ComposedProgress.interval(pProgress, 0, 0.8f);

        int pDone = 0;

        boolean result = true;

        for (Area areaIt : areaList) {
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            if (areaIt.getVisibility() == Area.Visibility.INVISIBLE || areaIt
                    .getMarkerHelper()
                    .getRestrictions().has(Markers.AreaRestrictionFlag.EDITOR_HINT)) {
                continue;
            }

            if (shouldBeLeftOut(areaIt.getId())) {
                continue;
            }

            IRenderElement renderElement = null;
            try {

                if ((renderElement = createRenderElement(areaIt, useCache, false)) == null) {
                    continue;
                }

                synchronized (mCacheElementsLock) {
                    if (!mCacheElements.containsKey(renderElement
                            .getId())) {
                        mCacheElements.put(renderElement
                                .getId(),
                                renderElement);
                        pCreatedList.add(renderElement);
                    }
                }
            } catch (Exception e) {
                if (!traceContainsInterrupt(e)) {
                    Log.e(getClass(), e);
                }
                result = false;
                continue;
            }

            renderElement.setExpensiveEffectsEnabled(false);

            Log.d(getClass(), "preparing for preview: " + renderElement.getId());

            synchronized (pRenderList) {
                pRenderList.add(renderElement);
            }

            if (renderElement.isPrepareNeeded(viewMatrixS)) {

                try {
                    final RefObject<Throwable> th = new RefObject<Throwable>();
                    final IRenderElement finalElement = renderElement;
                    // Preparation runs on the render pool, but the caller waits for it at once, so
                    // elements are prepared one after another. The exception is caught inside the
                    // job and rethrown here, so both failure paths end in the same handler.
                    Future<?> submit = mThreadPoolRenderAndPrepare.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                finalElement.prepare(viewMatrixS, useCache);
                            } catch (Throwable e) {
                                th.set(e);
                            }
                        }
                    });
                    submit.get();
                    if (th.get() != null) {
                        throw th.get();
                    }
                } catch (Throwable e) {
                    Log.e(getClass(), e);
                    setError(renderElement, e);
                    result = false;
                }
            }

            synchronized (pDoneList) {
                pDoneList.add(renderElement);
            }

            if (pSplit1 != null) {
                pDone++;
                pSplit1.notifyProgress(pDone * 1f / areaList.size());
            }
        }

        final ProgressCallback<Float> pSplit2 = pProgress == null ? null : ComposedProgress.interval(pProgress, 0.8f, 1f);
        pDone = 0;

        // The first loop puts each element into pDoneList before moving on, so this wait finds it
        // at once. The 30000 ms limit, counted in 20 ms sleeps, only bounds the loop.
        for (IRenderElement pRendered : pRenderList) {

            int pTimeIt = 0;
            boolean pIsDone = false;
            while (true) {

                // On interrupt, the current element is taken out of the cache if this method added
                // it, then destroyed; progress advances by one and the method returns false.
                if (Thread.currentThread().isInterrupted()) {
                    boolean pInCache = false;
                    synchronized (pCreatedList) {
                        if (pCreatedList.contains(pRendered)) {
                            pCreatedList.remove(pRendered);
                            pInCache = true;
                        }
                    }

                    if (pInCache) {
                        synchronized (mCacheElementsLock) {
                            mCacheElements.remove(pRendered.getId());
                        }
                    }
                    pRendered.destroy();

                    if (pSplit2 != null) {
                        pSplit2.notifyProgress((pDone + 1) * 1f / pRenderList.size());
                    }

                    return false;
                }

                if (pTimeIt > 30000) {
                    Log.e(getClass(), String.format("Skipping %s due to timeout", pRendered
                            .getId()));
                    result = false;
                    break;
                }

                synchronized (pDoneList) {
                    pIsDone = pDoneList.contains(pRendered);
                }
                if (!pIsDone) {
                    try {
                        Thread.sleep(20);
                        pTimeIt += 20;
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the next pass through the loop sees it
                        // and aborts.
                        Thread.currentThread()
                                .interrupt();
                    }
                    continue;
                }
                break;
            }

            if (pIsDone) {
                try {
                    // Forced high resolution is reset in finally, so the flag does not outlive
                    // this render.
                    if (shouldBeHighRes(pRendered.getId())) {
                        pRendered.setForceHighRes(true);
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        boolean pInCache = false;
                        synchronized (pCreatedList) {
                            if (pCreatedList.contains(pRendered)) {
                                pCreatedList.remove(pRendered);
                                pInCache = true;
                            }
                        }

                        if (pInCache) {
                            synchronized (mCacheElementsLock) {
                                mCacheElements.remove(pRendered.getId());
                            }
                        }
                        pRendered.destroy();

                        if (pSplit2 != null) {
                            pSplit2.notifyProgress((pDone + 1) * 1f / pRenderList.size());
                        }

                        return false;
                    }

                    // Content-set animation is turned off so the preview shows the final state in
                    // a single render.
                    pRendered.disableContentSetAnim();
                    pRendered.render(pCanvas, viewMatrixS, IRenderElement.RenderMode.PREVIEW);
                } catch (Throwable e) {
                    Log.e(getClass(), e);
                    setError(pRendered, e);
                    result = false;
                } finally {
                    pRendered.setForceHighRes(false);
                }
            }

            // Each element is destroyed once rendered, and taken out of the cache if this method
            // put it there.
            boolean pInCache = false;
            synchronized (pCreatedList) {
                if (pCreatedList.contains(pRendered)) {
                    pCreatedList.remove(pRendered);
                    pInCache = true;
                }
            }

            if (pInCache) {
                synchronized (mCacheElementsLock) {
                    mCacheElements.remove(pRendered.getId());
                }
            }
            pRendered.destroy();

            if (pSplit2 != null) {
                pDone++;
                pSplit2.notifyProgress(pDone * 1f / pRenderList.size());
            }

        }

        // Removes any ids still recorded as added by this method.
        synchronized (mCacheElementsLock) {
            for (IRenderElement renderElement : pCreatedList) {
                mCacheElements.remove(renderElement
                        .getId());
            }
        }

        return result;
    }

    /**
     * Draws one element clipped and returns whether it wants a redraw. Once it reports no redraw
     * and has no swap element, it leaves the above-artwork list unless accumulation is on. Errors
     * mark the area and return false.
     */
    protected boolean renderAboveArtwork(IRenderElement pRE, ICanvas pCanvas, float viewMatrixS) {
        boolean redraw = false;
        try {
            redraw = pRE.render(pCanvas, viewMatrixS,
                    IRenderElement.RenderMode.RENDER_CLIPPED);

            if (!redraw && pRE.getSwapRenderElement() == null && !mAccumulateRenderAboveArtwork) {
                doNotRenderAboveArtwork(pRE);
            }
        } catch (Throwable e) {
            Log.e(getClass(), e);
            setError(pRE, e);
        }
        return redraw;
    }

    /**
     * Only flags the element for a forced update; nothing is queued and no listener is told.
     * Missing ids and elements that are not AbsRenderElement are ignored.
     */
    public void invalidateArea(final String pAreaId) {
        synchronized (mCacheElementsLock) {
            IRenderElement pIRenderElement = mCacheElements.get(pAreaId);

            if (pIRenderElement instanceof AbsRenderElement) {
                ((AbsRenderElement) pIRenderElement).setForceUpdate(true);
            }
        }
    }

    /**
     * Draws the elements in the order of mCacheElementsOrdered and schedules the work they still
     * need. Returns true when another frame is needed: a render asked for it, a render failed, or,
     * unless mIgnoreLoadingElements, an element counted as not ready. With notTheCtx false, the
     * cut rect is filled white first and on-top ids follow the normal order. With notTheCtx true
     * and on-top ids given, the list becomes a null marker plus those ids, and only the
     * checkerboard is drawn.
     */
    private boolean assemble(final ICanvas pCanvas, final Group pGroup, final float viewMatrixS, Collection<String> pLeftout, Collection<String> pOnTop, boolean notTheCtx) {

        long start = PerfCtr.startMeasure();

        // The hooks wrap the whole pass; the end hook runs in finally, also after a failure.
        onBeginAssembleElements(pCanvas);

        try {
            if (!notTheCtx) {
                IPaint mPaintAssemble = createPaintAssemble(pCanvas.getGraphics());
                pCanvas.drawRect(getFullRectCut(), mPaintAssemble);
            }

            Map<String, IRenderElement> all;
            List<String> renderIds;

            long pcs1Start = PerfCtr.startMeasure();

            try {
                synchronized (mCacheElementsLock) {
                    // Copies are taken under the lock, so the loop can run while invalidate swaps
                    // in a new model.
                    all = new HashMap<String, IRenderElement>(mCacheElements);
                    renderIds = new ArrayList<String>(mCacheElementsOrdered);
                }
            } finally {
                PerfCtr.stopMeasure("assemble::pcs1", pcs1Start);
            }

            int pNotReady = 0;
            int pTotal = renderIds.size();

            boolean result = false;

            List<String> renderList;

            renderList = new ArrayList<String>(pTotal * 2);
            renderList.addAll(renderIds);

            if (pOnTop != null) {
                if (notTheCtx) {
                    renderList.clear();
                    renderList.add(null);
                }
                renderList.addAll(pOnTop);
            }

            long pcs2Start = PerfCtr.startMeasure();

            try {
                GroupId pMyProjectGroupId = getProjectGroupId();

                boolean pLastWasRoot = false;

                for (String pId : renderList) {
                    // A null id marks the start of the on-top section. The clip regions of the
                    // on-top elements are cut out using the current matrix. Then, with the
                    // identity matrix, a rect from -100000 to 100000 is filled with the repeating
                    // checkerboard tile, covering the canvas outside those elements. Setting the
                    // empty matrix and then the old one leaves the matrix unchanged before the
                    // clips are added.
                    if (pId == null) {
                        pCanvas.save();
                        IMatrix matrix = pCanvas.getMatrix();
                        IMatrix empty = pCanvas.getGraphics()
                                .createMatrix();
                        pCanvas.setMatrix(empty);
                        pCanvas.setMatrix(matrix);

                        IPaint drain = null;

                        for (String s : pOnTop) {

                            IRenderElement pIRenderElement = all.get(s);

                            if (pIRenderElement != null) {
                                pIRenderElement.addClipRect(pCanvas, IRegion.Op.DIFFERENCE);
                            }
                        }

                        pCanvas.setMatrix(empty);
                        drain = pCanvas.getGraphics()
                                .createPaint();
                        // The tile is decoded from the raw resource each time this branch runs.
                        drain.setShader(drain.getGraphics()
                                .createBitmapShader(drain.getGraphics()
                                                .decodeStream(mUIController.getContext()
                                                        .getResources()
                                                        .openRawResource(R.raw.checkerboard_tile)),
                                        IShader.TileMode.REPEAT,
                                        IShader.TileMode.REPEAT));
                        drain.setAlpha(255);
                        drain.setStyle(IPaint.Style.FILL);

                        pCanvas.drawRect(-100000, -100000, 100000, 100000, drain);
                        pCanvas.restore();

                        if (notTheCtx) {
                            return false;
                        }

                        pLastWasRoot = true;
                        continue;
                    }

                    Area pArea = null;

                    synchronized (mAreaCache) {
                        pArea = mAreaCache.get(pId);
                    }

                    // only render areas of the current project group
                    if (mMultiGroup && pArea != null && pArea.getParentDocument() != null
                            && pArea.getParentGroup() != null
                            && pArea.getParentGroup().getId() != pMyProjectGroupId) {
                        // In multi-group mode the cache holds elements of other groups; only the
                        // current project group's areas are drawn.
                        continue;
                    }

                    IRenderElement pIRenderElement = all.get(pId);

                    if (pIRenderElement == null) {
                        continue;
                    }

                    // Leave-out ids are skipped only before the null marker; after it they are
                    // drawn.
                    if (!pLastWasRoot && pLeftout != null && pLeftout.contains(pId)) {
                        continue;
                    }

                    // In multi-group mode, keep-out zone visibility is left as it is.
                    if (!mMultiGroup && pIRenderElement instanceof RE_KeepOutZone) {
                        ((RE_KeepOutZone) pIRenderElement).setVisible(mShowKeepOutZones);
                    }

                    boolean pPrep = pIRenderElement.isPreparing();

                    // An element that is not preparing has finished loading, so the area's LOADING
                    // flag is removed; a model that no longer matches the element is only logged.
                    if (!pPrep) {
                        if (pArea != null) {
                            try {
                                final MarkerHelper markerHelper = pArea.getMarkerHelper();
                                markerHelper.removeAreaFlag(
                                        Markers.AreaFlag.LOADING);
                            } catch (Throwable t) {
                                Log.d(getClass(), "Model does not match render-data!");
                            }
                        }
                    }

                    // Within this chain an element counts as not ready at most once. That happens
                    // while it is preparing, when a prepare had to be queued, or while it forces
                    // the loading placeholder and its area still has the LOADING flag. A queued
                    // prepare uses the engine's current scale and cache flag. Once the flag is
                    // gone, the forced placeholder is switched off.
                    if (pIRenderElement.isPreparing()) {
                        pNotReady++;
                    } else if (pIRenderElement.isPrepareNeeded(viewMatrixS)) {
                        prepareRenderElement(pIRenderElement, mUsePrepareCache, mViewMatrixS);
                        pNotReady++;
                    } else if (pIRenderElement.isForceDrawLoadingPlaceholder()) {

                        boolean pLoading = true;

                        if (pArea != null) {
                            try {
                                pLoading = pArea.getMarkerHelper()
                                        .hasAreaFlag(Markers.AreaFlag.LOADING);
                            } catch (Throwable t) {
                                Log.d(getClass(), "Model does not match render-data!");
                            }
                        }

                        if (!pLoading) {
                            pIRenderElement.setForceDrawLoadingPlaceholder(false);
                        } else {
                            pNotReady++;
                        }
                    }

                    // A pending refresh from scheduleRefresh runs here, on the drawing thread,
                    // only if the element's preparation lock can be taken at once. Otherwise the
                    // element counts as not ready so a later frame retries, and the runnable stays
                    // in mRefreshList.
                    if (!pIRenderElement.isPreparing()) {
                        if (pIRenderElement.tryLockPreparation()) {
                            try {
                                Runnable runnable = mRefreshList.remove(pIRenderElement
                                        .getId());
                                Runnables.runIfNotNull(runnable);
                            } finally {
                                pIRenderElement.unlockPreparation();
                            }
                        } else {
                            pNotReady++;
                        }
                    }

                    long renderStart = PerfCtr.startMeasure();

                    // Drawing-on-top mode is set only for ids after the null marker and is reset
                    // in finally.
                    if (pLastWasRoot) {
                        pIRenderElement.setDrawingOnTop(IRenderElement.DrawOnTopMode.MODE_DRAW);
                    }

                    try {
                        // Listed high-resolution ids and on-top ids render with forced high
                        // resolution; the flag is reset in finally.
                        if (shouldBeHighRes(pId) || pOnTop != null && pOnTop.contains(pId)) {
                            pIRenderElement.setForceHighRes(true);
                        }

                        // Elements in the above-artwork list are skipped here because that pass
                        // draws them. A drawing also uses the selected render mode when its lead
                        // area is the selected one.
                        if (pIRenderElement instanceof RE_Drawing) {
                            Area lead = ((RE_Drawing) pIRenderElement).getLeadArea();
                            synchronized (mRenderAboveArtwork) {
                                if (!mRenderAboveArtwork.contains(pIRenderElement)) {
                                    if (mSelectedArea != null && (pIRenderElement.getId()
                                            .equals(mSelectedArea)
                                            || lead != null && lead.getId()
                                            .equals(mSelectedArea))) {
                                        result |= pIRenderElement.render(pCanvas, viewMatrixS, mSelectedAreaRenderMode);
                                    } else {
                                        result |= pIRenderElement.render(pCanvas, viewMatrixS,
                                                IRenderElement.RenderMode.RENDER_CLIPPED);
                                    }
                                }
                            }

                        } else {
                            synchronized (mRenderAboveArtwork) {
                                if (!mRenderAboveArtwork.contains(pIRenderElement)) {
                                    if (mSelectedArea != null && pIRenderElement.getId()
                                            .equals(mSelectedArea)) {
                                        result |= pIRenderElement.render(pCanvas, viewMatrixS, mSelectedAreaRenderMode);
                                    } else {
                                        result |= pIRenderElement.render(pCanvas, viewMatrixS, IRenderElement.RenderMode.RENDER_CLIPPED);
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // A failed render marks the area and asks for another frame.
                        Log.e(getClass(), "can't render: " + pIRenderElement.getId(), e);
                        setError(pIRenderElement, e);
                        result = true;
                    } finally {
                        pIRenderElement.setDrawingOnTop(IRenderElement.DrawOnTopMode.MODE_NONE);
                        pIRenderElement.setForceHighRes(false);
                        PerfCtr.stopMeasure("assmble::render", renderStart);
                    }

                    // Buffer rebuilds are queued after rendering and count as not ready.
                    if (pIRenderElement.isBufferInvalidateNeeded()) {
                        invalidateRenderElement(pIRenderElement);
                        pNotReady++;
                    }

                    // Destroyed elements, such as those kept for a destroy animation, are dropped
                    // from the cache after this pass draws them, but only if the map still holds a
                    // destroyed element under that id. A live element that needs more resolution
                    // queues a high-resolution job instead.
                    if (pIRenderElement.isDestroyed()) {

                        long pcs3Start = PerfCtr.startMeasure();

                        synchronized (mCacheElementsLock) {
                            IRenderElement te = mCacheElements.get(pId);

                            if (te != null && te.isDestroyed()) {
                                Log.d(getClass(), "Removing element " + pId + " in renderer!");
                                mCacheElements.remove(pId);
                            }
                        }

                        PerfCtr.stopMeasure("assemble::pcs3", pcs3Start);

                    } else if (pIRenderElement.isHighResNeeded(viewMatrixS)) {
                        renderElementInHighRes(pIRenderElement);
                    }
                }
            } finally {
                PerfCtr.stopMeasure("assemble::pcs2", pcs2Start);
            }

            long listenerStart = PerfCtr.startMeasure();

            try {
                // Progress is the share of ready elements: 10 ids with 4 not ready report 0.6. A
                // frame with nothing not ready reports onRendered once and ends reporting until
                // the next invalidation. With no ids at all, both counts are 0 and that frame
                // reports onRendered.
                if (mNotifyRendering && mListenerOnRender != null) {
                    if (pNotReady == 0) {
                        mListenerOnRender.onRendered(pGroup
                                .getId());
                        mNotifyRendering = false;
                    } else {
                        mListenerOnRender.onRender((pTotal - pNotReady) * 1f / pTotal);
                    }
                }

                if (!result) {
                    if (pNotReady > 0 && !mIgnoreLoadingElements) {
                        result = true;
                    }

                    // The prepare cache comes back on in the first frame whose renders asked for
                    // no redraw, whatever the loading count.
                    if (!mUsePrepareCache) {
                        mUsePrepareCache = true;
                    }
                }
            } finally {
                PerfCtr.stopMeasure("assemble::listener", listenerStart);
            }

            return result;
        } finally {
            PerfCtr.stopMeasure("assemble", start);
            onEndAssembleElements(pCanvas);
        }
    }

    /**
     * Maps the engine render mode to the element render mode; any other value leaves the current
     * mode unchanged.
     */
    @Override
    public void setSelectedAreaRenderMode(IProjectRenderEngine.RenderMode pRenderMode) {
        switch (pRenderMode) {
            case RENDER_CLIPPED:
                mSelectedAreaRenderMode = IRenderElement.RenderMode.RENDER_CLIPPED;
                break;
            case RENDER_AS_OVERLAY:
                mSelectedAreaRenderMode = IRenderElement.RenderMode.RENDER_AS_OVERLAY;
                break;

            default:
                break;
        }
    }

    /**
     * Marks the element as failed and its area with a missing-resource issue; empty elements are
     * left alone. If the area cannot be found or marked, the original throwable is attached as
     * suppressed on API 19 and later, where addSuppressed exists, and then logged.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setError(IRenderElement pIRenderElement, Throwable pThrowable) {
        try {
            if (pIRenderElement.isEmpty()) {
                return;
            }
            pIRenderElement.setToError();

            Area pTarget = getData()
                    .getArea(pIRenderElement
                            .getId());

            AreaHelper.setIssueResMissing(pTarget, pThrowable);

        } catch (Throwable e) {
            if (API.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                e.addSuppressed(pThrowable);
            }
            Log.e(getClass(), "Can't set error tag to Area", e);
        }
    }

    /**
     * Like setError, but leaves the element's state alone and marks the area with a cache-only
     * issue.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setIssue(IRenderElement pIRenderElement, Throwable pThrowable) {
        try {

            Area pTarget = getData()
                    .getArea(pIRenderElement
                            .getId());

            AreaHelper.setIssueResOnlyCache(pTarget, pThrowable);
        } catch (Throwable e) {
            if (API.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                e.addSuppressed(pThrowable);
            }
            Log.e(getClass(), "Can't set error tag to Area", e);
        }
    }

    public void setIgnoreInvalidates(boolean ignoreInvalidates) {
        mIgnoreInvalidates = ignoreInvalidates;
    }

    /**
     * Invalidates the current project group without force.
     */
    @Override
    public void invalidate() {
        invalidate(false, Arrays.asList(getProjectGroupId()));
    }

    /**
     * Forces an invalidate, also if ignoring is activated
     */
    public synchronized void forceInvalidateWithProjectGroup(GroupId id) {
        setProjectGroupId(id);
        invalidate(true, Arrays.asList(id));
    }

    /**
     * Invalidates all groups of the document.
     */
    public void invalidateAllGroups(final boolean force) {
        // Collects the ids of every group in the document.
        invalidate(force, Collections.map(getData().getGroups(), Group::getId));
    }

    public void setGroupInvalidCallback(GroupInvalidCallback callback) {
        mGroupInvalidCallback = callback;
    }

    /**
     * Rebuilds the elements for the given groups. Requests are merged: ids collect in
     * mInvalidateGroupIds, and while a task exists only the force wish is recorded. The rebuild
     * creates elements for new visible areas and reuses existing ones through reuseRenderElement.
     * It waits for these jobs, destroys elements whose area went away and swaps in the new map and
     * order. When the chain ends, it starts another run if ids arrived meanwhile; otherwise it
     * notifies mListenerOnInvalidated.
     */
    protected void invalidate(final boolean force, final Collection<GroupId> groupIds) {

        if (mIgnoreInvalidates && !force) {
            return;
        }

        // The base invalidate runs before the group check, so it runs even when no group is found.
        super.invalidate();

        if (getGroup() == null) {
            Log.e(getClass(), "Invalidate but NO GROUP!");
            return;
        }

        synchronized (mInvalidateTaskLock) {
            mInvalidateGroupIds.addAll(groupIds);

            if (mInvalidateTask != null) {
                /*
                 * Task is already running. If this request wants force, it is
                 * applied with the next run after the current job.
                 */
                mInvalidateForceAgain |= force;
                return;
            }

            mInvalidateForceAgain = false;
            mInvalidateTask = Task.create(Exec.inMain(), () -> {

                long start = PerfCtr.startMeasure();

                // A run that cannot take the lock returns none without touching the pending ids.
                if (!mInvalidateLock.tryLock()) {
                    return Result.none();
                }

                try {

                    // Pending ids are copied and cleared at the start of the run; ids added later
                    // lead to a follow-up run.
                    Set<GroupId> invalidateGroups = new TreeSet<>(mInvalidateGroupIds);
                    mInvalidateGroupIds.clear();

                    Log.d(getClass(), "### invalidate currentGroup: " + getProjectGroupId() + "  updateGroups: " + invalidateGroups.toString());

                    Map<String, IRenderElement> oldModel;

                    synchronized (mCacheElementsLock) {
                        oldModel = new HashMap<String, IRenderElement>(mCacheElements);

                        if (mCacheElements == null) {
                            mCacheElements = new HashMap<String, IRenderElement>();
                        }

                        if (mCacheElementsOrdered == null) {
                            mCacheElementsOrdered = new ArrayList<String>();
                        }
                    }

                    final HashMap<String, IRenderElement> newModel = new HashMap<String, IRenderElement>();
                    final List<String> newModelOrdered = new ArrayList<>();

                    // Stays true only if no existing element is reused for a group being
                    // invalidated; in that case all content-set animations are turned off at the
                    // end.
                    final RefBoolean equal = new RefBoolean(true);

                    final Map<String, IRenderElement> finalOldModel = oldModel;
                    Task.create(Exec.blocking(), () -> {
                                final List<Runnable> pLateRefresh = new LinkedList<Runnable>();

                                // Rebuilt from the areas taken into the new model.
                                synchronized (mAreaCache) {
                                    mAreaCache.clear();
                                }

                                final List<Task> jobsUpdate = new ArrayList<>();

                                // A completed task, so the wait below has at least one task.
                                jobsUpdate.add(Task.create(Result.none()));

                                // Prepare jobs wait from here until the delayed
                                // setDelayLowRes(false) near the end of the chain.
                                setDelayLowRes(true);
                                for (Group pGroup : getData()
                                        .getGroups()) {

                                    // Groups not being invalidated keep their elements only in
                                    // multi-group mode, and only for visible areas that already
                                    // had one. In single-group mode their elements are not copied
                                    // over and so are destroyed below.
                                    if (!invalidateGroups.contains(pGroup.getId())) {
                                        if (mMultiGroup) {

                                            // make sure all necessary roots are in mAreaCache

                                            List<Area> sorted = pGroup
                                                    .getSortedAreas();

                                            for (final Area area : sorted) {

                                                if (!area.isVisible() || !finalOldModel.containsKey(area.getId())) {
                                                    continue;
                                                }

                                                newModel.put(area.getId(), finalOldModel.get(area.getId()));
                                                newModelOrdered.add(area.getId());

                                                synchronized (mAreaCache) {
                                                    mAreaCache.put(area.getId(), area);
                                                }
                                            }
                                        }
                                        continue;
                                    } else {

                                        // Called on the rebuild thread, before that group's areas
                                        // are processed.
                                        if (mGroupInvalidCallback != null) {
                                            mGroupInvalidCallback.invalidateGroup(pGroup.getId());
                                        }

                                    }

                                    List<Area> sorted = pGroup
                                            .getSortedAreas();

                                    final int size = sorted.size();

                                    for (int i = 0; i < size; i++) {
                                        final Area area = sorted.get(i);

                                        // Invisible areas are not added, so their old elements are
                                        // destroyed below.
                                        if (area.isVisible()) {

                                            synchronized (mAreaCache) {
                                                mAreaCache.put(area.getId(), area);
                                            }

                                            final String id = area.getId();
                                            final IRenderElement re = finalOldModel.get(id);
                                            // The id enters the order in sorted position at once,
                                            // while its element arrives when its job finishes. An
                                            // id whose creation fails stays in the order without
                                            // an element.
                                            newModelOrdered.add(id);

                                            final int finalI = i;
                                            if (re == null) {
                                                // New elements are created on the invalidate pool,
                                                // with caches and without error search, and the job
                                                // goes to the front of the list. The render order is
                                                // the index among the group's sorted areas, and
                                                // scheduleRefresh starts the conversion and first
                                                // prepare.
                                                jobsUpdate.add(0, Task.create(mInvalidateExec, ()->{
                                                    try {
                                                        final IRenderElement element = createRenderElement(area, true, false);

                                                        if (element == null) {
                                                            Log.e(getClass(), "!!! FAILED TO CREATE RENDER ELEMENT !!!");
                                                            return Result.none();
                                                        }

                                                        if (mEnableCreateAnim) {
                                                            element.enableCreateAnim();
                                                        }

                                                        element.setForceDrawLoadingPlaceholder(area.getMarkerHelper()
                                                                .hasAreaFlag(Markers.AreaFlag.LOADING));

                                                        // newModel is filled by parallel jobs, so writes
                                                        // hold its monitor.
                                                        synchronized (newModel) {
                                                            element.setRenderOrder(finalI);
                                                            newModel.put(id, element);
                                                        }

                                                        if (element instanceof AbsRenderElement) {
                                                            scheduleRefresh(area, (AbsRenderElement) element, finalI);
                                                        }


                                                    } catch (Exception e) {
                                                        Log.e(getClass(), e);
                                                    }
                                                    return Result.none();
                                                }));
                                            } else {
                                                equal.set(false);
                                                // Existing elements go through reuseRenderElement on
                                                // the same pool.
                                                jobsUpdate.add(Task.create(mInvalidateExec, () -> reuseRenderElement(re, area, finalI, newModel, id)));
                                            }

                                            synchronized (newModel) {
                                                if (size < 1 && finalOldModel.size() > 0) {
                                                    equal.set(false);
                                                }
                                            }
                                        }
                                    }
                                }

                                // now wait for all jobs to finish
                                Task.withAll(Exec.inBackground(), completed -> Result.none(), jobsUpdate.toArray(new Task[jobsUpdate.size()])).await();
                                // Reached after Task.withAll has awaited every create and reuse
                                // job; the returned list is run after the swap below.
                                return Result.ok(pLateRefresh);
                            }
                    ).whenDone(Exec.blocking(), async -> {

                        if (async.hasErr()) {
                            return Result.err(async.getErr());
                        }

                        // Old elements missing from the new model are destroyed and their pending
                        // refresh is dropped. With destroy animations on and the model changed,
                        // each is also kept in the new model at its old render order, clamped to
                        // the end of the list: order 7 with 5 ids inserts at 5. assemble then
                        // draws it until it reports destroyed and drops it.
                        Iterator<IRenderElement> oldModelIter = finalOldModel.values().iterator();
                        while (oldModelIter.hasNext()) {
                            IRenderElement e = oldModelIter.next();
                            if (!newModel.containsKey(e.getId())) {
                                if (mEnableDestroyAnim && !equal.get()) {
                                    e.enableDestroyAnim();

                                    newModel.put(e.getId(), e);
                                    newModelOrdered.add(Math.min(e.getRenderOrder(), newModelOrdered.size()), e.getId());
                                }

                                e.destroy();
                                mRefreshList.remove(e.getId());
                            }
                        }

                        if (equal.get()) {
                            Iterator<IRenderElement> newModelIterator = newModel.values().iterator();

                            while (newModelIterator.hasNext()) {
                                newModelIterator.next().disableContentSetAnim();
                            }
                        }

                        // The one-shot animation flags end with this run, and the shared HTML
                        // cache is cleared.
                        mEnableCreateAnim = false;
                        mEnableDestroyAnim = false;
                        mCacheHTML.clear();

                        // Map and order are swapped together under the lock, so assemble's
                        // snapshot sees both from the same run.
                        synchronized (mCacheElementsLock) {
                            Log.d(getClass(), "Invalidated - new elements: " + newModel.size());
                            mCacheElements = newModel;
                            mCacheElementsOrdered = newModelOrdered;
                        }

                        // mNotifyRendering then makes assemble report progress up to onRendered.
                        if (mListenerOnRender != null) {
                            mListenerOnRender.onRender();
                        }

                        mNotifyRendering = true;

                        synchronized (async.get()) {
                            for (Runnable r : async.get()) {
                                r.run();
                            }
                        }

                        return Result.none();
                    }).whenDone(Exec.blocking(), async -> {
                        // Releases the low-resolution delay taken above 100 ms later on the main
                        // thread, waking the waiting prepare jobs.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> setDelayLowRes(false), 100);
                        return Result.none();
                    }).whenDone(Exec.blocking(), async -> {
                        // Clears the task under the lock. Ids that arrived during the run start a
                        // new invalidate with the recorded force wish; otherwise listeners are
                        // told the rebuild is done.
                        synchronized (mInvalidateTaskLock) {
                            mInvalidateTask = null;
                            if (!mInvalidateGroupIds.isEmpty()) {
                                invalidate(mInvalidateForceAgain, mInvalidateGroupIds);
                            } else {
                                if (mListenerOnInvalidated != null) {
                                    mListenerOnInvalidated.onInvalidated();
                                }
                            }
                        }
                        return Result.none();
                    });

                } catch (Throwable t) {
                    // Any throwable is printed and rethrown; the lock is released and the time
                    // recorded in finally.
                    t.printStackTrace();
                    throw t;
                } finally {
                    PerfCtr.stopMeasure("PRE_Cewe.invalidate()", start);
                    mInvalidateLock.unlock();
                }

                return Result.none();
            });
        }

    }

    /**
     * Applies a converted render object to a live element at the current scale. Settings are
     * reapplied, errors are reset unless the element is RENDER_READY, and a cached prepare is
     * queued. The element then goes back into mCacheElements under its id with its render order.
     * Nothing happens when the scale is zero, the element is destroyed or the conversion gave
     * null.
     */
    private void refresh(RObject o, AbsRenderElement re, int finalI) {
        final float vms = mViewMatrixS;
        if (vms != 0 && !re.isDestroyed()) {
            if (o != null) {
                applySpecificSettings(re);
                re.updateRenderObject(o);

                if (re.getState() == null || re.getState() != AbsRenderElement.State.RENDER_READY) {
                    re.resetErrorAndWarning();
                }

                prepareRenderElement(re, true, vms);
                re.setRenderOrder(finalI);

                synchronized (mCacheElementsLock) {
                    mCacheElements.put(re.getId(), re);
                }
            }
        }
    }

    /**
     * Converts the area on the refresh pool, stores a refresh runnable that assemble can run again
     * later under the preparation lock, and runs it once straight away. Returns without work after
     * destroy.
     */
    protected void scheduleRefresh(final Area pArea, final AbsRenderElement re, final int finalI) {
        ExecutorService threadPoolScheduleRefresh = mThreadPoolScheduleRefresh;
        if (threadPoolScheduleRefresh == null) {
            return;
        }

        threadPoolScheduleRefresh.submit(()->{
            final RObject o = WDYPPM2Render.convert(mProject, pArea);
            mRefreshList.put(re.getId(), ()->refresh(o, re, finalI));
            refresh(o, re, finalI);
        });
    }

    public void setShowKeepOutZones(boolean pShowKeepOutZones) {
        mShowKeepOutZones = pShowKeepOutZones;
    }

    /**
     * Draws one element's preview at the given width, with the height taken from its aspect ratio
     * and truncated: width 200 and ratio 0.75 give 150. Missing or empty elements return false.
     */
    public boolean drawPreview(ICanvas pCanvas, String pAreaId, int pMaxWidth) {

        IRenderElement renderElement = getRenderElement(pAreaId);
        if (renderElement == null) {
            return false;
        }

        if(renderElement.isEmpty()){
            return false;
        }

        float width = pMaxWidth;
        int height = (int) (renderElement.getPreviewAspectRatio() * width);

        renderElement.renderPreview(pCanvas, height, width, true);

        return true;
    }

    /**
     * Unknown ids report a ratio of 1.
     */
    public float getPreviewAspectRatio(String pAreaId) {
        IRenderElement renderElement = getRenderElement(pAreaId);

        if (renderElement == null) {
            return 1;
        }

        return renderElement.getPreviewAspectRatio();
    }

    public void setForceDrawEmptyPlaceholder(String mLeadId, boolean pForceDrawLoadingPlaceholder) {
        IRenderElement renderElement = getRenderElement(mLeadId);

        if (renderElement == null) {
            return;
        }
        renderElement
                .setForceDrawEmptyPlaceholder(pForceDrawLoadingPlaceholder);
    }

    /**
     * Clears the forced empty placeholder on every cached element.
     */
    public void clearForceDrawEmptyPlaceholder() {
        synchronized (mCacheElementsLock) {
            for (IRenderElement element : mCacheElements.values()) {
                element.setForceDrawEmptyPlaceholder(false);
            }
        }
    }

    public IRenderElement getRenderElement(String pAreaId) {
        synchronized (mCacheElementsLock) {
            return mCacheElements.get(pAreaId);
        }
    }

    /**
     * Links two elements of the same group for a swap; returns false if either is missing or not
     * an AbsRenderElement. With a swap render element, the link is made only when the target has
     * content or is entangled, and the source is hidden. Otherwise both are linked, and an empty,
     * non-entangled target is hidden. For a simple swap, the two ids trade places in the draw
     * order, for example [a, s, b, t] becomes [a, t, b, s]. The old order is kept for clearSwap,
     * and drawings move back next to their leads.
     */
    public boolean setSwapSameGroup(String pAreaIdSource, String pAreaIdTarget, boolean pHasSwapRenderElement, boolean pIsSimpleSwap) {
        IRenderElement source = getRenderElement(pAreaIdSource);
        if (source == null || !(source instanceof AbsRenderElement)) {
            return false;
        }

        IRenderElement target = getRenderElement(pAreaIdTarget);
        if (target == null || !(target instanceof AbsRenderElement)) {
            return false;
        }

        if (pHasSwapRenderElement) {
            if (!target.isEmpty() || mAreaHelper.getFirstEntangledArea(getData().getArea(pAreaIdTarget)) != null) {
                source.setSwapRenderElement((ISwapElement) target);
                source.setVisible(false);
                target.setSwapRenderElement((ISwapElement) source);
            }
        } else {
            if (target.isEmpty()) {
                Area targetArea = getData().getArea(pAreaIdTarget);
                if (mAreaHelper.getFirstEntangledArea(targetArea) == null) {

                    // pure non-destructive swap

                    target.setVisible(false);
                    target.resetAnimations();

                    source.setSwapRenderElement((ISwapElement) target);
                    target.setSwapRenderElement((ISwapElement) source);
                } else {
                    target.resetAnimations();
                    source.setSwapRenderElement((ISwapElement) target);
                    target.setSwapRenderElement((ISwapElement) source);
                }
            } else {
                target.resetAnimations();
                source.setSwapRenderElement((ISwapElement) target);
                target.setSwapRenderElement((ISwapElement) source);
            }
        }

        if (pIsSimpleSwap) {
            String s = source.getId();
            String t = target.getId();

            int ii1 = -1;
            int ii2 = -1;

            synchronized (mCacheElementsLock) {
                final int size = mCacheElementsOrdered.size();
                for (int i = 0; i < size; i++) {
                    final String id = mCacheElementsOrdered.get(i);
                    if (id.equals(s)) {
                        ii1 = i;
                    } else if (id.equals(t)) {
                        ii2 = i;
                    }
                }
            }

            if (ii1 != -1 && ii2 != -1) {

                mCacheElementsOrderedBackup = mCacheElementsOrdered;

                ArrayList copy = new ArrayList(mCacheElementsOrdered);
                java.util.Collections.swap(copy, ii1, ii2);
                mCacheElementsOrdered = copy;

                restoreEntangledAreasZOrder();
            }
        }

        return true;
    }

    /**
     * Rebuilds the draw order: first every id that is not a drawing, in order, then each drawing
     * inserted right after its lead. For [img2, drw, img1] with drw led by img1, the result is
     * [img2, img1, drw]. Drawings without a lead are dropped. A lead missing from the list gives
     * index -1, so that drawing goes first.
     */
    protected void restoreEntangledAreasZOrder() {

        List<String> keys;
        List<String> hold;

        int size;

        synchronized (mCacheElementsLock) {
            keys = mCacheElementsOrdered;
            hold = new ArrayList<>(mCacheElementsOrdered.size());
            size = keys.size();
        }

        for (int i = 0; i < size; i++) {
            final String id = keys.get(i);
            IRenderElement re;
            synchronized (mCacheElementsLock) {
                re = mCacheElements.get(id);
            }
            if (re instanceof RE_Drawing) {
                continue;
            }

            hold.add(id);
        }

        for (int i = 0; i < size; i++) {
            final String id = keys.get(i);
            IRenderElement re;
            synchronized (mCacheElementsLock) {
                re = mCacheElements.get(id);
            }
            if (re instanceof RE_Drawing) {
                Area leadArea = ((RE_Drawing) re).getLeadArea();

                if (leadArea == null) {
                    continue;
                }

                int leadIdx = hold.indexOf(leadArea.getId());

                hold.add(leadIdx + 1, id);
            }
        }

        mCacheElementsOrdered = hold;
    }

    /**
     * Moves an element, and the elements of all areas entangled with it, into the above-artwork
     * list. If its area cannot be read, only the element itself is added.
     */
    protected void doRenderAboveArtwork(IRenderElement pRenderElement) {
        if (pRenderElement == null) {
            return;
        }

        List<Area> allAreasEntangled = null;

        try {
            allAreasEntangled = mAreaHelper.getAllEntangledAreas(getData().getArea(pRenderElement.getId()));
        } catch (Throwable t) {

        }

        synchronized (mRenderAboveArtwork) {
            mRenderAboveArtwork.add(pRenderElement);

            if (allAreasEntangled != null) {
                for (Area pAreaIt : allAreasEntangled) {
                    IRenderElement pSI = getRenderElement(pAreaIt.getId());
                    if (pSI != null) {
                        mRenderAboveArtwork.add(pSI);
                    }
                }
            }
        }
    }

    /**
     * Removes the element and then, one at a time, every drawing whose lead is that element or
     * that has no lead. The scan restarts after each removal because the list is changed while it
     * is being iterated.
     */
    protected void doNotRenderAboveArtwork(IRenderElement pRenderElement) {
        synchronized (mRenderAboveArtwork) {
            mRenderAboveArtwork.remove(pRenderElement);

            boolean repeat = false;

            do {
                repeat = false;
                Iterator<IRenderElement> iterator = mRenderAboveArtwork
                        .iterator();
                while (iterator.hasNext()) {
                    IRenderElement e = iterator.next();
                    if (!(e instanceof RE_Drawing)) {
                        continue;
                    }

                    Area leadArea = ((RE_Drawing) e).getLeadArea();
                    if (leadArea == null || leadArea.getId()
                            .equals(pRenderElement.getId())) {
                        mRenderAboveArtwork.remove(e);
                        repeat = true;
                        break;
                    }
                }
            } while (repeat);
        }
    }

    /**
     * Starts dragging an element toward another group: it moves above the artwork and gets a swap
     * element that follows the dot rect on screen. An empty element without entangled areas is not
     * dragged.
     */
    public void setSwapDiffGroup(String pAreaId, String pTargetId, final RectF pDotRect) {
        IRenderElement dragged = getRenderElement(pTargetId);
        if (dragged == null || !(dragged instanceof AbsRenderElement)) {
            return;
        }

        if (dragged.isEmpty()) {
            Area area = getData().getArea(pTargetId);

            if (area == null || area.getMarkers().get(
                    Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0) {
                return;
            }
        }

        doRenderAboveArtwork(dragged);

        dragged
                .setSwapRenderElement(createSwapRenderElement(pTargetId, pDotRect));
    }

    /**
     * Swap target built from a window-space rect. Each getter converts at call time, so it follows
     * the current view matrix: a dot 120 px wide at scale 2 gives a width of 60 view units. It has
     * no rotation, full alpha and no placeholder.
     */
    protected ISwapElement createSwapRenderElement(String pTargetId, final RectF pDotRect) {
        ISwapElement swap = new ISwapElement() {

            @Override
            public float getSwapWidth() {
                return pDotRect.width() / mViewMatrixS;
            }

            @Override
            public float getSwapTop() {
                return convertWindowYToViewY(pDotRect.top);
            }

            @Override
            public float getSwapLeft() {
                return convertWindowXToViewX(pDotRect.left);
            }

            @Override
            public float[] getInnerMatrix() {
                return null;
            }

            @Override
            public float getSwapHeight() {
                return pDotRect.height() / mViewMatrixS;
            }

            @Override
            public Object getSwapHolder() {
                return null;
            }

            @Override
            public float getSwapRotation() {
                return 0;
            }

            @Override
            public float getSwapAlpha() {
                return 255;
            }

            @Override
            public boolean isSwapPlaceholderEnabled() {
                return false;
            }

        };

        return swap;
    }

    /**
     * Undoes a swap, restoring the saved order first. Returns early when an element exists but is
     * not an AbsRenderElement. Without a target, only the source's animations are reset. An empty,
     * non-entangled target, hidden by setSwapSameGroup, is shown again; in the other cases the
     * source is shown again.
     */
    public void clearSwap(String pAreaIdSource, String pAreaIdTarget, boolean pResetElementAnimations) {

        IRenderElement source = getRenderElement(pAreaIdSource);
        if (source != null && !(source instanceof AbsRenderElement)) {
            return;
        }

        IRenderElement target = pAreaIdTarget == null ? null : getRenderElement(pAreaIdTarget);
        if (target != null && !(target instanceof AbsRenderElement)) {
            return;
        }

        List<String> orderedBackup = mCacheElementsOrderedBackup;
        if (orderedBackup != null) {
            mCacheElementsOrdered = orderedBackup;
            mCacheElementsOrderedBackup = null;
        }

        if (target == null) {
            if (source != null) {
                source.resetAnimations();
                source.disableContentRemAnim();
            }
        } else if (target.isEmpty()) {
            Area targetArea = getData().getArea(pAreaIdTarget);
            if (mAreaHelper.getFirstEntangledArea(targetArea) == null) {

                if (source != null) {
                    source.clearSwapRenderElement();

                    if (pResetElementAnimations) {
                        source.resetAnimations();
                    }
                }

                target.clearSwapRenderElement();
                target.setVisible(true);
                target.resetAnimations();
            } else {

                if (source != null) {
                    source.clearSwapRenderElement();
                    source.setVisible(true);

                    if (pResetElementAnimations) {
                        source.resetAnimations();
                    }
                }

                target.clearSwapRenderElement();
            }
        } else {
            if (source != null) {
                source.clearSwapRenderElement();
                source.setVisible(true);

                if (pResetElementAnimations) {
                    source.resetAnimations();
                }
            }

            target.clearSwapRenderElement();
        }
    }

    /**
     * Restores the saved order, then clears swap links and restores visibility for each listed id
     * that has an element.
     */
    public void clearSwap(boolean pResetElementAnimations, String... pAreaIds) {
        List<String> orderedBackup = mCacheElementsOrderedBackup;
        if (orderedBackup != null) {
            mCacheElementsOrdered = orderedBackup;
            mCacheElementsOrderedBackup = null;
        }

        for (String s : pAreaIds) {
            IRenderElement reSwap = getRenderElement(s);
            if (reSwap != null) {
                reSwap.clearSwapRenderElement();
                reSwap.setVisible(true);

                if (pResetElementAnimations) {
                    reSwap.resetAnimations();
                }
            }
        }
    }

    /**
     * Each id must have a cached element.
     */
    public void resetAnimations(String... pAreaIds) {
        for (String s : pAreaIds) {

            IRenderElement reSwap = getRenderElement(s);
            reSwap.resetAnimations();

        }
    }

    /**
     * Switches the element to effect preview mode on a GCD task and returns false when no element
     * exists; the element must be an RE_Image. The caller locks the element's preparation meta
     * lock, and the task takes it over with takeFrom and signals. The caller therefore returns
     * only once the task owns the lock. The task cancels running preparation, enables the preview,
     * unlocks and queues a cached prepare.
     */
    public boolean enableEffectsPreview(final String pLeadId, final int pEffectIndex) {

        Log.d(getClass(), "enableEffectsPreview " + pLeadId);
        boolean result = true;
        try {
            mEffectPreviewRE = null;

            final IRenderElement renderElement = getRenderElement(pLeadId);
            if (renderElement == null) {
                result = false;
                return result;
            }

            mEffectPreviewRE = (RE_Image) renderElement;

            final TransferableLock preparationMetaLock = mEffectPreviewRE
                    .getPreparationMetaLock();

            preparationMetaLock.lock();
            final SimpleCondition condition = new SimpleCondition();
            final Thread thread = Thread.currentThread();

            try {
                GCD.submit("enableEffectPreview", () -> {
                    preparationMetaLock.takeFrom(thread);
                    condition.signal();

                    try {
                        cancelPreparation(mEffectPreviewRE);
                        mEffectPreviewRE.enableEffectsPreview(
                                pEffectIndex);
                    } finally {
                        preparationMetaLock.unlock();
                    }

                    prepareRenderElement(mEffectPreviewRE, true, mViewMatrixS);
                    return true;
                });

                condition.awaitUninterruptibly();
            } finally {
                preparationMetaLock.unlock();
            }
        } finally {
            Log.d(getClass(), "end enableEffectsPreview" + pLeadId);
        }

        return result;
    }

    /**
     * Polls every millisecond until the element's cancelPreparation reports nothing left to
     * cancel; interrupts are printed and the loop keeps going.
     */
    public void cancelPreparation(IRenderElement renderElement) {
        Log.d(getClass(), "Cancelling preparation of " + renderElement.getId());
        while (renderElement.cancelPreparation()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(getClass(), "Cancelled preparation of " + renderElement.getId());
    }

    /**
     * Uses the same lock handoff as enableEffectsPreview and returns true once the task owns the
     * lock, before the preview is disabled. The element must be an RE_Image.
     */
    public boolean disableEffectsPreview(final String pLeadId) {

        mEffectPreviewRE = null;

        final IRenderElement renderElement = getRenderElement(pLeadId);
        if (renderElement == null) {
            return false;
        }

        final TransferableLock preparationMetaLock = renderElement
                .getPreparationMetaLock();

        preparationMetaLock.lock();

        final Thread thread = Thread.currentThread();
        final SimpleCondition condition = new SimpleCondition();

        GCD.submit("cancelPreparation", () -> {
            preparationMetaLock.takeFrom(thread);
            condition.signal();

            try {

                cancelPreparation(renderElement);

                return ((RE_Image) renderElement)
                        .disableEffectsPreview();
            } finally {
                preparationMetaLock.unlock();
            }

        });

        condition.awaitUninterruptibly();
        preparationMetaLock.unlock();

        return true;
    }

    /**
     * Reuses an existing render element for the area during an invalidation: stops its empty
     * placeholder, refreshes its loading state, schedules its refresh at the render order and
     * puts it into the new model under the key.
     */
    public Result<None, Err<?>> reuseRenderElement(IRenderElement re, Area area, int index, HashMap<String, IRenderElement> newModel, String id) {
        // Elements that are not AbsRenderElement are only put into the new model.
        if (re instanceof AbsRenderElement) {
            AbsRenderElement abs = (AbsRenderElement) re;
            abs.disableShowEmptyPlaceholderTillAnimStops();

            abs.setForceDrawLoadingPlaceholder(area.getMarkerHelper()
                    .hasAreaFlag(Markers.AreaFlag.LOADING));

            scheduleRefresh(area, (AbsRenderElement) re, index);
        }
        synchronized (newModel) {
            newModel.put(id, re);
        }

        return Result.none();
    }

    /**
     * Applies only while an effect preview element is set.
     */
    public void setEffectPreviewSplitterPos(float pSplitterPos) {
        RE_Image effectPreviewRE = mEffectPreviewRE;
        if (effectPreviewRE != null) {
            effectPreviewRE.setEffectPreviewSplitPos(pSplitterPos);
        }
    }

    /**
     * Queues the update for the current preview element; ignored when there is none.
     */
    public void updateEffectPreview(List<FilterSettings> pFilterSettings) {
        RE_Image effectPreviewRE = mEffectPreviewRE;
        if (effectPreviewRE != null) {
            updateEffectPreview(effectPreviewRE, pFilterSettings);
        }
    }

    /**
     * Null settings turn the border preview off for every element, not just the selection.
     * Otherwise only the selected element gets the preview, and listeners are told only when
     * something is selected.
     */
    public void updateBorderPreviewForSelection(BorderSettings pBorderSettings) {
        if (pBorderSettings == null) {
            disableBorderPreview();
            return;
        }

        if (mSelectedArea != null) {
            synchronized (mCacheElementsLock) {
                IRenderElement selected = mCacheElements.get(mSelectedArea);
                if (selected != null) {
                    selected.setBorderSettingsPreview(
                            pBorderSettings);
                }
            }

            if (mListenerOnInvalidated != null) {
                mListenerOnInvalidated.onInvalidated();
            }
        }
    }

    /**
     * Null settings turn the preview off; otherwise every cached element gets it and listeners are
     * told.
     */
    public void updateBorderPreviewForAll(BorderSettings pBorderSettings) {
        if (pBorderSettings == null) {
            disableBorderPreview();
            return;
        }

        synchronized (mCacheElementsLock) {
            for (IRenderElement element : mCacheElements.values()) {
                element.setBorderSettingsPreview(pBorderSettings);
            }
        }

        if (mListenerOnInvalidated != null) {
            mListenerOnInvalidated.onInvalidated();
        }
    }


    public void disableBorderPreview() {
        synchronized (mCacheElementsLock) {
            for (IRenderElement element : mCacheElements.values()) {
                element.setBorderSettingsPreview(null);
            }
        }

        if (mListenerOnInvalidated != null) {
            mListenerOnInvalidated.onInvalidated();
        }
    }

    public void enableCreateAnimations() {
        mEnableCreateAnim = true;
    }

    public void disableCreateAnimations() {
        mEnableCreateAnim = false;
    }

    public void enableDestroyAnimations() {
        mEnableDestroyAnim = true;
    }

    /**
     * Affects prepare jobs queued by assemble until a frame asks for no redraw.
     */
    public void disablePrepareCacheInNextDraw() {
        mUsePrepareCache = false;
    }

    public void setDelayHighResJobs(boolean pDelay) {
        mDelayHighRes = pDelay;
    }

    /**
     * Locks the element's preparation and records the calling thread; each call needs an
     * unlockPreparation for the same id on the same thread. Missing ids are ignored.
     */
    public void lockPreparation(String areaId) {
        IRenderElement re;
        synchronized (mCacheElementsLock) {
            re = mCacheElements.get(areaId);
        }

        if (re == null) {
            return;
        }

        re.lockPreparation();

        PreparationLock entry = new PreparationLock();
        entry.lockingThread = Thread.currentThread();
        entry.renderElement = re;

        synchronized (mPrepLockedElements) {
            mPrepLockedElements.add(entry);
        }
    }

    /**
     * Releases the newest entry for the id taken by the calling thread, so nested locks unwind in
     * reverse order. With no such entry, it logs a state error with a stack trace.
     */
    public void unlockPreparation(String areaId) {
        synchronized (mPrepLockedElements) {
            for (int i = mPrepLockedElements.size() - 1; i >= 0; i--) {
                PreparationLock entry = mPrepLockedElements.get(i);

                if (entry.renderElement.getId().equals(areaId) && entry.lockingThread.equals(Thread.currentThread())) {
                    mPrepLockedElements.remove(i);
                    entry.renderElement.unlockPreparation();
                    return;
                }
            }
        }

        Log.e(getClass(), "No locking entry found! This is likely a state-error!", new Throwable());
    }

    /**
     * For every image whose file belongs to the given data source, drops its prepare-cache entry
     * and high-resolution data and queues a prepare that bypasses the prepare cache. The elements
     * are copied out of the map first, so prepares are queued outside the lock.
     */
    public void forceInvalidateDataSource(String pDataSourceId) {
        List<IRenderElement> values = new ArrayList<IRenderElement>(128);
        synchronized (mCacheElementsLock) {
            values.addAll(mCacheElements.values());
        }

        for (IRenderElement e : values) {
            if (e instanceof RE_Image) {
                RE_Image img = (RE_Image) e;

                Id file = img.getFile();
                if (file != null && pDataSourceId.equals(file.getDataSourceId())) {
                    ((RE_Image) e).removeFromPrepareCache();
                    ((RE_Image) e).clearHighRes();
                    prepareRenderElement(e, false, mViewMatrixS);
                }
            }
        }
    }

    /**
     * Counts nested delays: true increments, false decrements and wakes the waiting prepare jobs
     * when the count reaches zero. Calls must be paired. With two overlapping invalidations the
     * count goes 1, 2, 1, 0, and only the second release wakes the jobs.
     */
    public void setDelayLowRes(boolean pValue) {

        if (pValue) {
            mDelayLowRes.incrementAndGet();
        } else {
            synchronized (mDelayLowRes) {
                if (mDelayLowRes.decrementAndGet() == 0) {
                    mDelayLowRes.notifyAll();
                }
            }
        }
    }

    /**
     * Does nothing when the value is unchanged; otherwise reapplies the settings to every cached
     * element under the lock.
     */
    public void setEmptyPlaceholdersEnabled(boolean pEnabled) {
        if (pEnabled == mEmptyPlaceholdersEnabled) {
            return;
        }

        synchronized (mCacheElementsLock) {
            mEmptyPlaceholdersEnabled = pEnabled;
            Iterator<IRenderElement> iterator = mCacheElements
                    .values().iterator();

            while (iterator.hasNext()) {
                IRenderElement next = iterator.next();
                applySpecificSettings(next);
            }
        }
    }

    /**
     * Applied to each new element and on demand to all cached ones; here content animations of
     * AbsRenderElement are turned off.
     */
    protected void applySpecificSettings(IRenderElement next) {
        next.setDrawEmptyPlaceholders(mEmptyPlaceholdersEnabled);
        next.setDrawEmptyBorders(mEmptyBordersEnabled);

        if (next instanceof AbsRenderElement) {
            ((AbsRenderElement) next).setEnableContentAnim(false);
        }
    }

    /**
     * Area info is not used by this engine; these three overrides do nothing.
     */
    @Override
    public void addAreaInfo(Area pArea, IAreaInfoProvider.IAreaInfo pInfo) {

    }

    @Override
    public void remAreaInfo(String pAreaId) {

    }

    @Override
    public void clearAreaInfos() {

    }

    /**
     * Passes the update on to the area's cached element; missing ids are ignored.
     */
    @Override
    public void updateEntangledAreas(String pAreaId) {
        IRenderElement re = null;

        synchronized (mCacheElementsLock) {
            re = mCacheElements.get(pAreaId);
        }

        if (re != null) {
            re.updateEntangledAreas();
        }
    }

    public void setIgnoreLoadingElements(boolean pIgnoreLoadingElements) {
        mIgnoreLoadingElements = pIgnoreLoadingElements;
    }

    /**
     * Needed after setEmptyBordersEnabled, which does not reach existing elements on its own.
     */
    public void reapplySpecificSettings() {
        synchronized (mCacheElementsLock) {
            Iterator<IRenderElement> iterator = mCacheElements
                    .values().iterator();

            while (iterator.hasNext()) {
                IRenderElement next = iterator.next();
                applySpecificSettings(next);
            }
        }
    }

    /**
     * Same effect as invalidateArea.
     */
    public void forceUpdate(String pId) {
        IRenderElement re = null;

        synchronized (mCacheElementsLock) {
            re = mCacheElements.get(pId);
        }

        if (re instanceof AbsRenderElement) {
            ((AbsRenderElement) re).setForceUpdate(true);
        }
    }

    public boolean isEmptyBordersEnabled() {
        return mEmptyBordersEnabled;
    }

    public void setEmptyBordersEnabled(boolean pEnabled) {
        mEmptyBordersEnabled = pEnabled;
    }

    /**
     * Hook run before each assemble pass, outside its try block.
     */
    protected void onBeginAssembleElements(ICanvas pCanvas) {

    }

    /**
     * Hook run at the end of each assemble pass, from its finally block.
     */
    protected void onEndAssembleElements(ICanvas pCanvas) {

    }
}
