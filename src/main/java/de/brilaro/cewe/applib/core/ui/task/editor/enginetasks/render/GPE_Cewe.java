/*
 * Renders one small preview bitmap per project group on a single low-priority worker, stores each
 * in a persistent image cache keyed by project id plus group name, and hands them to draw through
 * a fixed-size RAM ring. createGroupPreviews must run first: it sets the preview size and starts a
 * render pass, and until then draw does nothing and getPreview throws. invalidateGroupPreview
 * compares a group's content hash against the one recorded during the last pass; on a change it
 * drops the persistent entry, empties the RAM ring and schedules one delayed pass. mCacheLock
 * guards the ring, the hash map and cache writes, and groups with no cached preview are drawn as a
 * loading placeholder.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import android.util.Pair;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageCache;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageCacheKVStoreAndroid;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidPaint;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Responsible for the GroupPreview Engine tasks, but NOT for rendering the final image!
 *
 * @param <PrjDocument>
 */
public class GPE_Cewe<PrjDocument extends ProjectDocument> implements IGroupPreviewEngine<ICanvas, IPaint, GroupId> {

    /**
     * One worker thread, so submitted render passes queue and run one after another in submission
     * order.
     */
    private final ExecutorService       mThreadPoolRenderPreviews;
    /**
     * Source of every bitmap, canvas and paint this class creates.
     */
    private       IGraphics             mGraphics;
    private final PRE_Cewe              mEngineRenderPreview;
    private final CWProject<PrjDocument> mProject;
    /**
     * Null until createGroupPreviews runs; draw checks it to return early and getPreview checks it
     * to throw.
     */
    private Integer mPreviewWidth;
    private Integer mPreviewHeight;
    private IPaint mPreviewTextPaint;
    /**
     * Persistent store addressed by getKeyShort; its entries survive eviction from the RAM ring
     * and are reused by later passes.
     */
    private ImageCache mPreviewCache;
    /**
     * to DISABLE the cache ONLY in debugging for rendering testing this can be set to true. It should normally
     * always be {@code false} !
     */
    private final static boolean DEBUG_DISABLE_CACHE = false;
    /**
     * Called from the render worker for each group, not from the UI thread.
     */
    private IGroupPreviewEngine.PreviewEngineListener mListener;
    /**
     * Cache as fifo.
     */
    private final Pair<GroupId, IBitmap>[] mRAMCache;
    /**
     * Next ring slot to fill; it wraps modulo the ring length, so the oldest inserted preview is
     * replaced first.
     */
    private int             mRAMCacheIdx;
    private IBitmap         loadingBitmap;
    private IPaint          mLoadingPaint;
    /**
     * Color filled into every preview and placeholder before anything is drawn on it.
     */
    private int             mBackgroundColor;
    private UIController    mUiController;
    /**
     * Read by draw and checked before each group of a render pass, so a pass stops at the next
     * group after destroy.
     */
    private boolean         mDestroyed       = false;
    /**
     * Group id to getKeyLong value from the last pass; a present key also marks the group as
     * already processed.
     */
    private HashMap<GroupId, Integer> mLongKeys = new HashMap<>(); // mapping groupids to its long key to find a
    // changed key
    private Object mCacheLock = new Object();   // used to sync access of cache

    /**
     * This class is responsible for all tasks that should only be handled in this engine!
     *
     * @param uiController
     * @param engineRenderPreview
     * @param project
     * @param cacheSize            how many images should be cached in RAM.
     * @param backgroundProperties
     */
    public GPE_Cewe(UIController uiController, PRE_Cewe engineRenderPreview, CWProject<PrjDocument> project,
            int cacheSize, int backgroundProperties) {
        mGraphics = uiController.getGraphicsForEngines();

        mUiController = uiController;

        mEngineRenderPreview = engineRenderPreview;
        // Binds the renderer to the same project before any pass can call drawGroupPreview.
        engineRenderPreview.setProject(project);
        mProject = project;

        // Minimum priority keeps preview rendering from competing with UI work.
        mThreadPoolRenderPreviews = Executors.newFixedThreadPool(1, new NamedThreadFactory(
                "rendering group previes", Thread.MIN_PRIORITY, true));

        // The constant is false, so the persistent cache is always created.
        if (!DEBUG_DISABLE_CACHE) {
            mPreviewCache = new ImageCacheKVStoreAndroid("PersistentCacheElements");
        }

        // cacheSize must be at least 1, because getCachedPreview takes the index modulo this
        // length.
        mRAMCache = new Pair[cacheSize];
        mRAMCacheIdx = 0;

        mBackgroundColor = backgroundProperties;

        // Decoded once and reused for every loading placeholder.
        loadingBitmap = AndroidBitmap
                .decodeResource(uiController.getContext(), R.drawable.storyboard_loading);
        mLoadingPaint = new AndroidPaint();
        mLoadingPaint.setAntiAlias(true);
    }

