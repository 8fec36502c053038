/*
 * Draws the photobook decoration around the editor canvas. For the cover it adds shadows beside
 * the spine; for an inner double page it adds the inner spine fold plus stacked page-fold strips
 * on both sides, with more strips on the side that holds more pages. setGroupId (or
 * setProjectGroup) must run whenever the shown group changes: it sets the cover, first-page and
 * last-page flags, the relative book position, and predicted strip widths used for padding before
 * anything is drawn. Each strip shows a slice of a neighbouring page's background, rendered into
 * cached, reference-counted bitmaps. These are built synchronously, or on a small executor when a
 * completion listener is registered.
 */
package de.brilaro.cewe.book.render;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.UtilCanvas;

import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import std.datasource.abstractions.dao.Id;

public class ArtworkDrawerPhotobook extends ArtworkDrawer{

    private final static int MAX_COUNT_OF_BORDER_LINES = 5;
    private final BookEditor mBookEditor;

    /**
     * Derived in setGroupId as the current logical page number divided by the last double page's,
     * e.g. 3 / 10 gives 0.3; it drives both fold counts and the inner spine width.
     */
    private float mBookPosition; // Zahl zwischen 0 und 1

    /**
     * Total pixel width of the fold strips on each side; predicted by setGroupId, replaced by the
     * real drawn width in drawForeground, and read by the padding getters.
     */
    private int mWidthBorderRight = 0;
    private int mWidthBorderLeft = 0;
    private GroupId mCurrentGroup;
    /**
     * Inner spine rectangle of the cover; it stays unfilled until drawBackground first finds it
     * empty (left not below right).
     */
    private RectF mRectSpine;
    private IBitmap mBmpPageFoldLeft;
    private IBitmap mBmpPageFoldRight;
    private IBitmap mBmpInnerSpineLeft;
    private IBitmap mBmpInnerSpineRight;
    private IGraphics mGraphics;
    private boolean mIsOnFirstPage;
    private boolean mIsOnLastPage;
    private boolean mIsOnCover;
    /**
     * Scratch rectangles reused by drawInnerSpine on every draw instead of allocating new ones.
     */
    private RectF mRFdst = new RectF();
    private Rect mRsrc = new Rect();

    private UtilCanvas.Tileable mTileable = new UtilCanvas.Tileable();

    /**
     * Both paints are created lazily under the lock on this and then shared by all later draws.
     */
    protected IPaint mBackgroundBitmapPaint;
    protected IPaint mPageBackgroundPaint;

    /**
     * initBitmaps must run before setGroupId, because setGroupId multiplies fold counts by the
     * page-fold bitmap widths.
     */
    public ArtworkDrawerPhotobook(IGraphics graphics, CWResources resources, BookEditor bookEditor,
                                  float imageSpaceToMillimetres) {
        super(graphics, resources, imageSpaceToMillimetres);
        mBookEditor = bookEditor;
        mRectSpine = new RectF();
        mGraphics = graphics;
        initBitmaps(resources, imageSpaceToMillimetres);
        setGroupId(bookEditor.getDocument().getEditorSettings().getActiveGroup());
    }

    /**
     * The fold width is 2 dip divided by the passed factor, e.g. 6 px / 0.5 = 12 px; both fold
     * shadows are scaled to that width and 200 dip high, while the inner spine bitmaps are kept at
     * decoded size.
     */
    private void initBitmaps(CWResources resources, float factorMillimetresToImageSpace) {
        RuntimeContext.Screen screen = RuntimeContext.getInstance().getScreens().get(0);
        int pageFoldWidthPx = (int) (screen.dipToPix(2) / factorMillimetresToImageSpace);

        IBitmap rawPageFoldLeftBitmap = decode("prj_shadow_pagefold_left.png");
        mBmpPageFoldLeft = UtilBitmap.createBitmap(rawPageFoldLeftBitmap,
                pageFoldWidthPx,
                screen.dipToPix(200),
                true);
        // createBitmap can hand back the same instance, so the raw bitmap is freed only when a
        // separate scaled copy was made.
        if (mBmpPageFoldLeft != rawPageFoldLeftBitmap) {
            rawPageFoldLeftBitmap.destroy();
        }

        IBitmap rawPageFoldRightBitmap = decode("prj_shadow_pagefold_right.png");
        mBmpPageFoldRight = UtilBitmap.createBitmap(rawPageFoldRightBitmap,
                pageFoldWidthPx,
                screen.dipToPix(200),
                true);
        if (mBmpPageFoldRight != rawPageFoldRightBitmap) {
            rawPageFoldRightBitmap.destroy();
        }

        mBmpInnerSpineLeft = decode("photobook_pagefold_left.png");
        mBmpInnerSpineRight = decode("photobook_pagefold_right.png");
    }

