/*
 * Renders one image area of a page: it decodes the area's file at a resolution derived from the
 * inner image matrix, runs the area's filter effects on it, cuts it with an optional SVG clip mask
 * and draws it through the inner matrix. Preparation (doPrepare, createPinnedBitmap) builds the
 * pinned bitmap that renderClipped draws later, while renderHighResSpecific decodes and draws a
 * larger bitmap directly when the pinned size is too small. When the file cannot be read,
 * getBitmap falls back to a stored preview and records the error, and empty areas draw a
 * placeholder, pre-masked when a clip mask exists. An effect preview mode keeps a second filter
 * stack that applies one effect to a copy of the pinned bitmap and shows it split against the
 * pinned image; the requested index is staged in mApplyEffectUpToNext and only copied into
 * mApplyEffectUpTo by the next doPrepare. The two filter stacks each have their own reentrant lock
 * and are handed to the destroy executor on teardown.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IColorMatrixColorFilter;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.SubBitmapIntrinsics;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.filter.FilterCreatesAlpha;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.FilterStack;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.ScaledBitmapSettings;
import com.brilaro.wdg.filter.SubBitmapIntrinsicSettings;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.applib.core.utils.FloatArray;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.ppm.PPMRImage;
import de.brilaro.cewe.ppm.PPMRObject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.EffectType;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidPaint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import std.Result;
import std.datasource.DS;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * Generic in RImage; getObject returns the render model, which is also cast to PPMRObject or
 * PPMRImage wherever the backing area is needed.
 */
public class RE_Image extends AbsRenderElementPinned<RImage> {

    final static boolean DEBUG = false;
    /* limits the number of clipmasks rendered at the same time */
    static Semaphore sClipMaskSemaphore = new Semaphore(2);
    /**
     * Shared, reference-counted masked placeholder for empty areas; read and replaced only through
     * the synchronized refMaskedEmptyPlaceholder and setMaskedEmptyPlaceholder, which adjust its
     * count.
     */
    MaskedBitmap mMaskedEmptyPlaceholder;
    /**
     * Built from the project in the constructor; used to find entangled areas and to look up inner
     * matrices for swap animations.
     */
    private AreaHelper mAreaHelper;
    /**
     * Optional source of stored previews; every fallback path checks it for null before use.
     */
    private ImagePreviews mImagePreviews;
    /**
     * Path of the file seen by the last doPrepare; a change resets the transparency cache and the
     * effect stack, and equality makes shouldDoPrepareAsUpdate return true.
     */
    private String mLastFilePath;
    /**
     * Source of the document model and the data-source pool used for area lookups, filter stack
     * origins and transparency checks.
     */
    private CWProject<? extends ProjectDocument> mProject;
    /**
     * Guards mEffectPreviewStack, mEffectPreviewSettings and the preview bitmap; it must be
     * reentrant because updateEffectPreview takes it again while already holding it, and doPrepare
     * holds it around that call too.
     */
    private ReentrantLock mEffectPreviewStackLock = new ReentrantLock(false);
    /**
     * Guards mEffectStack while it is created, run or destroyed, so destruction on the destroy
     * executor waits for a running effect pass.
     */
    private ReentrantLock mEffectStackLock = new ReentrantLock(false);
    /* stack used to render the effect preview */
    private FilterStack mEffectPreviewStack;
    /**
     * Effect list the preview stack runs; taken from the object in enableEffectsPreview and
     * replaced by updateEffectPreview when new settings are passed.
     */
    private List<FilterSettings> mEffectPreviewSettings;
    /**
     * Fraction of the width or height at which renderClipped splits the effect preview from the
     * pinned image; reset to the middle by each enableEffectsPreview.
     */
    private float mEffectPreviewSplitPos = 0.5f;
    /**
     * Latest effect-preview bitmap, published by reference so renderClipped can read it without
     * taking the preview lock; null means no split view is drawn.
     */
    private volatile IBitmap mEffectPreviewBitmapToRender;
    /**
     * Staged preview index: set by enableEffectsPreview and disableEffectsPreview and moved into
     * mApplyEffectUpTo by doPrepare; while non-null, applyEffectsIfAvailable skips the effect
     * pass.
     */
    private RefInt mApplyEffectUpToNext;
    /**
     * Stroke width of the loading wireframe, fixed to 1 in the constructor.
     */
    private int mPaintPlaceholderLoadingStrokeWidth;
    /**
     * Drawing mode for entangled areas; only consulted by drawPlaceholderEmpty when mEntangledArea
     * is set.
     */
    private DrawOnTopMode mDrawingOnTop = DrawOnTopMode.MODE_NONE;
    /**
     * True when the pinned bitmap came from a stored preview instead of the file; while set,
     * isHighResNeededSpecific returns false.
     */
    private boolean mUsingPreview = false;
    /**
     * Spinner animator used while no load progress is known; started on the main looper by
     * drawLoadingCircle and cancelled on destroy.
     */
    private ValueAnimator mAnimRotLoadingCircle = ValueAnimator.ofFloat(0, 360);

    /**
     * The object's own area when it carries entangled-set markers, otherwise null; refreshed by
     * getEntangledAreas.
     */
    private Area mEntangledArea = null;

    /**
     * Supplies download progress for the file; cleared on destroy, after which getLoadingProgress
     * returns null.
     */
    private URILoadProgressProvider mUriLoadProgressProvider;

    /* the effect stack is cached and recreated if the file changes */
    private Integer mApplyEffectUpTo;
    /**
     * Effects part of the last prepare key; written as a side effect of getPrepareKey.
     */
    private Integer mEffectsKey;
    /**
     * Filter stack for the full effect pass; created lazily inside applyEffectsIfAvailable and
     * destroyed when the file, the object or the effect list changes.
     */
    private FilterStack mEffectStack;
    /**
     * Cached result of isRenderBufferTransparent; null means it must be recomputed, and doPrepare
     * and updateRenderObject reset it.
     */
    private Boolean mIsTransparent;

    /**
     * Caches the parsed SVG mask and the two paints across applyClipmask calls of this element.
     */
    ClipmaskBuffer mMaskBuffer = new ClipmaskBuffer();

    /**
     * If true, this element wants to display all expensive effects
     */
    private boolean mExpensiveEffectsEnabled = true;

    /**
     * Loads image data, sizes and transparency information and provides the data-source pool.
     */
    private final ImageController mImageController;

    /**
     * Target inner matrix buffer; allocated only by resetAnimations and refilled from the object
     * in the frame and stop checks.
     */
    private float[] mAnimInnerMatrix;
    /**
     * Inner matrix of the element this one swaps in from, which is where an animation starts; null
     * until filled by onSetSwapRenderElement or lazily from the swap holder.
     */
    private float[] mAnimInnerMatrixPrevElem;

    /**
     * Bitmap drawn for empty areas, scaled to cover the area and optionally clip-masked.
     */
    private final IBitmap mPlaceholderImage;

    /**
     * Rotated full-resolution size of the current file or of its preview; drawing, the high-res
     * check and clip-mask scaling depend on it, and drawBitmapIntoCanvas draws nothing while it is
     * null.
     */
    private Dimension mOrigBmpSize;

    /**
     * The superclass receives the image controller's data-source pool, and the entangled state is
     * read once here and again on every object update.
     */
    public RE_Image(IGraphics graphics,
                    ImageCache cache,
                    ImageCache resultCache,
                    RImage obj,
                    ImageController imageController,
                    IBitmap placeholderImage,
                    URILoadProgressProvider uriLoadProgressProvider,
                    CWProject<? extends ProjectDocument> project,
                    /* may be null */ ImagePreviews imagePreviews) {
        super(graphics, cache, obj, resultCache, imageController.getDSPool());
        mImagePreviews = imagePreviews;
        mImageController = imageController;
        mPlaceholderImage = placeholderImage;
        mUriLoadProgressProvider = uriLoadProgressProvider;
        mProject = project;
        mPaintPlaceholderLoadingStrokeWidth = 1;
        mAreaHelper = AreaHelper.CreateWithProject(project);

        getEntangledAreas();
    }

    /**
     * Sets mEntangledArea to the object's area when its entangled-set marker has entries, reading
     * under the lock of the parent document; any failure during the lookup leaves it null.
     */
    void getEntangledAreas() {

        // Cleared first so that a failed lookup or an empty marker set leaves the area treated as
        // not entangled.
        mEntangledArea = null;

        try {
            synchronized (((PPMRObject) getObject()).getArea().getParentDocument()) {
                if (((PPMRObject) getObject()).getArea().getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() > 0)
                    mEntangledArea = ((PPMRObject) getObject()).getArea();

            }
        } catch (Exception e) {

        }
    }

    @Override
    public void updateEntangledAreas() {
        getEntangledAreas();
    }

    /**
     * @param c
     * @param bmp
     * @param mat      can be null, the inner image matrix is used then
     * @param resScale
     * @param p
     * @throws Exception
     */
    private void drawBitmapIntoCanvas(ICanvas c,
                                      /* may be null */ IBitmap bmp,
                                      /* may be null */ IMatrix mat,
                                      float resScale,
                                      /* may be null */ IPaint p)
            throws Exception {

        // A null bitmap draws nothing. Otherwise the bitmap is locked while drawing so it cannot
        // be destroyed underneath, and a destroyed bitmap or an unknown original size also draws
        // nothing.
        if (bmp == null) {
            if (bmp != null) {
                bmp.unlockBitmap();
            }

            return;
        }


        try {
            bmp.lockBitmap();
            if (bmp.isDestroyed()) {
                return;
            }
            // The inner matrix maps pixels of the original image, so the original size is needed
            // to map the possibly smaller decoded bitmap.
            Dimension bmpDim = mOrigBmpSize;
            if (bmpDim == null) {
                return;
            }

            float values[] = new float[9];
            if (mat == null) {
                mat = createMatrix();
                getInnerImageMatrix(values);
                mat.setValues(values);
            }

            /* Upscaling to original resolution */
            float past = (float) bmpDim.getWidth() / bmp.getWidth();
            // Pre-scaling maps decoded pixels back to original pixels before the inner matrix
            // applies: a 1000 px wide decode of a 4000 px wide original gets factor 4; the width
            // ratio is used for both axes.
            mat.preScale(past, past);
            // Post-scaling converts area units into output pixels at the requested resolution.
            mat.postScale(resScale, resScale);
            c.drawBitmap(bmp, mat, p);

        } finally {
            if (bmp != null) {
                bmp.unlockBitmap();
            }
        }
    }