    @Override
    public void draw(ICanvas canvas, IPaint paint, GroupId id) {
        if (mPreviewWidth == null || mDestroyed) { // not initialized yet
            return;
        }

        // Holding the lock keeps the RAM ring from changing between fetching the preview and
        // checking who owns it.
        synchronized (mCacheLock) {
            IBitmap preview = getPreview(null, id);
            canvas.drawBitmap(preview, 0, 0, paint);
            // A bitmap not held in the ring is a placeholder made only for this call, so it is
            // freed after drawing; ring bitmaps stay alive for reuse.
            if (getPreviewCacheRAM(id) != preview) {
                preview.destroy();
            }
        }
    }

    @Override
    public void createGroupPreviews(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;

        // Black, 12dp text paint, prepared together with the preview size.
        mPreviewTextPaint = mGraphics.createPaint();
        mPreviewTextPaint.setColor(0xFF000000);
        mPreviewTextPaint.setTextSize((float) UIProperties.dipToPix(12f));

        // Every call queues a full pass; groups already in the persistent cache are skipped inside
        // it.
        renderPreviews();
    }

    /**
     * Renders a preview of every group. The progress will be reported to the engine listeners.
     */
    final void renderPreviews() {

        // After destroy has called shutdownNow, submit would be rejected, so the pass is simply
        // not queued.
        if (!mThreadPoolRenderPreviews.isShutdown()) { // prevent app crash

            mThreadPoolRenderPreviews.submit(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    try {
                        // The group list is read once, so groups added during a pass are picked up
                        // by the next pass.
                        final List<Group> groups = mProject.getModel().get().getGroups();
                        final int count = groups.size();

                        for (int i = 0, size = groups.size(); i < size; ++i) {
                            if (mDestroyed) { // are we still alive?
                                return null;
                            }
                            Group group = groups.get(i);

                            String key = getKeyShort(group.getId());

                            // we don't care if a cache entry can not be written ..
                            if (!mPreviewCache.hasImage(key, null)) {
                                // Groups already in the persistent cache are not re-rendered here;
                                // stale entries are removed by invalidateGroupPreview, which then
                                // makes the next pass render them again.
                                try {
                                    final IBitmap bmp = mGraphics
                                            .createBitmap(mPreviewWidth, mPreviewHeight);
                                    final ICanvas canvas = mGraphics.createCanvas(bmp);

                                    // Background is filled first so areas the renderer leaves
                                    // transparent show it.
                                    canvas.drawColor(mBackgroundColor);
                                    mEngineRenderPreview
                                            .drawGroupPreview(canvas, group.getId(), mPreviewWidth,
                                                    mPreviewHeight, null);
                                    // The local bitmap is destroyed right after the write; draw
                                    // later reads the preview back through getCachedPreview.
                                    putCachedPreview(group.getId(), bmp);
                                    bmp.destroy();
                                } catch (Throwable t) {
                                    // A failure for one group is logged and the loop continues
                                    // with the next group.
                                    Log.e(getClass(), "failed creating " + "preview for group: " + i, t);
                                }
                            }

                            // reporting progress
                            if (mListener != null) {
                                // Progress is i/count, so with 4 groups the reports are 0, 0.25,
                                // 0.5 and 0.75.
                                float progress = (float) i / (float) count;
                                mListener.onPreviewCreated(group.getId(), progress);
                            }

                            // this section is to detect, if there was a change to a group since its creation
                            // 1. get longkey
                            int longKey = getKeyLong(group);

                            // 2. save (or overwrite old key)
                            synchronized (mCacheLock) {
                                // Recorded even when the preview came from the cache or failed to
                                // render, so later invalidations have a hash to compare against.
                                mLongKeys.put(group.getId(), longKey);
                            }
                        }
                    } catch (Throwable t) {
                        // Interrupts caused by shutdownNow end the pass quietly; any other error
                        // is rethrown into the executor's task result.
                        if (Interrupt.traceContainsInterrupt(t)) {// thread got interrupted due to shutdown.
                        // this is ok ..
                        } else {
                            throw t;
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Runs asynchronously inside mThreads, so destroy can interrupt it. Outcomes: unchanged hash
     * does nothing; a deleted group only loses its persistent entry; a changed or unseen group
     * also clears the whole RAM ring and schedules a re-render.
     */
    @Override
    public void invalidateGroupPreview(final GroupId groupId) {

        // FIXME when this is called as fast as possible
        // ALL caches should be deleted at least once (if cache should be invalidated)

        Forked.forkInto(mThreads, () -> {
            boolean wasCachedPreviously;
            boolean groupStillExists;
            int newKey;

            try {
                // 1. check, if the group WAS cached previously
                synchronized (mCacheLock) {
                    // A group never processed by a pass counts as changed, even if it exists.
                    wasCachedPreviously = mLongKeys.containsKey(groupId);
                }

                // The model stays locked while existence and hash are read, so both describe the
                // same state of the group.
                synchronized (mProject.getModel().get()) {
                    // 2. check, if the group still exists
                    groupStillExists = mProject.getModel().get().hasGroup(groupId);

                    // 3. if group still exists, get new long key
                    newKey = 0; // empty for nonexistant groups
                    // The hash is computed only when it will be compared; otherwise it stays 0 and
                    // is never used, because the check below needs both flags.
                    if (groupStillExists && wasCachedPreviously) {
                        newKey = getKeyLong(mProject.getModel().get().getGroup(groupId));
                    }
                }

                // The stored Integer is unboxed and compared with newKey; e.g. 1234 stored and
                // 1234 computed means the preview is still valid and nothing is removed.
                synchronized (mCacheLock) {
                    // 3. check cached groups
                    if (wasCachedPreviously && // WAS cached previously,
                            groupStillExists && // still exists
                            mLongKeys.get(groupId) == newKey) // and has not changed
                    {
                        return;
                    } else {
                        // Dropping the persistent entry makes the next pass render this group
                        // again.
                        mPreviewCache.removeImage(getKeyShort(groupId));

                        if (!groupStillExists) {
                            return;
                        } else { // new group
                            // remove from RAM cache
                            for (int i = 0, size = mRAMCache.length; i < size; i++) {
                                // Every slot is cleared and its bitmap destroyed, not only this
                                // group's.
                                Pair<GroupId, IBitmap> p = mRAMCache[i];
                                if (p != null) {
                                    p.second.destroy();
                                }
                                mRAMCache[i] = null;
                            }

                            // 4. trigger re-render-thread
                            synchronized (mRunRenderPreviewLock) {
                                // Only one runnable may be pending, so a burst of invalidations
                                // within the delay collapses into a single pass.
                                if (mRunRenderPreviews == null) {
                                    mRunRenderPreviews = new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (mRunRenderPreviewLock) {
                                                // Cleared before the pass is queued, so an
                                                // invalidation arriving later can schedule a fresh
                                                // one.
                                                mRunRenderPreviews = null;
                                                renderPreviews();
                                            }
                                        }
                                    };

                                    // One second delay on the UI controller gives further edits
                                    // time to arrive before rendering starts.
                                    mUiController.postDelayed(mRunRenderPreviews, 1000);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Interrupts from destroy are expected and swallowed; any other error is rethrown.
                if (Interrupt.traceContainsInterrupt(t)) {
                    // thread got interrupted due to shutdown. this is ok ..
                } else {
                    throw t;
                }
            }
        });

    }

    /**
     * to make reRenderger save
     */
    Object mRunRenderPreviewLock = new Object();
    /**
     * make sure to only trigger rerendering once ..
     */
    Runnable mRunRenderPreviews;
    /**
     * For async and unified management of threads of subThreads
     */
    private ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), getClass().getName());

    @Override
    public void setListener(IGroupPreviewEngine.PreviewEngineListener listener) {
        // The render worker reads this field once per group, so a new listener takes effect from
        // the next group.
        mListener = listener;
    }

    /**
     * Interrupts and flags first, then finishes cleanup on a separate forked thread so the caller
     * does not block.
     */
    @Override
    public synchronized void destroy() {
        // Interrupting first stops pending invalidation work before the cached bitmaps are freed.
        mThreads.interrupt();

        mDestroyed = true;

        // Interrupts a running pass and drops queued ones; later renderPreviews calls see
        // isShutdown and return.
        mThreadPoolRenderPreviews.shutdownNow();

        Forked.fork(() -> {
            try {
                // May block while the thread group dies, which is why it runs in the forked
                // thread.
                Interrupt.killThreadGroup(mThreads);
            } catch (InterruptedException e) {
                // nothing to do
            }

            // The renderer is destroyed only after the invalidation threads have been killed.
            if (mEngineRenderPreview != null) {
                mEngineRenderPreview.destroy();
            }

            // TODO if rerendering is in progress we should wait until it is complete, then
            // destroy it and then terminate the stuff async. in the background

            for (int i = 0, size = mRAMCache.length; i < size; i++) {
                // Ring bitmaps are freed here, after draw has been disabled by mDestroyed.
                Pair<GroupId, IBitmap> p = mRAMCache[i];
                if (p != null) {
                    p.second.destroy();
                }
            }
        });
    }

    /**
     * Perform the required decoding to retrieve the requested image
     *
     * @param convert    Bitmap to indicate which resources to load. Content and size does not matter
     */
    private synchronized IBitmap getCachedPreview(IBitmap convert, GroupId requestedGroupId) {
        // Looks in the RAM ring first, then the persistent cache; a persistent hit is added to the
        // ring at mRAMCacheIdx, replacing whatever occupied that slot.
        String key = getKeyShort(requestedGroupId);

        IBitmap ret = null;

        synchronized (mCacheLock) {
            // A ring hit returns a bitmap still owned by the ring, so callers must not destroy it.
            if ((ret = getPreviewCacheRAM(requestedGroupId)) != null) {
                return ret;
            }

            ret = mPreviewCache.getImage(key, null);

            if (ret != null) {
                // The displaced bitmap is freed because the ring is its only holder.
                if (mRAMCache[mRAMCacheIdx] != null) {
                    mRAMCache[mRAMCacheIdx].second.destroy();
                }

                // With 3 slots and index 2, the entry lands in slot 2 and the index becomes 3 % 3
                // = 0.
                mRAMCache[mRAMCacheIdx++] = new Pair<GroupId, IBitmap>(requestedGroupId, ret);
                mRAMCacheIdx %= mRAMCache.length;
            }

            return ret;
        }
    }

    /**
     * Linear scan comparing ids with ==, so only the same GroupId instance matches; callers hold
     * mCacheLock.
     */
    private IBitmap getPreviewCacheRAM(GroupId requestedGroupId) {
        for (int i = 0, size = mRAMCache.length; i < size; i++) {
            Pair<GroupId, IBitmap> p = mRAMCache[i];
            if (p != null && p.first == requestedGroupId) {
                return p.second;
            }
        }
        return null;
    }

    /**
     * The lock serializes this write with the reads in getCachedPreview and the removals in
     * invalidateGroupPreview.
     */
    private void putCachedPreview(GroupId groupId, IBitmap preview) {
        String key = getKeyShort(groupId);

        synchronized (mCacheLock) {
            // we don't care if the cache write fails ..
            mPreviewCache.putImage(key, null, null, preview, false);
        }
    }

    /**
     * Project id directly followed by the group name, so the same project and group map to the
     * same persistent entry across passes.
     */
    private final String getKeyShort(GroupId id) {
        return mProject.getId() + id.name();
    }

    /**
     * Content hash of a group: starting from 37, each value v is folded in as i = 37 * i + v with
     * ordinary int overflow wrapping. For each area in sorted order it covers geometry and
     * rotation, then content for the first matching area type. E.g. one area with left 0.0f gives
     * 37 * 37 + 0 = 1369 after the first step.
     */
    private final int getKeyLong(Group g) {

        int i = 37;

        // Document then group are locked in this order so the areas cannot change while being
        // hashed.
        synchronized (g.getParentDocument()) {
            synchronized (g) {

                for (Area a : g.getSortedAreas()) {
                    // Bit patterns are hashed, so any change in a float value, even 0.0 versus
                    // -0.0, changes the key.
                    i = 37 * i + Float.floatToIntBits(a.getLeft());
                    i = 37 * i + Float.floatToIntBits(a.getTop());
                    i = 37 * i + Float.floatToIntBits(a.getWidth());
                    i = 37 * i + Float.floatToIntBits(a.getHeight());
                    i = 37 * i + Float.floatToIntBits(a.getRotation());

                    if (a.hasAbstraction(AreaImage.class)) {
                        AreaImage areaImage = a.getAbstraction(AreaImage.class);

                        if (areaImage.getImage() == null) {
                            // An image area without an image contributes only its geometry;
                            // continue skips straight to the next area.
                            continue;
                        }

                        i = 37 * i + areaImage.getImage().hashCode();

			/* hashing image-modification (filter, ...) */
                        List<FilterSettings> modifications = areaImage.getImageEffects();
                        if (modifications != null) {
                            for (FilterSettings configuredFilter : modifications) {
                                i = 37 * i + configuredFilter.hashCode();
                            }
                        }

			/* hashing position and size */
                        float[] imageMatrix = new float[9];
                        // The image's 3x3 matrix is hashed too, so panning or scaling the image
                        // inside its frame changes the key.
                        areaImage.getImageMatrix(imageMatrix);
                        for (int m = 0; m < imageMatrix.length; m++) {
                            i = 37 * i + Float.floatToIntBits(imageMatrix[m]);
                        }

                    } else if (a.hasAbstraction(AreaHtml.class)) {
                        AreaHtml areaHtml = a.getAbstraction(AreaHtml.class);

                        if (areaHtml.getMarkup() == null) {
                            continue;
                        }

                        // i * 37 is the same as 37 * i, so this step matches the other areas.
                        i = i * 37 + areaHtml.getMarkup().hashCode();
                    } else if (a.hasAbstraction(AreaDrawing.class)) {
                        AreaDrawing areaDrawing = a.getAbstraction(AreaDrawing.class);

			/* hashing position and size */
                        {
                            float[] drawingMatrix = new float[9];
                            // The matrix is hashed before the emptiness check, so an empty drawing
                            // still contributes its matrix.
                            areaDrawing.getDrawingMatrix(drawingMatrix);
                            for (int m = 0; m < drawingMatrix.length; m++) {
                                i = 37 * i + Float.floatToIntBits(drawingMatrix[m]);
                            }

                            if (areaDrawing.isEmpty()) {
                                continue;
                            }

                            // The drawing's string form stands for its content in the hash.
                            i = i * 37 + areaDrawing.getDrawing().toString().hashCode();
                        }
                    } else if (a.hasAbstraction(AreaSVG.class)) {
                        AreaSVG areaSVG = a.getAbstraction(AreaSVG.class);
                        if (areaSVG.getSVG() == null) {
                            continue;
                        }

                        i = i * 37 + areaSVG.getSVG().hashCode();
                    } else if (a.hasAbstraction(AreaSVGCalendarium.class)) {
                        // Reached only when the area has no AreaSVG abstraction, since the
                        // branches are tried in order and only the first match is hashed.
                        AreaSVGCalendarium areaSVG = a.getAbstraction(AreaSVGCalendarium.class);
                        if (areaSVG.getSVG() == null) {
                            continue;
                        }

                        i = i * 37 + areaSVG.getSVG().hashCode();
                    } else if (a.hasAbstraction(AreaProductionBackground.class)) {
                        AreaProductionBackground areaProdBckg = a.getAbstraction(AreaProductionBackground.class);
                        if (areaProdBckg.getBackground() == null) {
                            continue;
                        }

                        // An area matching none of the types contributes only its geometry.
                        i = i * 37 + areaProdBckg.getBackground().hashCode();
                    }
                }

                return i;
            }
        }
    }

    /**
     * Fills the background, then stretches the loading image into the preview inset 5dp on each
     * side; with a 200x150 preview and 5dp = 10px, dst is (10, 10, 190, 140).
     */
    private void drawLoadingPreview(ICanvas loadingPreviewCanvas, GroupId groupId) {
        loadingPreviewCanvas.drawColor(mBackgroundColor);

        // Make sure to only draw as big image as preview is allowed .. (savety)
        Rect src = new Rect(0, 0, loadingBitmap.getWidth(), loadingBitmap.getHeight());
        Rect dst = new Rect(0 + UIProperties.dipToPix(5f), 0 + UIProperties.dipToPix(5f),
                mPreviewWidth - UIProperties.dipToPix(5f), mPreviewHeight - UIProperties.dipToPix(5f));
        loadingPreviewCanvas.drawBitmap(loadingBitmap, src, dst, mLoadingPaint);
    }

    /**
     * Returns the cached preview if there is one, otherwise a placeholder drawn into convert, or
     * into a new bitmap when convert is null.
     */
    private IBitmap getPreview(IBitmap convert, GroupId groupId) {
        if (mPreviewWidth == null) {
            throw new IllegalStateException("You have to preload the group previews first by calling " +
                    "preloadGroupPreviews");
        }

        IBitmap loadExistingBitmap = getCachedPreview(convert, groupId);

        if (loadExistingBitmap != null) {
            return loadExistingBitmap;
        }

        // Nothing already cached -> render a new loading image in this bitmap
        if (convert == null) {
            convert = mGraphics.createBitmap(mPreviewWidth, mPreviewHeight);
        } else {
            // A supplied target must match the preview size exactly, since the placeholder layout
            // uses mPreviewWidth and mPreviewHeight.
            if (convert.getWidth() != mPreviewWidth || convert.getHeight() != mPreviewHeight) {
                throw new IllegalStateException(
                        "Size of preview and convert bitmap is not " + "the same.");
            }
        }

        ICanvas loadingPreviewCanvas = mGraphics.createCanvas(convert);
        drawLoadingPreview(loadingPreviewCanvas, groupId);

        return convert;
    }
}