    @Override
    public void drawBackground(ICanvas canvas, RectF clip, RectF canvasRect, float paddingLeft, float paddingTop,
                               float groupSpineDstWidth,
                               float groupSpineSmallestPos) {
        // The spine rectangle is read from the document only while it is still empty, so a changed
        // cover spine needs an explicit updateSpineRect call.
        if (mRectSpine.left >= mRectSpine.right) {
            updateSpineRect();
        }

        super.drawBackground(canvas, clip, canvasRect, paddingLeft, paddingTop, groupSpineDstWidth, groupSpineSmallestPos);
    }

    /**
     * Copies the inset of the cover's spine-cut plane into the existing spine rectangle, without
     * allocating a new one.
     */
    public void updateSpineRect() {
        de.brilaro.cewe.wdyppm.v1.Rect innerSpineRect = mBookEditor.getDocument()
                .getPlane(GroupId.Cover, PlaneType.CoverSpineCut).getInset();
        mRectSpine.set(innerSpineRect.getLeft(),
                innerSpineRect.getTop(),
                innerSpineRect.getRight(),
                innerSpineRect.getBottom());
    }

    /**
     * Zeichnet den Rand des Projektes (dunkle Schatten) sowie die Falze
     */
    @Override
    public void drawForeground(ICanvas canvas, RectF clip, RectF canvasRect, float paddingLeft, float paddingTop,
                               float groupSpineDstWidth, float groupSpineSmallestPos) {
        int width;
        int left;
        int top;
        int right;
        int bottom;

        // Called first, so every decoration drawn below paints on top of what it draws.
        drawClipping(canvas, canvasRect, paddingLeft, paddingTop, groupSpineDstWidth, groupSpineSmallestPos);

        // Reset here so the cover branch leaves both widths at zero; padding then consists of the
        // shadow bitmaps alone.
        mWidthBorderLeft = 0;
        mWidthBorderRight = 0;

        if (mIsOnCover) {
            int mBookSpineStart = (int) (mRectSpine.left);
            int mBookSpineEnd = (int) (mRectSpine.right);
            int mBookHeight = (int) canvasRect.bottom;

            // Schatten des Buchdeckels links der Innenseite des Rückens
            right = mBookSpineStart;
            // The left shadow ends exactly at the spine start and the right one starts at the
            // spine end, both spanning from y 0 to the canvas bottom.
            left = right - this.mBmpShadowLeft_Center.getWidth();
            top = 0;
            bottom = mBookHeight;
            mTileable.stretchHorTileVerExactly(mBmpShadowLeft_Center, canvas, left, top, right, bottom, null);

            // Schatten des Buchdeckels rechts der Innenseite des Rückens
            left = mBookSpineEnd;
            right = left + this.mBmpShadowRight_Center.getWidth();
            top = 0;
            bottom = mBookHeight;
            mTileable.stretchHorTileVerExactly(mBmpShadowRight_Center, canvas, left, top, right, bottom, null);
        } else {
            width = (int) canvasRect.width();
            final int height = (int) canvasRect.height();

            // The spine is centred on the canvas middle; in the first half of the book (position
            // below 0.5) rightSide is true, which selects the left spine bitmap.
            drawInnerSpine(canvas, width / 2, 0, height, mBookPosition < 0.5f);

            if (!mIsOnFirstPage) {
                // An welcher Stelle auf der Y-Achse steht das Buch
                float yPosition = mBookPosition * 10 * 0.5f;

                // Falzverdoppelung links (Buchanfang)
                int numFoldsLeft = Math.max(Math.round(yPosition), 1);
                // Starts at x 0 and grows into negative coordinates, so the strips lie left of the
                // canvas inside the padding.
                mWidthBorderLeft = drawOpenBookBorderLeft(canvas,
                        0,
                        0,
                        height,
                        numFoldsLeft);
            }

            if (!mIsOnLastPage) {
                // An welcher Stelle auf der Y-Achse steht das Buch
                float yPosition = (1 - mBookPosition) * 10 * 0.5f;

                // Falzverdoppelung rechts (Buchende)
                int numFoldsRight = Math.max(Math.round(yPosition), 1);
                // Starts at the canvas right edge and grows rightwards.
                mWidthBorderRight = drawOpenBookBorderRight(canvas,
                        (int) canvasRect.width(),
                        0,
                        height,
                        numFoldsRight);
            }
        }

        // Receives the strip widths measured in this same call, which are zero on the cover.
        drawShadows(canvas, mWidthBorderLeft, mWidthBorderRight, (int) canvasRect.left, (int) canvasRect.top,
                (int) canvasRect.right, (int) canvasRect.bottom);
    }