    public Id getFile() {
        return getObject().getFile();
    }

    @Override
    public void setDrawingOnTop(DrawOnTopMode mode) {

        mDrawingOnTop = mode;

    }

    /**
     * Draws the empty-area placeholder turned to the area orientation, or for entangled areas only
     * changes the clip.
     */
    @Override
    protected void drawPlaceholderEmpty(final ICanvas c, float resScale, float w, float h) {

        // Entangled areas draw nothing in MODE_NONE; in the other modes they only alter the clip,
        // and in MODE_DRAW they leave even the clip alone.
        if (mEntangledArea != null) {

            if (mDrawingOnTop == DrawOnTopMode.MODE_NONE)
                return;
        }

        float width = w;
        float height = h;

        // Orientation is the element rotation plus the project rotation, snapped by UtilWDYPPM to
        // one of its orientations.
        UtilWDYPPM.Orientation or = UtilWDYPPM.Orientation.getOrientation(
                (int) (getRotation() + getPrjRot())
        );
        boolean swap = UtilWDYPPM.Orientation.isWidthHeightSwapped(or);
        float mWidth;
        float mHeight;
        // For sideways orientations the placeholder is laid out in the swapped size and then
        // rotated back into the area.
        if (swap) {
            mWidth = height;
            mHeight = width;
        } else {
            mWidth = width;
            mHeight = height;
        }

        /* calculate the srcRect for the placeholder empty */
        Rect srcRect = new Rect();
        // Selects the centred part of the placeholder image that covers the target size, like a
        // centre crop.
        Scale.scaleToFitOutside((int) mWidth, (int) mHeight).calculateSrcRect(
                new Dimension(mPlaceholderImage.getWidth(), mPlaceholderImage.getHeight()),
                Gravity.CENTER(),
                srcRect);

        /* calculates the rectangle to draw */

        RectF r = new RectF(0, 0, mWidth, mHeight);
        // Rotating by the negative orientation turns the placeholder upright relative to the page.
        int angle = -UtilWDYPPM.Orientation.getRotation(or);

        IPaint alpha = null;
        MaskedBitmap maskedBmp = null;
        try {
            // Takes a reference so that another thread replacing the masked placeholder cannot
            // destroy it while it is drawn; released in finally.
            maskedBmp = refMaskedEmptyPlaceholder();

            // A paint is needed only when the element is partly transparent; null draws opaque.
            // The masked bitmap is always drawn without it.
            if (getAlpha() < 255) {
                alpha = createPaint();
                alpha.setAlpha(getAlpha());
            }

            if (angle != 0) {
                // The canvas matrix is saved and restored instead of save/restore, so the clip
                // change made for entangled areas stays in effect after this method returns.
                IMatrix oldMatrix = c.getMatrix();
                try {

                    // Moves the swapped rectangle so its centre matches the area centre: a 300x200
                    // area lays out 200x300 and is shifted by (50, -50) before rotating.
                    if (swap) {
                        float diffX = (width - height) / 2f;
                        float diffY = (height - width) / 2f;
                        c.translate(diffX, diffY);
                    }

                    c.rotate(angle, r.centerX(), r.centerY());

                    // For entangled areas the rotated rectangle is cut out of the clip instead of
                    // drawing, except in MODE_DRAW.
                    if (mEntangledArea == null) {

                        if (maskedBmp == null) {
                            c.drawBitmap(mPlaceholderImage, srcRect, r, alpha);
                        } else {

                            // The masked bitmap was rendered at the swapped size times resScale,
                            // so scaling by that size over its pixel size fits it back onto the
                            // rectangle.
                            c.scale(mWidth / maskedBmp.maskedPlaceholderEmpty.getWidth(),
                                    mHeight / maskedBmp.maskedPlaceholderEmpty.getHeight());

                            c.drawBitmap(maskedBmp.maskedPlaceholderEmpty, 0, 0, null);
                        }
                    } else if (mDrawingOnTop != DrawOnTopMode.MODE_DRAW)
                        c.clipRect(r.left, r.top, r.right, r.bottom, IRegion.Op.DIFFERENCE);
                } finally {
                    c.setMatrix(oldMatrix);
                }
            } else {
                // Unrotated case: the same drawing, but entangled areas replace the clip with the
                // area rectangle instead of cutting it out.
                if (mEntangledArea == null) {

                    if (maskedBmp != null) {

                        // save and restore here undo only the scale applied for the masked bitmap.
                        c.save();
                        try {
                            c.scale(mWidth / maskedBmp.maskedPlaceholderEmpty.getWidth(),
                                    mHeight / maskedBmp.maskedPlaceholderEmpty.getHeight());

                            c.drawBitmap(maskedBmp.maskedPlaceholderEmpty, 0, 0, null);
                        } finally {
                            c.restore();
                        }
                    } else
                        c.drawBitmap(mPlaceholderImage, srcRect, r, alpha);

                } else if (mDrawingOnTop != DrawOnTopMode.MODE_DRAW)
                    c.clipRect(r.left, r.top, r.right, r.bottom, IRegion.Op.REPLACE);
            }

        } finally {
            if (maskedBmp != null)
                maskedBmp.delRef();
        }
    }

    /**
     * Adds the element's rotated bounds to the canvas clip with the given op; the canvas matrix is
     * restored afterwards but the clip change remains.
     */
    @Override
    public void addClipRect(ICanvas c, IRegion.Op op) {

        UtilWDYPPM.Orientation or = UtilWDYPPM.Orientation.getOrientation(
                (int) (getRotation() - getPrjRot())
        );
        UtilWDYPPM.Orientation.isWidthHeightSwapped(or);
        float mWidth = getWidth();
        float mHeight = getHeight();

        IMatrix oldMatrix = c.getMatrix();
        try {
            // Rotation is about the rounded centre after translating to the rounded top-left
            // corner, matching the element's own placement.
            float centerX = round(getWidth()) / 2;
            float centerY = round(getHeight()) / 2;
            c.translate(round(getLeft()), round(getTop()));
            c.rotate(getRotation(), centerX, centerY);
            RectF r = new RectF(0, 0, mWidth, mHeight);
            c.clipRect(r.left, r.top, r.right, r.bottom, op);
        } finally {
            c.setMatrix(oldMatrix);
        }
    }

    /**
     * Draws a wireframe and a progress circle; the flag from drawLoadingCircle tells the caller
     * whether another frame is wanted.
     */
    @Override
    protected boolean drawPlaceholderLoading(ICanvas c,
                                             float resScale) {
        long startMeasure = PerfCtr.startMeasure();
        try {
            IPaint paint = createPaintPlaceholderLoading();
            paint.setStrokeWidth(mPaintPlaceholderLoadingStrokeWidth);

            drawWireframe(c, resScale, paint, mPaintPlaceholderLoadingStrokeWidth);

            return drawLoadingCircle(c, resScale);
        } finally {
            PerfCtr.stopMeasure("drawPlaceholderLoading", startMeasure);
        }
    }