    @Override
    public int getPaddingLeft() {
        // Valid before the first draw only because setGroupId predicts the border widths with the
        // same formula drawForeground uses.
        return mWidthBorderLeft + mBmpShadowLeft_Center.getWidth();
    }

    @Override
    public int getPaddingRight() {
        return mWidthBorderRight + mBmpShadowRight_Center.getWidth();
    }

    public int getWidthBorderRight() {
        return mWidthBorderRight;
    }

    /**
     * Groups are compared by identity with the editor's first and last double page.
     */
    public void setGroupId(GroupId groupId) {
        mIsOnCover = groupId == GroupId.Cover;
        mIsOnFirstPage = groupId == mBookEditor.getFirstDoublePage();
        mIsOnLastPage = groupId == mBookEditor.getLastDoublePage();

        mBookPosition = groupId.getLogicalPageNumber() / (float) mBookEditor.getLastDoublePage().getLogicalPageNumber();

        mWidthBorderLeft = 0;
        mWidthBorderRight = 0;

        // Repeats drawForeground's fold-count formula so the padding is right before drawing, e.g.
        // 2 folds at 12 px give 24 px.
        if (!mIsOnFirstPage) {
            // An welcher Stelle auf der Y-Achse steht das Buch
            float yPosition = mBookPosition * 10 * 0.5f;
            mWidthBorderLeft = Math.max(Math.round(yPosition), 1) * mBmpPageFoldLeft.getWidth();
        }

        if (!mIsOnLastPage) {
            // An welcher Stelle auf der Y-Achse steht das Buch
            float yPosition = (1 - mBookPosition) * 10 * 0.5f;
            mWidthBorderRight = Math.max(Math.round(yPosition), 1) * mBmpPageFoldRight.getWidth();
        }
        // Stored last; getNeighbourGroup looks up neighbours relative to this group.
        mCurrentGroup = groupId;
    }

    /**
     * Returns null when the editor has no background area for that side of the group.
     */
    protected Id getBackgroundImageId(GroupId groupId, boolean rightSide) {
        AreaProductionBackground background;

        if (rightSide)
            background = mBookEditor.getRightBackgroundArea(groupId, false);
        else
            background = mBookEditor.getLeftBackgroundArea(groupId, false);

        if (background == null) return null;

        return background.getBackground();
    }

    /**
     * Renders the slice of a background that a fold strip shows into a bitmap sized like
     * measurements, and stores it in renderData. It returns null when there is no area or no
     * image, or when the entry was released meanwhile; other failures are logged and also give
     * null.
     */
    protected BackgroundRenderData generateBackgroundRenderData(IGraphics graphics, BackgroundRenderData renderData, GroupId groupId, boolean rightSide, RectF measurements) throws InterruptedException {
        AreaProductionBackground background;

        if (rightSide)
            background = mBookEditor.getRightBackgroundArea(groupId, false);
        else
            background = mBookEditor.getLeftBackgroundArea(groupId, false);

        if (background == null) return null;

        try {
            // Locked because the asynchronous path holds this entry's monitor while registering
            // it.
            synchronized (renderData) {
                renderData.rightSide = rightSide;
                renderData.backgroundId = background.getBackground();
            }

            // Deklariere eine Arbeitskopie von measurements um evtl. Änderungen durchführen zu können
            RectF measurementsCopy = new RectF();

            // je nachdem auf welcher Seite wird gejobbt?
            if (rightSide) {
                RectF measurementsBackground = mBookEditor.getDocument().getPlaneBounds(groupId,
                        PlaneType.RightPageCut);

                measurementsCopy.set(measurements);
                // The slice sits at the outer edge of the right page, e.g. a plane right edge of
                // 300 and a strip width of 12 give 288 to 300; the left side always starts at 0.
                measurementsCopy.left = measurementsBackground.right - measurements.width();
                measurementsCopy.right = measurementsBackground.right;
                measurementsCopy.top = 0;
                measurementsCopy.bottom = measurementsBackground.bottom;
            } else {
                RectF measurementsBackground = mBookEditor.getDocument().getPlaneBounds(groupId, PlaneType.LeftPageCut);
                measurementsCopy.set(measurements);
                measurementsCopy.left = 0;
                measurementsCopy.right = measurements.width();
                measurementsCopy.top = 0;
                measurementsCopy.bottom = measurementsBackground.bottom;

            }

            Interrupt.check();

            IMatrix transformAreaLocal = graphics.createMatrix();
            transformAreaLocal.setTranslate(background.getArea().getLeft(), background.getArea().getTop());

            float[] innerBackgroundArray = background.getAlignment().getInnerMatrix(mBookEditor.getDSPool(),
                    background);
            IMatrix innerBackgroundMatrix = graphics.createMatrix();
            innerBackgroundMatrix.setValues(innerBackgroundArray);

            // Area translation and inner alignment are combined, then inverted, so the page-space
            // slice can be mapped back into background bitmap pixels.
            IMatrix transformGlobal = graphics.createMatrix();
            transformGlobal.preConcat(transformAreaLocal);
            transformGlobal.preConcat(innerBackgroundMatrix);

            IMatrix invertedMatrix = graphics.createMatrix();
            transformGlobal.invert(invertedMatrix);
            RectF mBitmapDst = new RectF(measurementsCopy);
            invertedMatrix.mapRect(mBitmapDst);
            // Left and top are truncated and right and bottom rounded up, so partly covered pixels
            // are still sampled.
            Rect mBitmapSrc = new Rect((int) mBitmapDst.left, (int) mBitmapDst.top, (int) Math.ceil(mBitmapDst
                    .right), (int) Math.ceil(mBitmapDst.bottom));

            Interrupt.check();

            Id backgroundId = background.getBackground();

            if (backgroundId != null) {

                IBitmap rawmBackgroundBitmap = UtilBitmap.decodeBitmap(graphics,
                        mBookEditor.getDSPool(),
                        backgroundId,
                        Scale.none()).get();

                Interrupt.check();

                IPaint mPaintTransparent = graphics.createPaint();
                mPaintTransparent.setFilterBitmap(true);
                // The translate moves measurements onto the cache origin, so the mapped source
                // region fills the whole cache bitmap.
                IBitmap cache = graphics.createBitmap((int) measurements.width(), (int) measurements.height());
                ICanvas cacheCanvas = cache.getGraphics().createCanvas(cache);

                cacheCanvas.translate(-measurements.left, -measurements.top);
                cacheCanvas.drawBitmap(rawmBackgroundBitmap, mBitmapSrc, measurements, mPaintTransparent);
                // The full decoded image is freed at once; only the slice in the cache is kept.
                rawmBackgroundBitmap.destroy();
                synchronized (renderData) {
                    // A count of zero or less means the cache dropped the entry while it was
                    // rendering, so the new bitmap has no owner and is freed.
                    if (renderData.refcnt <= 0) {
                        cache.destroy();
                        return null;
                    }
                    renderData.setBitmapBuffer(cache);
                    renderData.setBitmapRect(new Rect(0, 0, cache.getWidth(), cache.getHeight()));
                }
                return renderData;
            }
            return null;
        } catch (Throwable t) {
            // Interrupt.rethrow gets the throwable first; whatever it lets through is logged and
            // null is returned.
            Interrupt.rethrow(t);
            Log.e(getClass(), t);
        }
        return null;
    }

    /**
     * The cache list owns one reference to every entry it holds.
     */
    protected void addBackgroundCache(BackgroundRenderData gen) {
        synchronized (mBackgroundsCache) {
            gen.addRef();
            mBackgroundsCache.add(gen);
        }
    }