    /**
     * Draws a grey track and a white arc whose sweep is the load progress; when no progress is
     * known, a rotating animator supplies a fraction and true is returned so drawing repeats.
     */
    private boolean drawLoadingCircle(ICanvas c,
                                      float resScale) {
        Float loadingProgress = getLoadingProgress();
        boolean requestAnim;
        // Null progress means the provider is absent or has no value for the file; the spinner is
        // used then.
        if (loadingProgress == null) {
            if (mAnimRotLoadingCircle.isRunning()) {
                loadingProgress = mAnimRotLoadingCircle.getAnimatedFraction();
            } else {
                // Configures the animator and starts it on the main looper; its listener cancels
                // it once the element is no longer preparing.
                mAnimRotLoadingCircle.setRepeatMode(ValueAnimator.INFINITE);
                mAnimRotLoadingCircle.setDuration(500);
                mAnimRotLoadingCircle.addUpdateListener(valueAnimator -> {
                    if (!isPreparing()) {
                        valueAnimator.cancel();
                    }
                });
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    mAnimRotLoadingCircle.start();
                });
                // The first frame draws an empty arc until the animator is running.
                loadingProgress = 0f;
            }
            requestAnim = true;
        } else {
            // Known progress stops the spinner and no further frame is requested.
            if (mAnimRotLoadingCircle.isRunning()) {
                mAnimRotLoadingCircle.cancel();
            }
            requestAnim = false;
        }
        // Radius is the smaller of half the width, half the height and 25/resScale; at resScale 2
        // it is at most 12.5 area units, which is 25 output pixels.
        float cX = getWidth() / 2f;
        float cY = getHeight() / 2f;
        float radius = cX;
        radius = Math.min(radius, cY);
        radius = Math.min(25f / resScale, radius);
        RectF oval1 = new RectF(cX - radius, cY - radius, cX + radius, cY + radius);
        IPaint circpaint = mGraphics.createPaint();
        // Dividing by resScale keeps the strokes 8 and 4 output pixels wide at any zoom.
        circpaint.setStrokeWidth(8 / resScale);
        circpaint.setStyle(IPaint.Style.STROKE);
        circpaint.setAntiAlias(true);
        circpaint.setStrokeJoin(IPaint.Join.ROUND);
        // At full progress both arcs switch to colours with a lower alpha byte.
        if (loadingProgress >= 1f) {
            circpaint.setColor(0x504D4D4D);
        } else {
            circpaint.setColor(0xFF4D4D4D);
        }
        c.drawArc(oval1, 0, 360, false, circpaint);
        circpaint.setStrokeWidth(4 / resScale);
        if (loadingProgress >= 1f) {
            circpaint.setColor(0x50ffffff);
        } else {
            circpaint.setColor(0xFFffffff);
        }
        // Sweep is progress times 360 degrees starting at 0, so 0.25 draws a quarter arc.
        c.drawArc(oval1, 0, loadingProgress * 360, false, circpaint);

        return requestAnim;
    }

    /**
     * Returns null when no provider is set, which also holds after destroy.
     */
    protected final Float getLoadingProgress() {
        URILoadProgressProvider uriLoadProgressProvider = mUriLoadProgressProvider;
        if (uriLoadProgressProvider == null) {
            return null;
        }
        return uriLoadProgressProvider.getURILoadProgress(getObject().getFile());
    }

    /**
     * Detaches both filter stacks from their fields at once and destroys them on the destroy
     * executor, each under its own lock so a running effect pass finishes first.
     */
    @Override
    protected void doDestroy() {
        super.doDestroy();

        // The animator is cancelled on the main thread, where it was started.
        if (mAnimRotLoadingCircle.isRunning()) {
            main.run(() -> mAnimRotLoadingCircle.cancel());
        }

        mUriLoadProgressProvider = null;

        final FilterStack previewStack = mEffectPreviewStack;
        mEffectPreviewStack = null;

        final FilterStack stack = mEffectStack;
        mEffectStack = null;

        getDestroyExecutor().execute(() -> {

            /* destroy the preview stack */
            if (previewStack != null) {

                mEffectPreviewStackLock.lock();
                try {
                    previewStack.destroy();
                } finally {
                    mEffectPreviewStackLock.unlock();
                }
            }

            /* destroy the effect stack */
            if (stack != null) {

                mEffectStackLock.lock();
                try {
                    stack.destroy();
                } finally {
                    mEffectStackLock.unlock();
                }
            }
        });
    }

    /**
     * Computes once and caches whether the render buffer can contain transparency; a clip mask
     * sets the cache to true on every call.
     */
    @Override
    public boolean isRenderBufferTransparent() {
        if (mIsTransparent == null) {
            // Empty areas are treated as opaque.
            if (isEmpty()) {
                mIsTransparent = false;
            } else {
                boolean isTransparent;
                try {
                    // Any exception while checking the file counts as opaque; other throwables
                    // leave false cached and are rethrown.
                    isTransparent = ImageController.isTransparent(mProject.getDSPool(), getObject().getFile(), null);
                } catch (Exception e) {
                    isTransparent = false;
                } catch (Throwable t) {
                    mIsTransparent = false;
                    throw t;
                }
                mIsTransparent = isTransparent;
                List<FilterSettings> settings = getObject().getEffects();
                // Only an opaque file is refined by effects: the first effect with a known filter
                // decides, by whether it has the alpha-creating trait, and later effects are
                // ignored.
                if (!mIsTransparent && settings != null && settings.size() > 0) {
                    /* the first known filter decides */
                    for (FilterSettings setting : settings) {
                        final ImageFilterFactory.Filter filter = ImageFilterFactory.getFilter(setting.filterId().get());
                        if (filter != null) {
                            mIsTransparent = filter.getTraits().contains(FilterCreatesAlpha.class);
                            break;
                        }
                    }
                }
            }
        }
        if (hasClipmask()) {
            mIsTransparent = true;
        }
        return mIsTransparent;
    }

    /**
     * Builds a filter stack on GCD and blocks for it; the origin is the resolved file, or when
     * that fails, the full image size of a stored preview. Returns null when the task fails.
     */
    private FilterStack createFilterStack() throws EntityNotFoundException {
        try {
            return GCD.submit("createFilterStack", () -> {
                try {
                    DTO dto = mImageController.resolve(getObject().getFile());
                    return FilterStack.createWithOrigin(mProject.getDSPool(), dto);
                } catch (Throwable e) {
                    if (mImagePreviews == null)
                        throw e;

                    ImagePreview previewOf = mImagePreviews.getPreviewOf(getObject().getFile());
                    if (previewOf == null)
                        throw e;

                    return FilterStack.createWithOriginDimension(previewOf.getFullImageSize());
                }
            }).get();
        } catch (Exception e) {

            e.printStackTrace();

            return null;
        }
    }

    /**
     * enables the effect preview. The effects up to "applyEffectUpTo" will be pre-applied
     * and only "applyEffectUpTo + 1"`s effects will be rendered.
     */
    public boolean enableEffectsPreview(int applyEffectUpTo) {

        // Requesting the index that is already staged returns false without any change.
        if (mApplyEffectUpToNext != null)
            if (mApplyEffectUpToNext.val != null)
                if (mApplyEffectUpToNext.val == applyEffectUpTo)
                    return false;

        try {
            // The preview stack is created once per preview session and reused for later indexes.
            if (mEffectPreviewStack == null) {

                mEffectPreviewStackLock.lock();

                try {
                    // If creation yields null, the stack stays null but the index below is still
                    // staged and true is returned.
                    mEffectPreviewStack = createFilterStack();
                } finally {
                    mEffectPreviewStackLock.unlock();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        mEffectPreviewStackLock.lock();
        try {
            // Each new preview starts with the split in the middle and the object's current effect
            // list.
            mEffectPreviewSplitPos = 0.5f;
            mEffectPreviewSettings = getObject().getEffects();

            // Only staged here; doPrepare moves it into mApplyEffectUpTo, and until then
            // applyEffectsIfAvailable skips the full effect pass.
            if (mApplyEffectUpToNext == null)
                mApplyEffectUpToNext = new RefInt(applyEffectUpTo);
            else
                mApplyEffectUpToNext.val = applyEffectUpTo;

        } finally {
            mEffectPreviewStackLock.unlock();
        }

        // True tells the caller that the preview state changed.
        return true;
    }


    /**
     * Recomputes the preview bitmap from the current pinned bitmap under the preparation lock,
     * registering the current thread in mPreparingThreads for the duration just like a preparation
     * run.
     */
    public void updateEffectPreview(List<FilterSettings> settings) {
        Log.d(getClass(), "Updating effect preview " + getId());
        synchronized (mPreparingThreads) {
            mPreparingThreads.add(Thread.currentThread());
        }
        lockPreparation();
        try {
            updateEffectPreview(settings, mPinnedBmp);
        } finally {
            unlockPreparation();

            synchronized (mPreparingThreads) {
                mPreparingThreads.remove(Thread.currentThread());
            }
            Log.d(getClass(), "Done updating effect preview " + getId());
        }
    }

    /**
     * Copies the pinned bitmap, applies the previewed effect to the copy and publishes it as
     * mEffectPreviewBitmapToRender; nothing is published when the pinned bitmap is null or
     * destroyed or the preview stack is gone.
     */
    private void updateEffectPreview(List<FilterSettings> settings, IBitmap inout_bmp) {

        mEffectPreviewStackLock.lock();
        try {
            if (inout_bmp != null) {
                IBitmap copy = null;
                try {
                    if (mEffectPreviewStack != null) {

                        try {
                            // The pinned bitmap is locked only while it is copied, so rendering
                            // can keep using it during the effect run.
                            inout_bmp.lockBitmap();
                            if (inout_bmp.isDestroyed()) {
                                return;
                            }
                            copy = UtilBitmap.copy(inout_bmp);
                        } finally {
                            inout_bmp.unlockBitmap();
                        }

                        // The copy stays locked through the effect run and is unlocked in finally.
                        copy.lockBitmap();

                        mEffectPreviewStackLock.lock();
                        try {
                            // Null settings keep the last list, which is what doPrepare passes.
                            if (settings != null)
                                mEffectPreviewSettings = settings;
                            applyEffectForPreview(copy);
                        } finally {
                            mEffectPreviewStackLock.unlock();
                        }


                        final IBitmap oldBMP = mEffectPreviewBitmapToRender;
                        // Swapping the volatile reference publishes the finished copy to
                        // renderClipped in one step.
                        mEffectPreviewBitmapToRender = copy;
                    }
                } catch (Throwable e) {

                    // Failures are logged and leave the previous preview bitmap in place.
                    Log.w(getClass(), "should not happen", e);

                } finally {
                    if (copy != null) {
                        copy.unlockBitmap();
                    }
                    // If the preview was disabled in the meantime, any preview bitmap is dropped.
                    if (mEffectPreviewStack == null) {
                        destroyEffectPreviewBitmaps();
                    }
                }
            } else if (mEffectPreviewStack == null) {
                destroyEffectPreviewBitmaps();
            }
        } finally {
            mEffectPreviewStackLock.unlock();
        }
    }


    /**
     * Destroys the preview stack and bitmap and stages a reset of the applied index; returns true
     * when the staged state changed.
     */
    public boolean disableEffectsPreview() {

        boolean fireEvent = false;

        mEffectPreviewStackLock.lock();
        try {

            if (mEffectPreviewStack != null) {
                mEffectPreviewStack.destroy();
                mEffectPreviewStack = null;
            }

            destroyEffectPreviewBitmaps();

            // With nothing applied, only a staged index needs clearing; if none is staged there is
            // no event.
            if (mApplyEffectUpTo == null) {
                if (mApplyEffectUpToNext != null) {
                    mApplyEffectUpToNext = null;
                    fireEvent = true;
                }
            } else {
                // A staged RefInt holding null makes the next doPrepare set mApplyEffectUpTo back
                // to null, restoring the full effect pass.
                if (mApplyEffectUpToNext == null) {
                    /* needs to be created, because it differs from mApplyEffectUpTo */
                    mApplyEffectUpToNext = new RefInt(null);
                    fireEvent = true;
                } else {
                    mApplyEffectUpToNext.val = null;
                    fireEvent = true;
                }
            }
        } finally {
            mEffectPreviewStackLock.unlock();
        }

        return fireEvent;
    }

    /**
     * Only drops the reference; the lock makes it wait for a running preview update.
     */
    private void destroyEffectPreviewBitmaps() {

        mEffectPreviewStackLock.lock();
        mEffectPreviewBitmapToRender = null;
        mEffectPreviewStackLock.unlock();
    }

    /**
     * Mixes the applied index, each effect's hash, the file, the inner matrix, the size when
     * masked and the split position when buffering into the superclass key by repeated
     * key*37+value, so a change in these yields a different buffered result key.
     */
    @Override
    protected int getRenderKey() {
        int key = super.getRenderKey();

        if (mApplyEffectUpTo != null)
            key = key * 37 + mApplyEffectUpTo.intValue();

        List<FilterSettings> settings = getObject().getEffects();
        if (settings != null) {
            for (FilterSettings e : settings) {
                key = key * 37 + e.hashCode();
            }
        }
        if (!isEmpty()) {
            key = key * 37 + getObject().getFile().toString().hashCode();

            float matr[] = new float[9];
            getInnerImageMatrix(matr);
            for (int i = 0; i < matr.length; i++) {
                key = key * 37 + Float.floatToIntBits(matr[i]);
            }
        }

        // The sizes are truncated to int, so widths 200.2 and 200.9 give the same key.
        if (hasClipmask()) {
            /* heuristic: clipmasks may vary with different sizes */
            key = (key * 41 + (int) getWidth()) * 41 + (int) getHeight();
        }

        // The split position only matters when the superclass buffers the element.
        if (isBufferingNeeded()) {
            key = key * 37 + Float.floatToIntBits(mEffectPreviewSplitPos);
        }

        return key;
    }

    /**
     * A prepare counts as an update when the file path equals the last prepared one.
     */
    @Override
    protected boolean shouldDoPrepareAsUpdate() {
        String path = getObject().getFile().toString();
        return mLastFilePath != null && mLastFilePath.equals(path);
    }

    /**
     * True only when the area has a decoration whose mask id is set.
     */
    protected boolean hasClipmask() {
        Area area = ((PPMRObject) getObject()).getArea();
        if (!area.hasAbstraction(AreaDecoration.class)) {
            return false;
        }
        AreaDecoration dec = area.getAbstraction(AreaDecoration.class);
        if (dec.getMask() == null) {
            return false;
        }
        return true;
    }

    /**
     * Key for the prepared pinned bitmap: the file hash plus an effects part stored in
     * mEffectsKey; resScale enters only for empty areas, whose masked placeholder depends on
     * output size.
     */
    @Override
    protected Integer getPrepareKey(boolean forEmptyBitmap, float resScale) {
        long startMeasure = PerfCtr.startMeasure();
        try {


            if (isEmpty()) {

                // Empty areas hash only the scaled size and rotation: 200 x 100 units at resScale
                // 1.5 mix in 300 and 150.
                int hash = 0xe8fd80;

                hash ^= (int) (getWidth() * resScale);
                hash <<= 7;
                hash ^= (int) (getHeight() * resScale);
                hash <<= 7;
                hash ^= Float.floatToIntBits(getRotation());

                return hash;
            }

            // isEmpty is false at this point, so the file path is always hashed.
            int hash = (isEmpty() ? "<none>" : getObject().getFile().toString()).hashCode() + 37 * 37;

            mEffectsKey = 37;

            boolean applyEffects = true;

            // A staged preview index takes precedence over the applied one, so staging a preview
            // changes the key and triggers a new prepare.
            if (mApplyEffectUpToNext != null) {

                mEffectsKey = mEffectsKey * 37 + mApplyEffectUpToNext.hashCode();

                // Effects are hashed when the staged index is above 1 or the applied index is at
                // least 1; with no index at all they are always hashed.
                applyEffects = mApplyEffectUpToNext.val != null && mApplyEffectUpToNext.val > 1;

            } else if (mApplyEffectUpTo != null) {

                mEffectsKey = mEffectsKey * 37 + mApplyEffectUpTo.intValue();
                applyEffects = mApplyEffectUpTo >= 1;

            }

            boolean needsPrepare = hasClipmask();
            if (applyEffects) {
                List<FilterSettings> settings = getObject().getEffects();

                if (settings != null)
                    for (FilterSettings e : settings) {
                        mEffectsKey = mEffectsKey * 37 + e.hashCode();
                    }

                // Effects working on a sub-bitmap depend on the area size and the inner matrix, so
                // both enter the key.
                if (hasClippedEffect()) {
                    mEffectsKey = mEffectsKey * 37 + Float.floatToIntBits(getWidth());
                    mEffectsKey = mEffectsKey * 37 + Float.floatToIntBits(getHeight());

                    needsPrepare = true;
                }
            }

            // The inner matrix is hashed only when the output depends on it, through a clip mask
            // or a sub-bitmap effect.
            if (needsPrepare) {
                float[] matr = new float[9];
                getInnerImageMatrix(matr);
                for (int i = 0; i < matr.length; i++) {
                    mEffectsKey = mEffectsKey * 37 + Float.floatToIntBits(matr[i]);
                }
            }


            if (hasClipmask()) {
                hash = hash * 41 + (int) getWidth();
                hash = hash * 43 + (int) getHeight();
            }

            return hash * 37 + mEffectsKey;
        } finally {
            PerfCtr.stopMeasure(
                    String.format("%s::%s", getClass().getName(), "getPrepareKey"),
                    startMeasure
            );
        }
    }

    @Override
    protected boolean isUsingPreview() {
        return mUsingPreview;
    }

    /**
     * @param dst , must have 9 entries (float[9])
     */
    public final void getInnerImageMatrix(float[] dst) {
        // During animations the animated inner matrix is used when present, so drawing and decode
        // sizing follow the running animation.
        if (isAnimationsEnabled()) {
            float[] anim = getAnimation().getInnerMatrix();
            if (anim == null) {
                getObject().getInnerImageMatrix(dst);
            } else {
                for (int i = 0; i < anim.length; i++)
                    dst[i] = anim[i];
            }
        } else {
            getObject().getInnerImageMatrix(dst);
        }
    }

    /**
     * Copies the object's bounds, rotation and inner matrix into the animation as its resting
     * state; this also allocates mAnimInnerMatrix, which the frame methods need.
     */
    @Override
    public void resetAnimations() {


        if (mAnimInnerMatrix == null)
            mAnimInnerMatrix = new float[9];

        RImage obj = getObject();
        obj.getInnerImageMatrix(mAnimInnerMatrix);
        getAnimation().set(obj.getLeft(), obj.getTop(),
                obj.getWidth(), obj.getHeight(),
                obj.getRotation(), mAnimInnerMatrix);
    }

    /**
     * Determines the inner matrix this element animates from when it replaces newValue.
     */
    @Override
    public void onSetSwapRenderElement(ISwapElement newValue) {

        // Without an original size this element shows a placeholder; the start matrix is then
        // taken from an entangled drawing area, if one exists.
        if (mOrigBmpSize == null) {
            /* this in fact a placeholder, which does not preserve inner matrices if the
             * underlaying file could not be loaded.*/

            AreaDrawing foundDrawing = null;
            try {
                // Lookup failures are ignored and leave no drawing found.
                List<Area> entangled = mAreaHelper.getAllEntangledAreas(((ProjectDocument)
                        mProject.getModel().get()).getArea(getId()));

                for (Area e : entangled) {

                    if (e.hasAbstraction(AreaDrawing.class)) {

                        foundDrawing = e.getAbstraction(AreaDrawing.class);
                        break;
                    }
                }

            } catch (Throwable e) {
            }

            if (foundDrawing != null) {

                // For another render element the start matrix is the drawing's matrix relative to
                // that element's area; a missing area gives no start matrix.
                if (newValue instanceof IRenderElement) {

                    IRenderElement re = (IRenderElement) newValue;
                    Area a = ((ProjectDocument) mProject.getModel().
                            get()).
                            getArea(re.getId());

                    if (a == null) {
                        mAnimInnerMatrixPrevElem = null;
                        return;
                    }

                    mAnimInnerMatrixPrevElem = mAreaHelper.findIMatrix(foundDrawing, a);

                } else {

                    /* very important to copy the matrix here, because this method is not in sync with
                     * the computeFrame-method. We cannot expect the prev-render-element
                     * to provide a valid and correct inner matrix at all time of the animation. */
                    mAnimInnerMatrixPrevElem = new float[9];

                    // Otherwise the own inner matrix is scaled by the size ratio: a swap size of
                    // 100x150 against 200x300 gives 0.5.
                    float relScale = Math.min(newValue.getSwapWidth() / getWidth(),
                            newValue.getSwapHeight() / getHeight());

                    IMatrix m1 = mGraphics.createMatrix();
                    m1.setScale(relScale, relScale);

                    IMatrix m2 = mGraphics.createMatrix();
                    getObject().getInnerImageMatrix(mAnimInnerMatrixPrevElem);
                    m2.setValues(mAnimInnerMatrixPrevElem);
                    // preConcat applies the inner matrix first and then the scale.
                    m1.preConcat(m2);

                    m1.getValues(mAnimInnerMatrixPrevElem);

                }

            } else {
                mAnimInnerMatrixPrevElem = null;

            }

            return;
        }

        // With a known size, the other element's inner matrix is copied, or a centre-crop matrix
        // for the original size within the other element's bounds is used.
        if (newValue.getInnerMatrix() != null) {
            mAnimInnerMatrixPrevElem = Arrays.copyOf(newValue.getInnerMatrix(), 9);
        } else {
            mAnimInnerMatrixPrevElem = UtilWDYPPM.scaleMatrix_cropCenter(
                    mOrigBmpSize.getWidth(),
                    mOrigBmpSize.getHeight(),
                    newValue.getSwapWidth(),
                    newValue.getSwapHeight());
        }
    }

    /**
     * Interpolates from the swap source's bounds, alpha and inner matrix towards the current
     * object state; without a source the object state itself is passed.
     */
    @Override
    protected void computeAnimationFrame(RenderElementAnimation anim,
                                         ISwapElement begin) {

        if (begin != null) {

            if (mAnimInnerMatrixPrevElem == null) {

                // The swap holder is cast to RE_Image, so this path expects the source to be an
                // image element or null.
                RE_Image obj = (RE_Image) begin.getSwapHolder();

                if (obj != null) {
                    mAnimInnerMatrixPrevElem = new float[9];
                    obj.getInnerImageMatrix(mAnimInnerMatrixPrevElem);
                }
            }

            anim.computeFrame(begin.getSwapLeft(), begin.getSwapTop(),
                    begin.getSwapWidth(), begin.getSwapHeight(),
                    begin.getSwapRotation(),
                    begin.getSwapAlpha(),
                    mAnimInnerMatrixPrevElem);
        } else {

            // mAnimInnerMatrix is allocated in resetAnimations, which must have run before this
            // branch.
            RImage obj = getObject();
            obj.getInnerImageMatrix(mAnimInnerMatrix);
            anim.computeFrame(obj.getLeft(), obj.getTop(),
                    obj.getWidth(), obj.getHeight(),
                    obj.getRotation(),
                    getTargetAlpha(),
                    mAnimInnerMatrix);
        }
    }

    /**
     * Same inputs as computeAnimationFrame, asking the animation whether it has reached its
     * target.
     */
    @Override
    protected boolean hasAnimationStopped(RenderElementAnimation anim,
                                          ISwapElement begin) {
        if (begin != null) {

            if (mAnimInnerMatrixPrevElem == null) {

                RE_Image obj = (RE_Image) begin.getSwapHolder();

                if (obj != null) {
                    mAnimInnerMatrixPrevElem = new float[9];
                    obj.getInnerImageMatrix(mAnimInnerMatrixPrevElem);
                }
            }

            return anim.hasStopped(begin.getSwapLeft(), begin.getSwapTop(),
                    begin.getSwapWidth(), begin.getSwapHeight(),
                    begin.getSwapRotation(),
                    begin.getSwapAlpha(),
                    mAnimInnerMatrixPrevElem);

        } else {

            RImage obj = getObject();
            obj.getInnerImageMatrix(mAnimInnerMatrix);
            return anim.hasStopped(obj.getLeft(), obj.getTop(),
                    obj.getWidth(), obj.getHeight(),
                    obj.getRotation(),
                    getTargetAlpha(),
                    mAnimInnerMatrix);
        }
    }

    /**
     * True when any effect takes sub-bitmap intrinsics, which setSubBitmapMatrix fills with the
     * inner matrix and area size.
     */
    private boolean hasClippedEffect() {

        if (getObject().getEffects() == null)
            return false;

        for (FilterSettings e : getObject().getEffects())
            if (e instanceof SubBitmapIntrinsicSettings)
                return true;

        return false;
    }

    /**
     * Adds a masked-placeholder check: a rebuild is needed when none exists, the width/height swap
     * changed, or either scaled side differs by more than 100 px, so 400 px against a cached 520
     * px triggers one.
     */
    @Override
    protected boolean needsEmptyPrepare(float resScale) {

        if (super.needsEmptyPrepare(resScale)) return true;

        if (hasClipmask()) { /* we have to check because we prebuffer the masked placeholder */

            // The reference keeps the placeholder alive during the comparison and is released in
            // finally.
            MaskedBitmap maskedBmp = refMaskedEmptyPlaceholder();
            if (maskedBmp == null) {
                return true;
            }

            try {

                UtilWDYPPM.Orientation or = UtilWDYPPM.Orientation.getOrientation(
                        (int) (getRotation() + getPrjRot())
                );
                boolean swap = UtilWDYPPM.Orientation.isWidthHeightSwapped(or);

                float width = getWidth() * resScale;
                float height = getHeight() * resScale;

                float prevbmpwidth = maskedBmp.areaWidth;
                float prevbmpheight = maskedBmp.areaHeight;

                if (swap != maskedBmp.swappedWH)

                    return true;

                if (Math.abs(width - prevbmpwidth) > 100)
                    return true;

                if (Math.abs(height - prevbmpheight) > 100)
                    return true;


            } finally {
                maskedBmp.delRef();
            }
        }

        return false;
    }


    /**
     * Builds the masked placeholder for an empty area at output resolution and installs it; if
     * masking fails the previous one stays.
     */
    void prepareMaskedPlaceholder(float resScale) throws InterruptedException {

        boolean swap = UtilWDYPPM.Orientation.isWidthHeightSwapped(
                UtilWDYPPM.Orientation.getOrientation(
                        (int) (getRotation() + getPrjRot())
                )
        );


        // Sideways orientations swap the sides, matching the layout in drawPlaceholderEmpty.
        float mWidth = swap ? getHeight() * resScale : getWidth() * resScale;
        float mHeight = swap ? getWidth() * resScale : getHeight() * resScale;

        IBitmap placeholder = mPlaceholderImage;

        // The placeholder is scaled to cover the target size, centred.
        placeholder = UtilBitmap.scaleBitmapProportionally(
                placeholder,
                EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL),
                Scale.scaleToFitOutside((int) mWidth, (int) mHeight));

        Rect srcRect = new Rect();
        Scale.scaleToFitOutside((int) mWidth, (int) mHeight).calculateSrcRect(
                new Dimension(placeholder.getWidth(), placeholder.getHeight()),
                Gravity.CENTER(),
                srcRect);

        RectF destRect = new RectF(0, 0, mWidth, mHeight);


        MaskedBitmap maskedBmp = new MaskedBitmap();
        maskedBmp.areaWidth = mWidth;
        maskedBmp.areaHeight = mHeight;

        // Scratch buffer for the corner points of the source and destination rectangles.
        FloatArray flarr = new FloatArray(1000);
        int backIndex = flarr.allocRect4(srcRect);
        int frontIndex = flarr.allocRect4(destRect);

        Matrix bleed = new Matrix();
        bleed.setPolyToPoly(flarr.base(), backIndex, flarr.base(), frontIndex, 4);
        maskedBmp.swappedWH = swap;

        // The matrix is reset to identity before its values are written into the buffer that is
        // handed on as the image matrix.
        bleed.reset();
        bleed.getValues(flarr.base());

        // Rescale is 1 because the placeholder bitmap is already at output size.
        maskedBmp.maskedPlaceholderEmpty = applyClipmask(
                mWidth,
                mHeight,
                ((PPMRObject) getObject()).getArea().getAbstraction(AreaDecoration.class).getMask(),
                placeholder,
                1f,
                flarr.base(),
                mMaskBuffer,
                mImageController.getDSPool(),
                resScale);

        if (maskedBmp.maskedPlaceholderEmpty == null) {

            Log.e(getClass(), "Failed to prepare empty placeholder");
            return;
        }

        // A new MaskedBitmap starts with a count of 0; setMaskedEmptyPlaceholder takes the
        // element's one reference.
        setMaskedEmptyPlaceholder(maskedBmp);
    }

    /**
     * Empty areas only refresh the masked placeholder; otherwise staged state is applied before
     * the superclass builds the pinned bitmap, and the preview and video checks run afterwards.
     */
    @Override
    public void doPrepare(ResScalePinned resScale, boolean isRemote) throws Exception {

        if (isEmpty()) {

            if (needsEmptyPrepare(resScale.get()))
                prepareMaskedPlaceholder(resScale.get());

            return;
        }

        // A non-empty area drops the masked placeholder, releasing this element's reference.
        setMaskedEmptyPlaceholder(null);

        // Committing the staged index before super.doPrepare lets createPinnedBitmap run effects
        // with it and ends the skip in applyEffectsIfAvailable.
        if (mApplyEffectUpToNext != null) {
            mApplyEffectUpTo = mApplyEffectUpToNext.val;
            mApplyEffectUpToNext = null;
        }

        // A new file invalidates the transparency cache and the effect stack, whose origin is tied
        // to the file.
        String path = getObject().getFile().toString();
        if (mLastFilePath == null || !path.equals(mLastFilePath)) {
            mLastFilePath = path;

            /* reset transparency */
            mIsTransparent = null;

            // Interruptible so a cancelled preparation does not block behind a running effect
            // pass.
            mEffectStackLock.lockInterruptibly();
            try {
                if (mEffectStack != null)
                    mEffectStack.destroy();
                mEffectStack = null;
            } finally {
                mEffectStackLock.unlock();

            }
        }

        super.doPrepare(resScale, isRemote);

        // With a preview active, the preview bitmap is rebuilt from the new pinned bitmap.
        if (mEffectPreviewStack != null) {
            mEffectPreviewStackLock.lockInterruptibly();
            try {
                if (mEffectPreviewStack != null)
                    updateEffectPreview(null, mPinnedBmp);
            } finally {
                mEffectPreviewStackLock.unlock();
            }

        }


        /* report an access error of the linked video, if any */
        Area area = ((PPMRImage) getObject()).getArea();

        // For QR-code areas tied to video storage, the first meta identifier with a matching video
        // property is checked, and an access error is stored on the document for this area.
        if (area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {

            for (String identifier : area.getMarkers().get(Markers.Namespace.AREA_SET_META)) {

                boolean found = false;
                List<PropertiesVideo> props = area.
                        getParentDocument().
                        getProperties(PropertiesVideo.class);

                for (PropertiesVideo pathProp : props)
                    if (identifier.equals(pathProp.getAreaSetMeta())) {
                        found = true;
                        Throwable err;
                        // DSStateChecker returns the current error for the video URI, or null when
                        // it is accessible.
                        if ((err = DSStateChecker.get().
                                getOrUpdate(mImageController.getDSPool(), pathProp.getVideoURI())) != null)
                            area.getParentDocument().putException(area.getId(),
                                    new VideoAccessException(err));
                        break;
                    }

                if (found) break;
            }
        }


    }

    /**
     * Decodes, runs effects in place, then replaces the bitmap with its clip-masked version and
     * destroys the unmasked one.
     */
    @Override
    protected BitmapRes createPinnedBitmap(ResScalePinned resScale) throws Exception {

        RImage obj = getObject();

        // Passing scaleToFit true lets getBitmap set or reset mUsingPreview for the pinned bitmap.
        BitmapRes re = getBitmap(
                resScale.get(),
                getMaxResPinned().get(),
                obj.getFile(),
                true);


        applyEffectsIfAvailable(re.bitmap, resScale.get(), obj);

        IBitmap maskedBMp = applyClipmask(re.bitmap, resScale.get());

        if (maskedBMp != null) {
            IBitmap tmp = re.bitmap;
            re.bitmap = maskedBMp;
            tmp.destroy();
        }

        return re;
    }

    /**
     * Decodes the file at the size the inner matrix needs, capped by maxRes and never below 10 px;
     * errors, including a missing bitmap, are returned in the result instead of thrown, except
     * interrupts.
     */
    private BitmapRes tryGetBitmap(float resScale,
                                   int maxRes,
                                   boolean scaleToFit,
                                   Id file) {
        try {
            /* original image dimension */
            mOrigBmpSize = mImageController.getRotImageSize(file);

            float bmpsize[] = new float[9];

            IMatrix mat = createMatrix();
            getInnerImageMatrix(bmpsize);
            mat.setValues(bmpsize);
            // mapRadius(1) gives the matrix scale factor from original pixels to area units.
            float scale = mat.mapRadius(1f);

            // Example: a 4000x3000 original at resScale 1 and scale 0.25 gives 1000x750; with
            // maxRes 800 the factor 0.8 yields 800x600.
            int width = (int) (mOrigBmpSize.getWidth() * resScale * scale);
            int height = (int) (mOrigBmpSize.getHeight() * resScale * scale);

            if (Math.max(width, height) > maxRes) {
                float nearest = (float) maxRes / Math.max(width, height);
                width *= nearest;
                height *= nearest;
            }

            {
                width = Math.max(10, width);
                height = Math.max(10, height);
            }

            // Only downscaling is requested; a target larger than the original on either side
            // decodes at original size.
            Scale scaler = width <= mOrigBmpSize.getWidth() &&
                    height <= mOrigBmpSize.getHeight() ? Scale.scaleToFitInside(width, height) : Scale.none();

            if (width == 0 || height == 0)
                throw new IllegalStateException();

            ImageController.GetImageRes res =
                    mImageController.getImage(file, scaler, scaleToFit);

            if (res.bitmap == null)
                throw new RuntimeException("not able to load imagedata from " + file, res.errorsIfAny);

            return BitmapRes.alloc(res.bitmap, res.errorsIfAny);


        } catch (Throwable t) {

            // An interrupt anywhere in the cause chain is rethrown so callers stop work.
            if (Objects.traceContains(t, InterruptedException.class))
                throw new InterruptedRuntimeException(t);

            return BitmapRes.alloc(null, t);
        }
    }

    /**
     * Asks DSStateChecker for the file's current error; empty areas never report one.
     */
    @Override
    protected boolean stillHasErrors() {

        if (isEmpty()) {
            /* no errors possible, if is isEmpty */

            return false;
        }

        Throwable t = DSStateChecker.get().getOrUpdate(mImageController.getDSPool(), getFile());

        return t != null;
    }

    /**
     * Tries the file at the full request, then again after re-reading its size, then a stored
     * preview; the first success is returned, and preview results carry a UsingPreviewException.
     */
    private BitmapRes getBitmap(float resScale,
                                int maxRes,
                                Id file,
                                boolean scaleToFit) throws IOException, InterruptedException {

        // Interrupt checks between steps let a cancelled preparation stop between expensive
        // decodes.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        BitmapRes bmpRes = tryGetBitmap(resScale, maxRes, false, file);

        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        // Success clears any error recorded for the file.
        if (bmpRes.errorsIfAny == null && bmpRes.bitmap != null) {

            if (scaleToFit) {
                mUsingPreview = false; /* resetting this flag */
            }

            DSStateChecker.get().setError(file, null);


            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            return BitmapRes.alloc(bmpRes.bitmap, null);
        }

        /* orig Bmp -dimension */

        if (bmpRes.errorsIfAny != null) {
            DSStateChecker.get().setError(file, bmpRes.errorsIfAny);
        }

        // The size is re-read independently, from file metadata first and otherwise from a
        // preview.
        mOrigBmpSize = null;
        Result<Dimension, DecErr> read = UtilBitmap.getRotatedDimension(
                mGraphics,
                mImageController.getDSPool(),
                file,
                VFS.getCache(),
                false);

        if (read.isOk())
            mOrigBmpSize = read.get();

        if (mOrigBmpSize == null && mImagePreviews != null) {
            ImagePreview previewOf = mImagePreviews.getPreviewOf(file);
            if (previewOf != null) {
                mOrigBmpSize = previewOf.getFullImageSize();
            }
        }

        BitmapRes preview = null;
        if (mOrigBmpSize != null) {
            preview = tryGetBitmap(resScale, maxRes, true, file);

            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            // A failed second decode also forgets the size, so the preview path below can set it.
            if (preview.errorsIfAny != null || preview.bitmap == null) {
                mOrigBmpSize = null;
                preview = null;
            }
        }

        if (preview == null && mImagePreviews != null) {

            ImagePreview previewOf = mImagePreviews.getPreviewOf(file);
            if (previewOf != null) {
                mOrigBmpSize = previewOf.getFullImageSize();
                // Decoding the stored preview gives a low-resolution bitmap, while the size stays
                // the full image size.
                IBitmap bmp = previewOf.decode(AndroidGraphics.getInstance());
                preview = BitmapRes.alloc(bmp, null);

                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                if (preview.bitmap == null) {
                    mOrigBmpSize = null;
                    preview = null;
                }
            }

        }

        /* mark the resource of the area as missing */
        if (bmpRes.errorsIfAny != null) {
            // A failed decode marks the area's resource as missing even when a preview is then
            // used.
            ProjectDocument doc = mProject.getModel().get();
            Area area = doc.getArea(getId());
            AreaHelper.setIssueResMissing(area, new Exception(bmpRes.errorsIfAny));
        }



        /* if everything failed, fall back to the preview bitmap */
        if (preview != null) {
            if (scaleToFit) {
                mUsingPreview = true;
            }

            return BitmapRes.alloc(preview.bitmap, new UsingPreviewException(bmpRes.errorsIfAny));
        }

        // Reached only when neither the file nor a preview could be decoded.
        throw new RuntimeException("not able to load imagedata from " + file, bmpRes.errorsIfAny);
    }

    /**
     * Decodes at the high-res limit, applies effects and clip mask, draws opaque and destroys the
     * temporary bitmap; a load error other than preview use is thrown after drawing.
     */
    @Override
    protected void renderHighResSpecific(ICanvas c, ResScaleHighRes resScale) throws Exception {

        RImage obj = getObject();

        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        // scaleToFit false leaves mUsingPreview untouched during high-res passes.
        BitmapRes bmpRes = getBitmap(
                resScale.get(),
                getMaxResHighRes().get(),
                obj.getFile(),
                false);

        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        applyEffectsIfAvailable(bmpRes.bitmap, resScale.get(), obj);

        IBitmap clippedBitmap = applyClipmask(bmpRes.bitmap, resScale.get());
        if (clippedBitmap != null) {
            IBitmap tmp = bmpRes.bitmap;
            bmpRes.bitmap = clippedBitmap;
            tmp.destroy();
        }

        drawClipped(c, resScale.get(), bmpRes.bitmap, 255);

        bmpRes.bitmap.destroy();

        /* "UsingPreview" is not a critical error */
        if (bmpRes.errorsIfAny != null &&
                !(bmpRes.errorsIfAny instanceof UsingPreviewException)) {

            if (bmpRes.errorsIfAny instanceof Exception)
                throw (Exception) bmpRes.errorsIfAny;
            else
                throw new Exception(bmpRes.errorsIfAny);
        }
    }


    /**
     * High-res rendering is needed only when the required pixel size exceeds the pinned limit, and
     * never while the size is unknown, an effect preview is active or a stored preview is in use.
     */
    @Override
    protected boolean isHighResNeededSpecific(ResScaleHighRes resScale) {

        if (mOrigBmpSize == null)
            return false;

        if (mEffectPreviewStack != null)
            return false;

        if (mUsingPreview)
            return false;

        float bmpsize[] = new float[9];
        IMatrix mat = createMatrix();
        getInnerImageMatrix(bmpsize);
        mat.setValues(bmpsize);
        float scale = mat.mapRadius(1f);

        int rn_width = (int) (mOrigBmpSize.getWidth() * resScale.get() * scale);
        int rn_height = (int) (mOrigBmpSize.getHeight() * resScale.get() * scale);
        MaxResPinned maxResPinned = getMaxResPinned();

        // Example: a 4000 px wide original at resScale 2 and scale 0.25 needs 2000 px; with a
        // pinned limit of 1024, high-res is needed.
        return Math.max(rn_width, rn_height) > maxResPinned.get();


    }

    /**
     * Gives every sub-bitmap effect the inner matrix and area size; the passed settings are
     * changed in place.
     */
    private static void setSubBitmapMatrix(List<FilterSettings> stack, float[] matrix, float width, float height) {

        SubBitmapIntrinsics setter = new SubBitmapIntrinsics(matrix, width, height);

        for (FilterSettings each : stack) {
            if (each instanceof SubBitmapIntrinsicSettings)
                ((SubBitmapIntrinsicSettings) each).subBitmap().set(setter);
        }
    }

    /**
     * Gives every scaled-bitmap effect the scale; the passed settings are changed in place.
     */
    private static void setBitmapScaling(List<FilterSettings> stack, float resScale) {
        for (FilterSettings each : stack) {
            if (each instanceof ScaledBitmapSettings)
                ((ScaledBitmapSettings) each).bitmapScale().set(resScale);
        }
    }

    /**
     * Drops PerfectlyClearDefault effects. The remaining effects keep their order.
     */
    protected static List<FilterSettings> removeExpensiveEffects(List<FilterSettings> settings) {

        // Returns a new list; the input list is not modified and an empty input gives an empty
        // list.
        ArrayList<FilterSettings> list = new ArrayList<>(settings.size());

        for (int i = 0; i < settings.size(); i++) {
            FilterSettings filter = settings.get(i);

            if (EffectType.isSameEffect(EffectType.PerfectlyClearDefault, filter.filterId().get()))
                continue;

            list.add(filter);
        }


        return list;
    }

    /**
     * Runs the object's effects in place on the bitmap under the effect stack lock; returns false
     * when nothing ran or the run failed.
     */
    private boolean applyEffectsIfAvailable(IBitmap origRes, float resScale, RImage obj) {

        if (isDestroyingOrDestroyed()) {
            return false;
        }

        // While a preview index is staged the full effect pass is skipped.
        if (mApplyEffectUpToNext != null)
            return false;

        try {
            mEffectStackLock.lock();

            List<FilterSettings> settings = obj.getEffects();
            // A missing or empty effect list destroys a cached stack, since the effects were
            // removed.
            if (settings == null) {

                if (mEffectStack != null)
                    /* effects have been removed */
                    mEffectStack.destroy();
                mEffectStack = null;
                return false;
            }

            // With expensive effects disabled, PerfectlyClearDefault is dropped before counting.
            if (!mExpensiveEffectsEnabled) {
                settings = removeExpensiveEffects(settings);
            }

            int numOfEffects = settings.size();
            if (numOfEffects < 1) {

                if (mEffectStack != null)
                    /* effects have been removed */
                    mEffectStack.destroy();
                mEffectStack = null;

                return false;
            }

            // With an applied index and fewer than two effects there is nothing to pre-apply.
            if (mApplyEffectUpTo != null &&
                    numOfEffects < 2)
                return false;

            float bmpsize[] = new float[9];

            getInnerImageMatrix(bmpsize);


            IMatrix mat = createMatrix();
            mat.setValues(bmpsize);
            float scale = mat.mapRadius(1f);


            // limit is 1/(resScale*scale) plus 10: resScale 0.5 and scale 0.2 give 10 + 10 = 20,
            // so the sub-bitmap size is at least 20 by 20.
            float limit = 1f / (resScale * scale);
            limit += 10;
            setSubBitmapMatrix(settings,
                    bmpsize,
                    (int) Math.max(limit, getWidth()),
                    (int) Math.max(limit, getHeight()));
            // The scaled-bitmap effects receive the inner matrix scale, not resScale.
            setBitmapScaling(settings, scale);

            // The bitmap is locked for the whole run so it is not destroyed meanwhile.
            origRes.lockBitmap();
            try {


                /* needs to be created within the lock */
                if (mEffectStack == null)
                    mEffectStack = createFilterStack();


                // With an applied index only the range from 0 up to that index runs, leaving the
                // next effect to the preview stack.
                if (mApplyEffectUpTo != null)
                    mEffectStack.run(settings, 0, mApplyEffectUpTo, origRes);
                else
                    mEffectStack.run(settings, origRes);

            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            } finally {
                origRes.unlockBitmap();
            }


        } finally {
            mEffectStackLock.unlock();
        }

        return true;
    }

    /**
     * When the pinned bitmap comes from the cache no decode runs, so the original size, the
     * preview flag and the missing-resource issue are set again here.
     */
    @Override
    protected void onDoPreparePinnedInCache() throws Exception {

        mUsingPreview = false;
        try {

            // A file whose size cannot be read falls into the catch, which uses a stored preview's
            // full size or rethrows.
            mOrigBmpSize = mImageController.getRotImageSize(getObject().getFile());

            Throwable err;
            if ((err = DSStateChecker.get().
                    getOrUpdate(mImageController.getDSPool(), getObject().getFile())) != null) {
                ProjectDocument doc = mProject.getModel().get();
                Area area = doc.getArea(getId());
                AreaHelper.setIssueResMissing(area, err);
            }


        } catch (Throwable e) {

            if (mImagePreviews == null)
                throw e;

            ImagePreview previewOf = mImagePreviews.getPreviewOf(getObject().getFile());
            if (previewOf == null)
                throw e;

            mUsingPreview = true;

            {
                ProjectDocument doc = mProject.getModel().get();
                Area area = doc.getArea(getId());
                AreaHelper.setIssueResMissing(area, e);
            }

            mOrigBmpSize = previewOf.getFullImageSize();
        }



    }

    /**
     * Runs only the effect at index mApplyEffectUpTo of the preview list on the bitmap: with three
     * effects, index 2 runs the third and index 3 runs nothing.
     */
    private boolean applyEffectForPreview(IBitmap bmp) {
        try {
            bmp.lockBitmap();
            if (bmp.isDestroyed()) {
                return false;
            }


            // The finished event is sent from finally, so it follows every exit, including returns
            // before the start event.
            notifyObservers(AbsRenderElement.ObserverInterface.ObservableEvent.EVT_START_COMPUTING_EFFECT_PREVIEW);
            if (isDestroyingOrDestroyed()) {
                return false;
            }

            RImage obj = getObject();

            if (obj.getEffects() == null)
                return false;

            int numOfEffects = obj.getEffects().size();
            if (numOfEffects < 1 || mApplyEffectUpTo == null)
                return false;

            if (mApplyEffectUpTo + 1 > numOfEffects)
                return false;


            // The sub-bitmap matrix comes from the object itself, while the scale uses the
            // possibly animated matrix.
            float bmpsize[] = new float[9];
            obj.getInnerImageMatrix(bmpsize);


            float bmpsize2[] = new float[9];
            IMatrix mat = createMatrix();
            getInnerImageMatrix(bmpsize2);
            mat.setValues(bmpsize2);
            float scale = mat.mapRadius(1f);

            mEffectPreviewStackLock.lock();
            try {
                setSubBitmapMatrix(mEffectPreviewSettings, bmpsize, getWidth(), getHeight());
                setBitmapScaling(obj.getEffects(), scale);

                mEffectPreviewStack.run(mEffectPreviewSettings, mApplyEffectUpTo, mApplyEffectUpTo + 1, bmp);

            } finally {
                mEffectPreviewStackLock.unlock();
            }

        } finally {
            bmp.unlockBitmap();
            notifyObservers(AbsRenderElement.ObserverInterface.ObservableEvent.EVT_FINISHED_COMPUTING_EFFECT_PREVIEW);
        }

        return true;
    }

    /**
     * Draws the pinned bitmap at fixed alpha 120 through the inner matrix.
     */
    @Override
    protected void renderAsOverlay(ICanvas c, float resScale) throws Exception {

        IPaint alpha = createPaint();
        alpha.setAlpha(120);

        drawBitmapIntoCanvas(c, mPinnedBmp, null, resScale, alpha);
    }

    private void drawClipped(ICanvas c,
                             float resScale,
                             IBitmap bmp,
                             int alpha) throws Exception {

        IPaint p = createPaint();
        p.setAlpha(alpha);
        drawBitmapIntoCanvas(c, bmp, null, resScale, p);
    }


    /**
     * Draws the pinned bitmap, or a split view of effect preview and pinned image when a preview
     * bitmap exists; both bitmaps are locked so they survive the draw.
     */
    @Override
    protected void renderClipped(ICanvas c, float resScale, int alpha) throws Exception {

        IBitmap local_bmp = mEffectPreviewBitmapToRender;
        IBitmap pinned_bmp = mPinnedBmp;

        if (local_bmp != null) {
            local_bmp.lockBitmap();
        }
        if (pinned_bmp != null) {
            pinned_bmp.lockBitmap();
        }

        try {
            // A preview bitmap destroyed since it was read is released and the method starts over,
            // reading the field again; the pinned bitmap stays locked across the retry.
            if (local_bmp != null && local_bmp.isDestroyed()) {
                local_bmp.unlockBitmap();
                local_bmp = null;
                renderClipped(c, resScale, alpha);
                return;

            }


            if (local_bmp == null) {

                /* no effect preview bitmap, draw the pinned bitmap only */

                drawClipped(c, resScale, pinned_bmp, alpha);
                local_bmp = null;

            } else {

                /* draw the original image and the effect-preview-image,
                 * each clipped to its part of the split */


                int width = round(getWidth() * resScale);
                int height = round(getHeight() * resScale);

                RectF srcPreviewUnorderedRect;
                RectF destUnorderedRect;

                // Orientation includes the project rotation; the split runs along the width for
                // DEFAULT and ROT_180 and along the height for the quarter turns.
                UtilWDYPPM.Orientation or = UtilWDYPPM.Orientation.
                        getOrientation((int) (getObject().getRotation() + getPrjRot()));

                float pos = mEffectPreviewSplitPos;

                switch (or) {
                    case DEFAULT:
                        // DEFAULT with pos 0.5 and width 400: the preview fills 0 to 200 and the
                        // pinned image 200 to 400.
                        destUnorderedRect = new RectF(0, 0, width * (pos), height);
                        srcPreviewUnorderedRect = new RectF(width * pos, 0, width, height);
                        break;

                    case ROT_PLUS_90:
                        destUnorderedRect = new RectF(0, height * (1 - pos), width, height);
                        srcPreviewUnorderedRect = new RectF(0, 0, width, height * (1 - pos));
                        break;

                    case ROT_180:
                        // At ROT_180 the preview takes the right part of width (1 - pos) and the
                        // pinned image the left part.
                        destUnorderedRect = new RectF(width * (1 - pos), 0, width, height);
                        srcPreviewUnorderedRect = new RectF(0, 0, width * (1 - pos), height);
                        break;

                    case ROT_MINUS_90:
                        destUnorderedRect = new RectF(0, 0, width, height * (pos));
                        srcPreviewUnorderedRect = new RectF(0, height * pos, width, height);
                        break;

                    default:
                        throw new IllegalStateException("Unknown orientation");
                }

                // The pinned part is clipped inside save and restore; the preview clip is then
                // applied to the outer canvas state.
                c.save();
                try {
                    c.clipRect(srcPreviewUnorderedRect);
                    drawClipped(c, resScale, pinned_bmp, alpha);
                } finally {
                    c.restore();
                }

                c.clipRect(destUnorderedRect);
                drawClipped(c, resScale, local_bmp, alpha);
            }
        } finally {
            if (local_bmp != null) {
                local_bmp.unlockBitmap();
            }
            if (pinned_bmp != null) {
                pinned_bmp.unlockBitmap();
            }
        }
        return;
    }

    /**
     * Aspect ratio of the original image, or of the visible area while that is unknown: 4000x3000
     * gives about 1.33.
     */
    @Override
    public float getPreviewAspectRatio() {

        float width;
        float height;

        if (mOrigBmpSize != null) {
            width = mOrigBmpSize.getWidth();
            height = mOrigBmpSize.getHeight();
        } else {
            width = getVisibleWidth();
            height = getVisibleHeight();
        }


        return width / height;

    }

    /**
     * Takes effect on the next draw and also changes the render key when buffering.
     */
    public void setEffectPreviewSplitPos(float percentage) {
        mEffectPreviewSplitPos = percentage;
    }

    /**
     * Under the preparation lock, drops the effect stack and resets the preview flag, then
     * refreshes the entangled state and the transparency cache after the superclass takes the new
     * object.
     */
    @Override
    public void updateRenderObject(RImage obj) {
        lockPreparation();
        try {

            mEffectStackLock.lock();
            try {
                if (mEffectStack != null)
                    mEffectStack.destroy();
                mEffectStack = null;
            } finally {
                mEffectStackLock.unlock();
            }


            mUsingPreview = false; /* resetting this flag */
            super.updateRenderObject(obj);
            getEntangledAreas();

            mIsTransparent = null;
        } finally {
            unlockPreparation();
        }
    }

    public Dimension getOrigImageDimensions() {
        return mOrigBmpSize;
    }

    /**
     * Clips a decoded bitmap to the area's mask; returns null when the area has no decoration or
     * no mask, and callers then keep the bitmap.
     */
    IBitmap applyClipmask(IBitmap placeholder,
                          float resScale) throws InterruptedException {

        Area area = ((PPMRObject) getObject()).getArea();
        if (!area.hasAbstraction(AreaDecoration.class)) {
            return null;
        }
        AreaDecoration dec = area.getAbstraction(AreaDecoration.class);

        float m[] = new float[9];
        // The area's stored image matrix, not an animated one, positions the mask.
        AreaImage img = area.getAbstraction(AreaImage.class);
        img.getImageMatrix(m);
        // Rescale maps original pixels to decoded pixels: a 1000x750 decode of 4000x3000 gives
        // 0.25; mOrigBmpSize must be set.
        return applyClipmask(area.getWidth(), area.getHeight(), dec.getMask(), placeholder,
                Math.min(placeholder.getWidth() * 1f / mOrigBmpSize.getWidth(),
                        placeholder.getHeight() * 1f / mOrigBmpSize.getHeight())
                , m, mMaskBuffer, mImageController.getDSPool(), resScale);
    }

    /**
     * Returns a new bitmap of the placeholder's size whose alpha is cut by the SVG mask; null when
     * an input is missing or the mask cannot be loaded. The caller owns the result.
     */
    static IBitmap applyClipmask(float areawidth,
                                 float areaheight,
                                 Id mask,
                                 IBitmap placeholder,
                                 float placeholderRescale,
                                 float[] matrix,
                                 ClipmaskBuffer maskBuf,
                                 DSHandle dsPool,
                                 float resScale) throws InterruptedException {

        if (placeholder == null) {
            return null;
        }
        if (mask == null) {
            return null;
        }

        // Waiting here can throw InterruptedException; the permit is returned in the outer
        // finally.
        sClipMaskSemaphore.acquire();
        try {
            IBitmap tmp = placeholder.getGraphics().createBitmap(
                    placeholder.getWidth(), placeholder.getHeight());
            // Pixels outside the cleared mask bounds keep full alpha, so the placeholder shows
            // there unmasked.
            tmp.eraseColor(0xffffffff);

            placeholder.lockBitmap();
            try {


                // The parsed SVG is cached in the buffer, and later calls reuse it without
                // comparing mask ids.
                if (maskBuf.maskSVG == null) {
                    try {
                        maskBuf.maskSVG = DS.read(dsPool, mask, stream -> {
                            try {
                                return Result.ok(SVG.getFromInputStream(stream));
                            } catch (SVGParseException e) {
                                throw new RuntimeException(e);
                            }
                        }).get();
                    } catch (Throwable e) {
                        Log.e(ClipmaskBuffer.class, "Clipmask-loading failed", e);
                        return null;
                    }
                }

                // The inverse image matrix maps area units back to original image pixels.
                IMatrix mat = placeholder.getGraphics().createMatrix();
                if (matrix != null) {
                    mat.setValues(matrix);
                    mat.invert(mat);
                }

                ICanvas tmpCanvas = tmp.getGraphics().createCanvas(tmp);


                tmpCanvas.save();
                try {
                    // Transform chain: document units to area units, area units to original pixels
                    // by the inverse matrix, original pixels to bitmap pixels by
                    // placeholderRescale.
                    tmpCanvas.scale(placeholderRescale, placeholderRescale);
                    maskBuf.maskSVG.getDocumentViewBox();
                    tmpCanvas.concat(mat);
                    tmpCanvas.scale(areawidth / maskBuf.maskSVG.getDocumentWidth(), areaheight / maskBuf.maskSVG.getDocumentHeight());


                    IPaint paint = maskBuf.clearPaint;
                    if (paint == null) {
                        paint = tmpCanvas.getGraphics().createPaint();
                        maskBuf.clearPaint = paint;
                        paint.setXfermode(paint.getGraphics().createXfermode(IXfermode.Mode.CLEAR));
                    }
                    // The cleared rectangle is widened by 1/placeholderRescale on each side, 4
                    // units at rescale 0.25.
                    float errdiff = 1f / placeholderRescale;
                    tmpCanvas.drawRect(-errdiff, -errdiff, maskBuf.maskSVG.getDocumentWidth() + errdiff, maskBuf.maskSVG.getDocumentHeight() + errdiff, paint);

                    /* render the mask into a separate bitmap */
                    int renderSize = (int) (areawidth * resScale);
                    // The SVG is rasterised at area size times resScale, independent of the
                    // placeholder resolution.
                    IBitmap tmpResized = placeholder.getGraphics().createBitmap(renderSize, (int) (areaheight * resScale));
                    ICanvas tmpResizedCanvas = tmpResized.getGraphics().createCanvas(tmpResized);
                    tmpResizedCanvas.scale(renderSize / maskBuf.maskSVG.getDocumentWidth(),
                            (int) (areaheight * resScale) / maskBuf.maskSVG.getDocumentHeight());
                    maskBuf.maskSVG.renderToCanvas(((AndroidCanvas) tmpResizedCanvas).getDelegate());



                    // This colour matrix keeps RGB and sets alpha to alpha minus red, so an opaque
                    // black mask pixel stays opaque and an opaque white one becomes transparent.
                    IColorMatrixColorFilter negativ = tmpResized.getGraphics().createColorMatrixColorFilter(new float[]{
                            1, 0, 0, 0, 0,
                            0, 1, 0, 0, 0,
                            0, 0, 1, 0, 0,
                            -1, 0, 0, 1, 0});


                    IPaint paintC = tmpResized.getGraphics().createPaint();
                    paintC.setFilterBitmap(true);
                    paintC.setColorFilter(negativ);

                    // Maps the raster back into document units for drawing onto the result.
                    IMatrix scaleMat = tmpResized.getGraphics().createMatrix();
                    scaleMat.setScale(maskBuf.maskSVG.getDocumentWidth() / tmpResized.getWidth(), maskBuf.maskSVG.getDocumentHeight() / tmpResized.getHeight());
                    tmpCanvas.drawBitmap(tmpResized, scaleMat, paintC);


                    IPaint paintA = tmpCanvas.getGraphics().createPaint();
                    paintA.setColor(0xffffffff);
                    // SRC_ATOP paints white only where pixels exist, keeping their alpha.
                    paintA.setXfermode(paintA.getGraphics().createXfermode(IXfermode.Mode.SRC_ATOP));
                    ((AndroidCanvas) tmpCanvas).drawPaint(((AndroidPaint) paintA).getDelegate());
                } finally {
                    tmpCanvas.restore();
                }


                // The multiply paint is created once per buffer and reused.
                IPaint paint2 = maskBuf.paint;
                if (paint2 == null) {
                    paint2 = tmpCanvas.getGraphics().createPaint();
                    maskBuf.paint = paint2;
                    paint2.setXfermode(paint2.getGraphics().createXfermode(IXfermode.Mode.MULTIPLY));
                }

                // Multiplying the placeholder onto white keeps its colour and combines its alpha
                // with the mask alpha.
                tmpCanvas.drawBitmap(placeholder, 0, 0, paint2);


                // The placeholder is unlocked and then the permit released on the way out.
                return tmp;
            } finally {
                placeholder.unlockBitmap();
            }
        } finally {
            sClipMaskSemaphore.release();
        }
    }

    /**
     * Returns the current masked placeholder with an extra reference; callers release it with
     * delRef.
     */
    synchronized MaskedBitmap refMaskedEmptyPlaceholder() {
        if (mMaskedEmptyPlaceholder != null) {
            mMaskedEmptyPlaceholder.addRef();
        }
        return mMaskedEmptyPlaceholder;
    }

    /**
     * Releases the element's reference to the old placeholder and takes one on the new one, so a
     * placeholder still held by a drawing thread is destroyed only after that release.
     */
    synchronized void setMaskedEmptyPlaceholder(MaskedBitmap maskedEmptyPlaceholder) {
        if (mMaskedEmptyPlaceholder != null) {
            mMaskedEmptyPlaceholder.delRef();
        }
        mMaskedEmptyPlaceholder = maskedEmptyPlaceholder;
        if (mMaskedEmptyPlaceholder != null) {
            mMaskedEmptyPlaceholder.addRef();
        }
    }

    /**
     * Affects the next effect pass: when disabled, PerfectlyClearDefault effects are dropped
     * before applyEffectsIfAvailable runs them.
     */
    @Override
    public void setExpensiveEffectsEnabled(boolean enabled) {
        mExpensiveEffectsEnabled = enabled;
    }

    @Override
    public boolean getExpensiveEffectsEnabled() {
        return mExpensiveEffectsEnabled;
    }

    /**
     * Stored on the document by doPrepare when a linked video cannot be accessed.
     */
    public static class VideoAccessException extends Exception {
        public VideoAccessException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Mutable holder for a staged preview index; a holder with null differs from no holder, which
     * disableEffectsPreview uses to reset the applied index.
     */
    private class RefInt {
        Integer val;

        public RefInt(Integer val) {
            this.val = val;
        }

        @Override
        public int hashCode() {
            // Null hashes to 37 and 3 to 111, so the prepare key changes with the staged index.
            return val != null ? val.hashCode() * 37 : 37;
        }
    }

    /**
     * Supplies download progress for a file; null means unknown and makes the loading circle spin,
     * and values of 1 or more are drawn as complete.
     */
    public interface URILoadProgressProvider {
        Float getURILoadProgress(Id uuid);
    }

    /**
     * Masked placeholder together with the area size and width/height swap it was built for;
     * needsEmptyPrepare compares these to decide on a rebuild.
     */
    static class MaskedBitmap {
        IBitmap maskedPlaceholderEmpty;
        boolean swappedWH;
        float areaWidth;
        float areaHeight;
        int refcount;

        synchronized void addRef() {
            refcount++;
        }

        /**
         * The bitmap is destroyed when the count drops to zero or below.
         */
        synchronized void delRef() {
            refcount--;
            if (refcount <= 0) {
                maskedPlaceholderEmpty.destroy();
            }
        }
    }


    /**
     * THIS CLASS IS NOT THREAD SAFE
     */
    static class ClipmaskBuffer {
        /**
         * Loaded once per buffer by applyClipmask.
         */
        SVG maskSVG;
        IPaint paint;
        IPaint clearPaint;
    }

}