    /**
     * Findet den Hintergrund mit NUR der entsprechenden Id in den gespeicherten Hintergründen traversierend
     */
    protected BackgroundRenderData refBackgroundCache(Id bgid, boolean rightSide) {
        synchronized (mBackgroundsCache) {
            for (BackgroundRenderData gen :mBackgroundsCache) {
                if (gen.rightSide != rightSide)
                    continue;
                if (Objects.equals(bgid, gen.backgroundId)) {
                    gen.addRef();
                    return gen;
                }
            }
        }
        return null;
    }

    /**
     * Drops the cache's reference; the entry destroys its bitmap when the count reaches zero.
     */
    protected void removeBackgroundCache(@Nonnull BackgroundRenderData gen) {
        if (gen!= null) {
            synchronized (mBackgroundsCache) {
                mBackgroundsCache.remove(gen);
                gen.release();
            }
        }
    }

    /**
     * A cached background slice with a manual reference count. Equality uses only side and
     * background id, which lets List.contains and List.remove match freshly built key objects
     * against cached entries.
     */
    static class BackgroundRenderData {
        boolean rightSide;
        Id backgroundId;
        Future prepareFuture;
        private IBitmap bitmapBuffer;
        private Rect bitmapRect;
        private int refcnt;

        public Rect getBitmapRect() {
            return bitmapRect;
        }

        public void setBitmapRect(Rect bitmapRect) {
            this.bitmapRect = bitmapRect;
        }

        public IBitmap getBitmapBuffer() {
            return bitmapBuffer;
        }

        public void setBitmapBuffer(IBitmap bitmapBuffer) {
            this.bitmapBuffer = bitmapBuffer;
        }

        /**
         * cancel(true) can interrupt a preparation still running, and the bitmap buffer is freed.
         */
        synchronized void destroy() {
            if (prepareFuture != null)
                prepareFuture.cancel(true);
            if (bitmapBuffer != null)
                bitmapBuffer.destroy();
        }

        synchronized void addRef() {
            refcnt++;
        }

        /**
         * The last release destroys the entry.
         */
        synchronized void release() {
            refcnt--;
            if (refcnt<=0) {
                destroy();
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BackgroundRenderData) {
                BackgroundRenderData other = (BackgroundRenderData) obj;
                if (rightSide != other.rightSide)
                    return false;
                return Objects.equals(backgroundId, other.backgroundId);
            }
            return false;
        }
    }

    /**
     * Guarded by its own monitor in every method that touches it.
     */
    List<BackgroundRenderData> mBackgroundsCache = new ArrayList<>();

    ExecutorService bgPrepPool = new ForkedExecutorService(2, null);
    /**
     * When non-null, getBackgroundCache prepares missing entries asynchronously and calls this
     * after each one finishes, e.g. to request a redraw.
     */
    Runnable onBackgroundPreparationFinished;

    protected void backgroundPreparationFinished() {
        // Read once into a local, so a concurrent reset to null cannot slip in between the check
        // and the call.
        Runnable listener = onBackgroundPreparationFinished;
        if (listener != null)
            listener.run();
    }

    public void setOnBackgroundPreparationFinished(Runnable onBackgroundPreparationFinished) {
        this.onBackgroundPreparationFinished = onBackgroundPreparationFinished;
    }

    /**
     * Returns a ready entry holding one reference for the caller, or null when there is no
     * background area, the entry is still being prepared, or asynchronous preparation has just
     * started.
     */
    protected BackgroundRenderData getBackgroundCache(IGraphics graphics, GroupId groupId, boolean rightSide,
                                                      RectF measurements) {
        AreaProductionBackground background;
        if (rightSide)
            background = mBookEditor.getRightBackgroundArea(groupId, false);
        else
            background = mBookEditor.getLeftBackgroundArea(groupId, false);
        if (background == null) return null;
        BackgroundRenderData cached = refBackgroundCache(background.getBackground(), rightSide);
        if (cached != null) {
            // still being prepared asynchronously
            if (cached.prepareFuture!=null) {
                // Gives back the reference refBackgroundCache took, since nothing is returned to
                // the caller.
                cached.release();
                return null;
            }
            return cached;
        }
        if (onBackgroundPreparationFinished == null) {
            BackgroundRenderData gen = new BackgroundRenderData();
            // Synchronous path: the cache's reference is taken first so the refcnt check inside
            // generation passes, and the caller gets a second reference afterwards.
            addBackgroundCache(gen);
            try {
                if (generateBackgroundRenderData(graphics, gen, groupId, rightSide, measurements)==null) {
                    removeBackgroundCache(gen);
                    return null;
                }
                gen.addRef();
            } catch (InterruptedException ex) {
                removeBackgroundCache(gen);
                Thread.currentThread().interrupt();
                return null;
            }
            return gen;
        }
        BackgroundRenderData gen = new BackgroundRenderData();
        // Holding the entry's monitor keeps the task from running until prepareFuture and the
        // cache registration are both in place; a non-null prepareFuture is what marks the entry
        // as unfinished to other lookups.
        synchronized (gen) {
            gen.rightSide = rightSide;
            gen.backgroundId = getBackgroundImageId(groupId, rightSide);
            gen.prepareFuture = bgPrepPool.submit(()->{
                // wait until the submitting thread has finished registering the entry
                synchronized(gen) {
                }
                try {
                    if (generateBackgroundRenderData(graphics, gen, groupId, rightSide, measurements)==null) {
                        // A null result is turned into an exception so it takes the same
                        // cache-removal path as a failure.
                        throw new InterruptedException();
                    }
                    // Clearing the future marks the entry ready, so the next getBackgroundCache
                    // call returns it.
                    gen.prepareFuture = null;
                    backgroundPreparationFinished();
                } catch (Throwable e) {
                    removeBackgroundCache(gen);
                    if (Interrupt.traceContainsInterrupt(e)) return;
                    Log.e(getClass(), e);
                }
            });
            // Asynchronous entries carry only the cache's reference until a later lookup adds one.
            addBackgroundCache(gen);
        }
        return null;
    }

    /**
     * Keeps only entries for neighbour offsets -5 to 4; negative offsets count as left pages, zero
     * and positive as right pages, matched by side and id through equals.
     */
    protected void prepareBackgroundCache() {
        ArrayList<BackgroundRenderData> neededBackgrounds = new ArrayList<>(16);
        for (int i = -5; i < 5; i++) {
            GroupId nGroupId = getNeighbourGroup(i);
            if (nGroupId == null) continue;
            boolean rightSide = i >= 0;
            AreaProductionBackground background;
            if (rightSide)
                background = mBookEditor.getRightBackgroundArea(nGroupId, false);
            else
                background = mBookEditor.getLeftBackgroundArea(nGroupId, false);
            if (background == null) continue;
            BackgroundRenderData dat = new BackgroundRenderData();
            dat.rightSide = rightSide;
            dat.backgroundId = background.getBackground();
            neededBackgrounds.add(dat);
        }
        synchronized (mBackgroundsCache) {
            // Iterates backwards so removing an entry does not skip the next one; the nested lock
            // on the same list is reentrant.
            for (int i = mBackgroundsCache.size()-1; i >= 0; i--) {
                BackgroundRenderData dat = mBackgroundsCache.get(i);
                if (!neededBackgrounds.contains(dat))
                    removeBackgroundCache(dat);
            }
        }
    }

    /**
     * Draws the cached slice stretched into measurements and releases the caller's reference in
     * finally. Without a group, or with no slice ready yet (including one still being prepared),
     * the strip is filled white.
     */
    protected void drawOpenPageBackground(ICanvas canvas, GroupId groupId, boolean rightSide, RectF measurements) {

        BackgroundRenderData backgroundDataMatrix = null;
        boolean noBackground = (groupId == null);

        if (!noBackground)
            backgroundDataMatrix = getBackgroundCache(canvas.getGraphics(), groupId, rightSide, measurements);

        if (backgroundDataMatrix != null) {
            try {
                IPaint paint;
                synchronized (this) {
                    if (mBackgroundBitmapPaint == null) {
                        mBackgroundBitmapPaint = canvas.getGraphics().createPaint();
                        mBackgroundBitmapPaint.setFilterBitmap(true);
                    }
                    paint = mBackgroundBitmapPaint;
                }
                canvas.drawBitmap(backgroundDataMatrix.getBitmapBuffer(),
                        backgroundDataMatrix.getBitmapRect(),
                        measurements,
                        paint);
            } finally {
                backgroundDataMatrix.release();
            }
        } else {
            noBackground = true;
        }

        if (noBackground) {
            // es gibt keinen Hintergrund, also leer stellen
            IPaint paint;
            synchronized (this) {
                if (mPageBackgroundPaint == null) {
                    mPageBackgroundPaint = canvas.getGraphics().createPaint();
                }
                paint = mPageBackgroundPaint;
            }
            // Colour and style are set on every call because the paint object is shared.
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(IPaint.Style.FILL);
            canvas.drawRect(measurements, paint);
        }
    }

    /**
     * Offsets the current group's index in the editor's group list, e.g. index 1 with dir -2 gives
     * -1 and thus null; null is also returned when the current group is not in the list.
     */
    GroupId getNeighbourGroup(final int dir) {
        List<GroupId> groupIDs = mBookEditor.getGroupIDs();
        int li = groupIDs.indexOf(mCurrentGroup);

        if (li < 0) return null;

        int ni = li + dir;
        if (ni < 0) return null;
        if (ni >= groupIDs.size()) return null;

        return groupIDs.get(ni);
    }

    /**
     * left is the right edge of the stack, e.g. with 12 px strips and two folds they cover -12 to
     * 0 (neighbour -1) and -24 to -12 (neighbour -2), and 24 is returned.
     */
    public int drawOpenBookBorderLeft(ICanvas canvas, int left, int top, int bottom, int numFolds) {
        int width = mBmpPageFoldLeft.getWidth();
        left -= width;
        int drawnWidth = 0;
        for (int i = 0; i < numFolds; i++) {
            drawOpenPageBackground(canvas, getNeighbourGroup(-1 - i), false, new RectF(left, top,
                    left + width, bottom));
            mTileable.stretchHorTileVerExactly(mBmpPageFoldLeft,
                    canvas,
                    left,
                    top,
                    left + width,
                    bottom,
                    null);
            drawnWidth += width;
            left -= width;
        }
        return drawnWidth;
    }

    /**
     * Strips go outward from right, the n-th one showing the right page of neighbour +n; the
     * returned value is numFolds times the bitmap width.
     */
    public int drawOpenBookBorderRight(ICanvas canvas, int right, int top, int bottom, int numFolds) {
        int width = mBmpPageFoldRight.getWidth();
        int drawnWidth = 0;
        for (int i = 0; i < numFolds; i++) {
            drawOpenPageBackground(canvas, getNeighbourGroup(1 + i), true, new RectF(right, top,
                    right + width, bottom));
            mTileable.stretchHorTileVerExactly(mBmpPageFoldRight,
                    canvas,
                    right,
                    top,
                    right + width,
                    bottom,
                    null);
            drawnWidth += width;
            right += width;
        }

        return drawnWidth;
    }

    /**
     * Zeichnet den inneren Falz eines Buches
     */
    public void drawInnerSpine(ICanvas canvas, float centerX, float top, float bottom, boolean rightSide) {
        IBitmap spineBmp;
        if (rightSide)
            spineBmp = mBmpInnerSpineLeft;
        else
            spineBmp = mBmpInnerSpineRight;

        // 1. wieviel soll gezeichnet werden?
        float percentSlide = 0;
        if (rightSide) {
            percentSlide = 1f - mBookPosition;
        } else {
            percentSlide = mBookPosition;
        }

        float drawnWidth = (centerX / 6f) * percentSlide;

        // 2. Position des echten Bitmaps auf der Leinwand eintragen
        mRsrc.set(0, 0, spineBmp.getWidth(), spineBmp.getHeight());
        mRFdst.set(centerX - drawnWidth, top, centerX + drawnWidth, bottom);

        // 3. Zeichnen
        canvas.drawBitmap(spineBmp, mRsrc, mRFdst, null);
    }

    /**
     * pageNo is not used; the group is switched first so the cache pruning works relative to the
     * new group.
     */
    @Override
    public void setProjectGroup(GroupId groupId, int pageNo) {
        setGroupId(groupId);
        prepareBackgroundCache();
    }

}
