/*
 * Abstract base for an element that draws one render object onto a canvas and shares that work
 * between the UI thread and background threads. The frame loop calls isPrepareNeeded and then
 * prepare, which move the element through the State values. Each render call then draws according
 * to that state: a placeholder, content with fade animations, a bitmap double buffer when rotation
 * is not a multiple of 90 degrees on affected devices, or a high-resolution bitmap. The
 * high-resolution bitmap is requested after an idle delay and rendered on a shared draw executor.
 * Its validity is tracked by comparing render-key hashes stored in HighRes. Preparation and
 * high-resolution rendering are serialized by a gate lock plus a reentrant lock, and their threads
 * are registered so cancelPreparation can interrupt them. destroy is deferred while work or
 * animation is in flight, and then frees bitmaps and ref-counted SVG overlays on a shared destroy
 * executor.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.api.Devices;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.borders.ViewBorderFactory;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.ppm.PPMRObject;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.render.model.RBorder;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.renderelements.RenderFactory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import std.RefObject;
import std.Result;
import std.concurrent.TransferableLock;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.abstractions.dao.Id;

/**
 * Basic implementation which can buffer the drawable content, animates initialization and de-initialization, and
 * executes high resolution rendering in the background.
 */
public abstract class AbsRenderElement<RObj extends RObject> implements IRenderElement, ISwapElement
{
    protected static final boolean                   DEBUG_DRAW                        = false;
    /**
     * Reduziert die maximale interne Render-Aufloesung der HighRes-Buffer.
     */
    private static boolean                           mReduceResolutions                = Devices.Bug.PERFORMANCE_LAGS_WITH_MANY_LARGE_BITMAPS
            .isAffected();
    private static final boolean                     DEBUG_LOG_MEM                     = false;
    private static final boolean                     DEBUG_BUFFERING                   = false;
    private static final boolean                     DEBUG_BUFFERING_ASYNCHRONOUS      = false;
    private static final boolean                     DEBUG_HIGH_RES_LOG                = true;
    private static final boolean                     DEBUG_HIGH_RES_DISABLE            = false;
    /**
     * Default delay in milliseconds between the element becoming idle and the high-resolution
     * render being flagged as needed; setWaitTillStartHighRes falls back to it for negative input.
     */
    public static final int                          WAIT_TILL_START_HIGHRES_DEFAULT   = 1500;

    /**
     * Rounds a float value to the nearest int.
     */
    protected static int round(float val)
    {
        // Adds one half and truncates toward zero, so round(2.5f) gives 3 and round(2.4f) gives 2;
        // for negatives it rounds toward zero instead, e.g. round(-1.7f) computes (int)(-1.2f) =
        // -1.
        return (int) (val + 0.5f);
    }

    /**
     * Pixel cap on the longer side of the element when it is rendered directly at the pinned
     * resolution; getResScalePinned divides this value by the visible size.
     */
    protected static class MaxResPinned implements MaxRes
    {
        private final int mr;

        public MaxResPinned(int mr)
        {
            this.mr = mr;
        }

        public int get()
        {
            return mr;
        }

        @Override
        public int hashCode()
        {
            // The int is converted to float before its bits are taken, so this hash differs from
            // the plain int hash used by the other MaxRes kinds.
            return Float.floatToIntBits(mr);
        }
    }

    /**
     * Pixel cap on the longer side of the double-buffer bitmap, read by getResScaleBuffer.
     */
    protected static class MaxResBuffer implements MaxRes
    {
        private final int mr;

        public MaxResBuffer(int mr)
        {
            this.mr = mr;
        }

        public int get()
        {
            return mr;
        }

        @Override
        public int hashCode()
        {
            return mr;
        }
    }

    /**
     * Pixel cap on the longer side of the high-resolution bitmap, read by getResScaleHighRes.
     */
    protected static class MaxResHighRes implements MaxRes
    {
        private final int mr;

        public MaxResHighRes(int mr)
        {
            this.mr = mr;
        }

        public int get()
        {
            return mr;
        }

        @Override
        public int hashCode()
        {
            return mr;
        }
    }

    /**
     * Overridable; UIProperties.pix converts the paired values into a single pixel limit, and a
     * new instance is returned on every call.
     */
    protected MaxResPinned getMaxResPinned()
    {
        // max resolution for pinned elements
        return new MaxResPinned(UIProperties.pix(512, 384));
    }

    /**
     * Overridable limit for the buffer path; a new instance is returned on every call, so
     * subclasses may make it depend on current state.
     */
    protected MaxResBuffer getMaxResBuffer()
    {
        // max resolution for the render buffer
        return new MaxResBuffer(UIProperties.pix(1024, 768));
    }

    protected MaxResHighRes getMaxResHighRes()
    {
        // mReduceResolutions is read once when the class loads, so devices flagged for lags with
        // many large bitmaps get the smaller cap for the whole process.
        if (mReduceResolutions)
        {
            return new MaxResHighRes(UIProperties.pix(1024, 1024));
        }
        // max resolution for high-res buffer
        return new MaxResHighRes(UIProperties.pix(2048, 1536));
    }

    /**
     * Common accessor for the three MaxRes kinds, so the resolution helpers can treat them alike.
     */
    private interface MaxRes
    {
        int get();
    }

    /**
     * Common accessor for the ResScale kinds; getRenderKey(ResScale) folds the hashCode of these
     * wrappers into render keys.
     */
    private interface ResScale
    {
        float get();
    }

    /**
     * Scale from element units to pixels of the double buffer; its hashCode is the float's bit
     * pattern, so equal scales yield equal render keys.
     */
    protected static class ResScaleBuffer implements ResScale
    {
        private final float s;

        public ResScaleBuffer(float s)
        {
            this.s = s;
        }

        @Override
        public float get()
        {
            return s;
        }

        @Override
        public int hashCode()
        {
            return Float.floatToIntBits(s);
        }
    }

    protected static class ResScalePinned implements ResScale
    {
        private final float s;

        public ResScalePinned(float s)
        {
            this.s = s;
        }

        @Override
        public float get()
        {
            return s;
        }

        @Override
        public int hashCode()
        {
            return Float.floatToIntBits(s);
        }
    }

    protected static class ResScaleHighRes implements ResScale
    {
        private final float s;

        public ResScaleHighRes(float s)
        {
            this.s = s;
        }

        @Override
        public float get()
        {
            return s;
        }

        @Override
        public int hashCode()
        {
            return Float.floatToIntBits(s);
        }
    }

    /**
     * Keeps the device scale unless the longer side would exceed the buffer cap. Example: with
     * width 800, height 600, device scale 2 and a cap of 1024 pixels, 800 * 2 = 1600 exceeds the
     * cap, so the scale becomes 1024 / 800 = 1.28.
     */
    protected final ResScaleBuffer getResScaleBuffer(float resScaleDevice)
    {
        // Uses the animated size from getWidth/getHeight, so the scale changes while a size
        // animation runs and the render key changes with it.
        float m = round(Math.max(getWidth(), getHeight()));
        MaxRes maxResBuffer = getMaxResBuffer();
        if (m * resScaleDevice > maxResBuffer.get())
        {
            float resScaleNorm = maxResBuffer.get() / m;
            return new ResScaleBuffer(resScaleNorm);
        }
        return new ResScaleBuffer(resScaleDevice);
    }

    /**
     * Same rule as getResScaleBuffer, but measured on the visible size, which subclasses may make
     * differ from the element size.
     */
    protected final ResScaleHighRes getResScaleHighRes(float resScaleDevice)
    {
        float m = round(Math.max(getVisibleWidth(), getVisibleHeight()));
        MaxRes maxResHighRes = getMaxResHighRes();
        if (m * resScaleDevice > maxResHighRes.get())
        {
            float resScaleNorm = maxResHighRes.get() / m;
            return new ResScaleHighRes(resScaleNorm);
        }
        return new ResScaleHighRes(resScaleDevice);
    }

    /**
     * Ignores resScaleDevice and always maps the longer visible side to the pinned cap. Small
     * elements are therefore scaled up too: a 256-unit side with a 512 cap gives 2.
     */
    protected ResScalePinned getResScalePinned(float resScaleDevice)
    {
        float m = round(Math.max(getVisibleWidth(), getVisibleHeight()));
        MaxResPinned maxResPinned = getMaxResPinned();

        float resScaleNorm = maxResPinned.get() / m;
        return new ResScalePinned(resScaleNorm);
    }

    /**
     * Creates a bitmap for high-res rendering.
     */
    protected IBitmap createHighResBuffer(HighRes highRes, ResScaleHighRes resScale)
    {
        // Overridable hook; the default delegates to HighRes, which reuses or reallocates its
        // single bitmap.
        return highRes.createBuffer(resScale);
    }

    /**
     * Tracks the lifecycle of the high-resolution bitmap through render-key hashes. mHashStart is
     * the key a pending or running render was started for, and mHashBuffer is the key the finished
     * bitmap matches. mIsWaiting marks the idle delay and mIsNeeded means the delay has passed.
     * mSkipHighRes suppresses retries for a key whose render failed or went stale.
     */
    protected class HighRes
    {
        /**
         * Time in milliseconds at which the current idle wait began; start compares it with
         * mWaitTillStartHighRes.
         */
        private long               mStartTime             = 0;
        private Integer            mHashStart;
        private Integer            mHashBuffer;
        private boolean            mIsNeeded;
        private boolean            mIsWaiting;
        private IBitmap            mRenderBufferHighRes   = null;
        private boolean            mSkipHighRes;
        private ResScaleHighRes    mRenderBufferHighResScale;

        /**
         * A fresh instance has no bitmap and no keys, so isDrawable returns false until a render
         * commits a buffer.
         */
        HighRes()
        {
            mRenderBufferHighResScale = null;
            disable();
        }

        /**
         * Copies the bookkeeping under the source's monitor but deliberately leaves the bitmap
         * null. A background render can then allocate its own buffer, while the original keeps
         * serving draws until it is replaced.
         */
        HighRes(HighRes highRes)
        {
            // copy the high resolution state

            synchronized (highRes)
            {
                mIsNeeded = highRes.mIsNeeded;
                mIsWaiting = highRes.mIsWaiting;
                mHashStart = highRes.mHashStart;
                mHashBuffer = highRes.mHashBuffer;
                mStartTime = highRes.mStartTime;
                mSkipHighRes = highRes.mSkipHighRes;
                mRenderBufferHighResScale = highRes.mRenderBufferHighResScale;
                mRenderBufferHighRes = null;
            }
        }

        /**
         * Clears every key and flag but keeps the bitmap. isDrawable then fails because
         * mHashBuffer is null, and the bitmap is only freed by destroy.
         */
        void disable()
        {
            mHashStart = null;
            mHashBuffer = null;
            mIsNeeded = false;
            mIsWaiting = false;
            mSkipHighRes = false;
        }

        /**
         * The bitmap counts as drawable only when it exists and its committed key equals the
         * current key at this scale. On a mismatch the state is reset, unless a render has already
         * started for exactly the current key; in that case the state is kept so that render can
         * still commit.
         */
        boolean isDrawable(ResScaleHighRes resScale)
        {
            if (mSkipHighRes)
                return false;

            if (mRenderBufferHighRes != null && mHashBuffer != null)
            {
                int renderKey = getRenderKey(resScale);
                // Integer compared with int unboxes mHashBuffer, so the comparison is by value;
                // the null check above guarantees it is not null.
                if (mHashBuffer != renderKey)
                {

                    if (mHashStart != null && mHashStart == renderKey)
                    {
                        // wait ...
                    }
                    else
                    {
                        // yes skip
                        disable();
                    }
                    return false;
                }
                return true;
            }
            return false;
        }

        ResScaleHighRes getResScale()
        {
            return mRenderBufferHighResScale;
        }

        IBitmap getBuffer()
        {
            return mRenderBufferHighRes;
        }

        /**
         * Used for forced high-resolution drawing: it clears the skip flag and records the current
         * key as started, so the following synchronous renderHighRes can commit its result with
         * setBufferIfPossible.
         */
        synchronized void force(float resScaleDevice)
        {
            mSkipHighRes = false;
            mHashStart = getRenderKey(getResScaleHighRes(resScaleDevice));
        }

        /**
         * Called from render on every RENDER_READY or UPDATE_PREPARE frame. The first qualifying
         * call starts the idle timer. A later call, once mWaitTillStartHighRes ms have passed with
         * an unchanged key, sets mIsNeeded for isHighResNeeded. Example: with the 1500 ms default,
         * a first call at t=0 followed by a call at t=1600 with the same key flags the render.
         */
        synchronized void start(float resScaleDevice, boolean isAnimating)
        {
            ResScaleHighRes resScaleHighRes = getResScaleHighRes(resScaleDevice);
            int renderKey = getRenderKey(resScaleHighRes);

            if (mIsWaiting)
            {
                // While the delay has not yet elapsed, nothing changes, so the caller keeps
                // redrawing through needRedraw until this branch is reached.
                if ((System.currentTimeMillis() - mStartTime) > mWaitTillStartHighRes)
                {
                    // If the key changed during the wait (for example, the element was resized),
                    // the timer restarts with the new key instead of rendering a result that is
                    // already stale.
                    if (mHashStart != null && renderKey == mHashStart)
                    {
                        mIsWaiting = false;
                        mIsNeeded = true;
                    }
                    else
                    {
                        // the state changed while waiting, wait again
                        mStartTime = System.currentTimeMillis();
                        mHashStart = renderKey;
                    }
                }
            }
            else
            {
                // A skip applies only to the key it was recorded for; once the key differs from
                // mHashBuffer, high-resolution rendering may be attempted again.
                if (mSkipHighRes && (mHashBuffer == null || mHashBuffer != renderKey))
                {
                    mSkipHighRes = false;
                }
                // The wait begins only when the element is not animating (or the delay is zero),
                // nothing is pending, the committed bitmap is stale, the subclass wants high
                // resolution at this scale, no swap is in progress and no skip is active.
                if ((!isAnimating || mWaitTillStartHighRes == 0) && !mIsNeeded
                    && mHashStart == null && (mHashBuffer == null || mHashBuffer != renderKey)
                    && isHighResNeededSpecific(resScaleHighRes) && mSwapRenderElement == null && !mSkipHighRes)
                {
                    mIsWaiting = true;
                    mStartTime = System.currentTimeMillis();
                    mHashStart = renderKey;
                    mSkipHighRes = false;
                }
            }
        }

        /**
         * Consumes the flag, so only one caller per idle period gets true; if the key moved since
         * the wait ended, the state is reset and the wait has to start over.
         */
        boolean isNeeded(float resScaleDevice)
        {
            if (mIsNeeded)
            {
                // check if it has changed!
                int renderKey = getRenderKey(getResScaleHighRes(resScaleDevice));
                if (mHashStart != renderKey)
                {
                    disable();
                    return false;
                }
                mIsNeeded = false;
                return true;
            }
            return false;
        }

        /**
         * With a positive delay, frames are also requested while the render is flagged as needed,
         * so the frame loop keeps running until the render is picked up.
         */
        boolean needRedraw()
        {
            if (mWaitTillStartHighRes > 0)
            {
                return mIsWaiting || mIsNeeded;
            }
            return mIsWaiting;
        }

        /**
         * Commits the finished render only if the key it was started for is still pending and also
         * equals the key recomputed at the buffer's scale. Otherwise everything is reset, so the
         * stale bitmap is never reported as drawable.
         */
        synchronized void setBufferIfPossible(int hashBufferIn, ResScaleHighRes buffer)
        {
            if (mHashStart != null && hashBufferIn == mHashStart && hashBufferIn == getRenderKey(buffer))
            {
                mHashBuffer = mHashStart;
                mHashStart = null;
            }
            else
            {
                // another state in between!
                disable();
            }
        }

        /**
         * Records the pending key as the buffer key and sets mSkipHighRes, so isDrawable returns
         * false and start does not retry for that key; start clears the skip flag once the key
         * changes.
         */
        synchronized void skip()
        {
            mHashBuffer = mHashStart;
            mHashStart = null;
            mSkipHighRes = true;
        }

        /**
         * Frees only the bitmap; the keys are left in place, and callers replace the instance
         * before or after calling this.
         */
        synchronized void destroy()
        {
            if (mRenderBufferHighRes != null)
                mRenderBufferHighRes.destroy();
            mRenderBufferHighRes = null;
        }

        /**
         * Sizes the bitmap from the object's width and height, not the animated ones, e.g. 1000 x
         * 500 units at scale 2 give 2000 x 1000 pixels. It returns null once the element is being
         * destroyed.
         */
        final synchronized IBitmap createBuffer(ResScaleHighRes resScale)
        {
            if (isDestroyingOrDestroyed())
                return null;
            return createBuffer(round(mObj.getWidth() * resScale.get()),
                    round(mObj.getHeight() * resScale.get()), resScale);
        }

        /**
         * Keeps at most one bitmap: a bitmap of equal size is reused and erased when
         * isRenderBufferTransparent() is true, so old pixels do not show through; any other size
         * destroys the old bitmap before allocating a new one.
         */
        final synchronized IBitmap createBuffer(int width, int height, ResScaleHighRes resScale)
        {
            if (mRenderBufferHighRes != null)
            {
                if (mRenderBufferHighRes.getWidth() == width && mRenderBufferHighRes.getHeight() == height)
                {
                    // reuse the existing buffer
                    mRenderBufferHighResScale = resScale;
                    if (isRenderBufferTransparent())
                    {
                        mRenderBufferHighRes.eraseColor(0);
                    }
                    return mRenderBufferHighRes;
                }
                mRenderBufferHighRes.destroy();
                mRenderBufferHighRes = null;
            }

            mRenderBufferHighRes = mGraphics.createBitmap(width, height);
            mRenderBufferHighResScale = resScale;
            return mRenderBufferHighRes;
        }
    }

    protected interface DebugLine
    {
        String getKey();

        String getValue();
    }

    /**
     * When non-null, the element animates toward this swap target's geometry instead of its own;
     * render forces clipped mode and keeps requesting frames while it is set.
     */
    protected ISwapElement                  mSwapRenderElement;
    /**
     * Key from the last prepare call; hasPrepareKeyChanged compares the current key with it to
     * decide whether another prepare is needed.
     */
    protected Integer                       mLastPrepareKey;
    /**
     * Border settings shown as a preview; when set, they take precedence over the settings stored
     * on an RBorder object in drawBorder.
     */
    protected BorderSettings                mBorderSettingsPreview;
    /**
     * Threads currently inside prepare or renderHighRes, guarded by its own monitor;
     * cancelPreparation interrupts them and isPreparing counts them.
     */
    protected ArrayList<Thread>             mPreparingThreads     = new ArrayList<Thread>(4);
    /**
     * Controls whether empty, loading and swap placeholders are drawn, and whether decorations are
     * drawn for empty elements.
     */
    protected boolean                       mDrawEmptyPlaceholders   = true;
    protected boolean                       mForceDrawEmptyPlaceholder;
    /**
     * Guarded by its own monitor in add, remove and notify, so observers may be registered from
     * any thread.
     */
    protected List<ObserverInterface>       mObservers            = new LinkedList<ObserverInterface>();
    protected boolean                       mForceUpdate;
    protected IGraphics                     mGraphics;
    protected DSHandle                      mDSHandle;

    /**
     * Force the usage of the high res, even if the result must not be pixel-perfect.
     */
    private boolean                         mForceHighRes         = false;
    private boolean                         mForceDrawLoadingPlaceholder;
    private boolean                         mEnableContentAnim       = true;
    private final ReentrantLock             mPreparationLock         = new ReentrantLock();

    /**
     * Gate that has to be passed before the {@link #mPreparationLock} is acquired. The {@link #mPreparationLock} can
     * be interrupted by {@link Thread#interrupt()}.
     */
    final TransferableLock                  mPreparationMetaLock     = new TransferableLock() ;

    /**
     * Adapter handing rounded animated dimensions to RenderFactory, which drawBorder uses for
     * stroke borders.
     */
    protected RenderFactory.IArea           mIArea                   = new RenderFactory.IArea()
    {
        @Override
        public float getWidth()
        {
            return round(AbsRenderElement.this.getWidth());
        }

        @Override
        public float getHeight()
        {
            return round(AbsRenderElement.this.getHeight());
        }
    };
    /**
     * Animates position, size, rotation and alpha toward the object's or swap element's values;
     * the geometry getters read from it whenever animations are enabled.
     */
    private final RenderElementAnimation    mAnimation;

    /**
     * Separate alpha animation for the content only, used to fade content in after preparation and
     * out after removal; it is combined with the element alpha through getAlphaCombined.
     */
    private final RenderElementAnimationAlpha mAnimationContent;
    private IPaint                          mPaint;
    private boolean                         mAnimationsEnabled;
    private int                             mPaintPlaceholderLoadingStrokeWidth;
    private boolean                         mDrawEmptyBorders     = false;
    private IPaint                          mPaintPlaceholderLoading;
    private IPaint                          mPaintPlaceholderError;
    private boolean                         mVisible;
    /**
     * Optional cache of rendered buffers keyed by render key; it may be null, and every use checks
     * for that.
     */
    private final ImageCache                mRenderBufferCache;
    /**
     * Guards mRenderBuffer and its scale. destroy swaps in a new lock object, so the background
     * cleanup locks the old one while new work uses the fresh one.
     */
    private Object                          mRenderBufferLock        = new Object();
    /**
     * Idle delay in milliseconds before a high-resolution render is flagged; zero also allows the
     * wait to start while animating.
     */
    private long                            mWaitTillStartHighRes    = WAIT_TILL_START_HIGHRES_DEFAULT;
    /**
     * Render key of a cached buffer found by isBufferInvalidationAsynchronous; when set,
     * invalidateRenderBuffer loads that image instead of rendering.
     */
    private String                          mRenderKeyToInvalidateBuffer;
    /**
     * Set when the swap element is cleared, so the empty placeholder is drawn at the final
     * geometry while the element animates back; render resets it once the animation stops.
     */
    private boolean                         mShowEmptyPlaceholderTillAnimStops;

    /**
     * Last value computed by isAnimationRunning; it is reset to null wherever the animation target
     * may have changed.
     */
    private Boolean                         mIsAnimationRunning;

    private int                             mRenderOrder             = 0;
    private boolean                         mDrawLoadingPlaceholder  = false;
    private UtilWDYPPM.Orientation          mProjectOrientation;
    private IBitmap                         mRenderBuffer;
    private ResScaleBuffer                  mRenderBufferResScale;
    /**
     * Render key of the current double buffer; isBufferInvalidateNeeded updates it as a side
     * effect when it reports a change.
     */
    private int                             mLastRenderKey;
    /**
     * Overlay for normal rendering; it holds one reference owned by this field, which
     * setClipartOverlay moves.
     */
    SVGBuffer                               mSvgBuffer;
    /**
     * The initialized and alive PPM data structure.
     */
    private RObj                            mObj;

    /**
     * True while content fades out after the object became empty; render draws the old content
     * over the placeholder until the fade ends.
     */
    private boolean                         mIsRemovingContent;
    /**
     * Replaced as a whole rather than mutated when a new high-resolution result is published, so a
     * reader holding the old instance keeps a consistent bitmap and key pair.
     */
    private AbsRenderElement<RObj>.HighRes  mHighRes          = new HighRes();
    /**
     * Overlay matching the high-resolution bitmap; renderDecorations uses it only while the
     * high-resolution bitmap is drawable.
     */
    SVGBuffer                               mHighResSvgBuffer;

    private boolean                         mIsDestroyAnimEnabled;
    private IPaint                          mPaintDebug;
    private List<DebugLine>                 mDebugLines;
    private int                             mDebugOffsetX;
    private int                             mDebugOffsetY;
    private int                             mDebugLine;
    private boolean                         mIsDestroying;
    /**
     * Volatile because the destroy executor thread sets it while render threads read it.
     */
    private volatile boolean                mIsDestroyed;
    /**
     * Set by render when the buffer must be rebuilt asynchronously; isBufferInvalidateNeeded()
     * hands it over to mIsBufferInvalidating exactly once.
     */
    private boolean                         mIsBufferInvalidateNeeded;
    /**
     * True from hand-over until invalidateRenderBuffer finishes; while it is set, render shows the
     * loading placeholder and destroy is deferred.
     */
    private boolean                         mIsBufferInvalidating;
    /**
     * Null until isPrepareNeeded first evaluates a non-empty element; the constructor sets EMPTY
     * only for empty objects.
     */
    private State                           mState;
    private Throwable                       mErrorException;
    private boolean                         mHasWarning              = false;

    /**
     * Creates the drawable element from the render object.
     */
    public AbsRenderElement(IGraphics graphics, ImageCache cache, RObj obj, DSHandle DSHandle)
    {
        mGraphics = graphics;
        mAnimationsEnabled = true;
        mVisible = true;
        mPaintPlaceholderLoadingStrokeWidth = 1;
        mDSHandle = DSHandle;

        mRenderBufferCache = cache;
        mObj = obj;
        // A null state makes isPrepareNeeded treat the element as unprepared: mLastPrepareKey is
        // also null, so the key counts as changed and the first prepare is a full one, not an
        // update.
        setState(mObj.isEmpty() ? State.EMPTY : null);
        mAnimation = new RenderElementAnimation();
        mAnimationContent = new RenderElementAnimationAlpha();
        resetAnimations();
    }

    /**
     * Every state other than RENDER_READY clears the high-resolution bookkeeping, so a stale
     * bitmap is not drawn after a new prepare or after an error.
     */
    protected void setState(State state)
    {
        mState = state;
        if (mState != State.RENDER_READY)
        {
            mHighRes.disable();
        }
    }

    public void setVisible(boolean visible)
    {
        this.mVisible = visible;
    }

    /**
     * Setting the current alpha to zero makes the element fade in toward the target alpha of 255
     * on the following frames.
     */
    public void enableCreateAnim()
    {
        mAnimation.setAlpha(0);
    }

    /**
     * Takes effect only together with destroy: getTargetAlpha becomes zero, and destroy keeps
     * deferring until the fade-out animation stops.
     */
    public void enableDestroyAnim()
    {
        mIsDestroyAnimEnabled = true;
    }
    
    /**
     * Jumps content alpha to full so prepared content appears without a fade; empty elements are
     * left untouched.
     */
    public void disableContentSetAnim(){
    	if(isEmpty()){
    		return;
    	}
    	mAnimationContent.set(255);
    }

    /**
     * Sets the delay in milliseconds before high-res rendering starts. Negative values reset it to the default.
     * 
     * @param waitTillStartHighRes
     */
    public void setWaitTillStartHighRes(long waitTillStartHighRes)
    {
        // Zero is accepted and also lets start begin the wait while the element is animating.
        if (waitTillStartHighRes >= 0)
            mWaitTillStartHighRes = waitTillStartHighRes;
        else
            mWaitTillStartHighRes = WAIT_TILL_START_HIGHRES_DEFAULT;
    }

    /**
     * For empty elements, it drops the content immediately instead of letting render fade the
     * removed content out.
     */
    public void disableContentRemAnim(){
        if(isEmpty()){
            mAnimationContent.set(0);
            mIsRemovingContent = false;
        }
    }

    /**
     * Target alpha for the element animation: zero only during a destroy with the fade enabled,
     * otherwise fully opaque.
     */
    protected final float getTargetAlpha()
    {
        return mIsDestroying && mIsDestroyAnimEnabled ? 0 : 255;
    }
    
    private final float getTargetAlphaContent(){
    	return mIsRemovingContent ? 0 : 255;
    }

    /**
     * Swaps the object under the preparation lock, so a running prepare finishes with the old
     * object first. It also cancels a pending destroy and its fade, and requires the same id,
     * otherwise it throws IllegalStateException.
     */
    public void updateRenderObject(RObj obj)
    {
        lockPreparation();
        try
        {
            mIsDestroying = false;
            mIsDestroyAnimEnabled = false;

            if (!mObj.getId().equals(obj.getId()))
            {
                throw new IllegalStateException("IDs can't be different");
            }
            mObj = obj;
        }
        finally
        {
            unlockPreparation();
        }
    }

    /**
     * Returns the prepare key of the last preparation.
     * 
     * @return the key that was used in the last prepare-call or null if none was set
     */
    public String getLastPrepareKey()
    {
        // Concatenating with "" turns the Integer into its decimal text, e.g. 42 becomes "42".
        return mLastPrepareKey != null ? mLastPrepareKey + "" : null;
    }

    /**
     * Compares the current {@link #getPrepareKey(boolean, float)} with the key of the last preparation.
     * 
     * @return true, if the prepare key is set and differs from the last one.
     */
    private boolean hasPrepareKeyChanged(float resScaleDevice)
    {
        // Refreshes the cached animation flag as a side effect before the key is computed, because
        // subclasses may vary the prepare key while animating.
        boolean anim = isAnimationRunning();
        Integer prepareKey = getPrepareKey(anim, resScaleDevice);
        // A null prepare key means nothing has to be prepared, so no change is reported.
        if (prepareKey == null)
        {
            return false;
        }
        return !Objects.equals(mLastPrepareKey, prepareKey);
    }

    public void setEnableContentAnim(boolean b){
        mEnableContentAnim = b;
    }


    /**
     * The cast requires the object to be a PPMRObject; empty elements are prepared only to refresh
     * a decoration overlay.
     */
    protected boolean needsEmptyPrepare(float resScale)
    {
        if (((PPMRObject) getObject()).getArea().hasAbstraction(AreaDecoration.class))
        {
            return needsClipartOverlayPrepare(resScale);
        }
        return false; // abs element never need a prepare, but they migh have a clipart overlay
    }

    /**
     * Prüft ob ein Preperare notwendig ist oder nicht. Diese Methode setzt den Status, kann also als kritischer Bereich
     * gesehen werden und ist deshalb final.
     */
    @Override
    public final boolean isPrepareNeeded(float resScaleDevice)
    {
        // Clears the cached flag so the next isAnimationRunning call recomputes it.
        mIsAnimationRunning = null;
        // A forced update returns true even for destroyed elements or a zero scale; prepare then
        // bails out on those conditions itself.
        if (mForceUpdate)
        {
            return true;
        }

        // A zero device scale would make the pinned and other scale computations meaningless, so
        // nothing is prepared.
        if (isDestroyingOrDestroyed() || resScaleDevice == 0)
        {
            return false;
        }

        // A transition into EMPTY from any other state starts the content fade-out that render
        // draws.
        if (isEmpty())
        {
            if(mState != State.EMPTY){
            	mIsRemovingContent = true;
            }
            setState(State.EMPTY);
            return needsEmptyPrepare(getResScalePinned(resScaleDevice).get());
        }
        else
        {
        	mIsRemovingContent = false;
            // States that already have a prepare or buffer rebuild in flight, or that are in
            // ERROR, are left alone, so the frame loop does not stack up prepares.
            if (mState != State.ERROR && mState != State.PREPARE && mState != State.UPDATE_PREPARE  && !mIsBufferInvalidateNeeded && !mIsBufferInvalidating)
            {
                boolean updateNecessary = hasPrepareKeyChanged(resScaleDevice);
                if (updateNecessary)
                {
                    // Only an element that already has a state can be prepared as an update; the
                    // first prepare after construction is always a full PREPARE.
                    boolean updaetAsUpdate =  mState != null && shouldDoPrepareAsUpdate() ;
                    // A full prepare of an empty or ready element resets content alpha to zero, so
                    // the new content fades in once it is ready.
                    if(!updaetAsUpdate && (mState == State.EMPTY || mState == State.RENDER_READY) && mEnableContentAnim) {
                        mAnimationContent.set(0); //reset content if this is content preparation
                    }

                    if(mState != State.ERROR)
                    {
                        // UPDATE_PREPARE keeps drawing the old content during the update, while
                        // PREPARE shows the loading placeholder.
                        setState(updaetAsUpdate ? State.UPDATE_PREPARE : State.PREPARE);
                    } else {
                        updateNecessary = false;
                    }



                }
                else
                {
                    // An unchanged key means the element is ready, which also turns a null state
                    // into RENDER_READY.
                    if (mState != State.ERROR)
                    {
                        setState(State.RENDER_READY);
                    }
                }
                return updateNecessary;
            }
        }
        return false;
    }

    /**
     * No-op by default, returns false. Decides whether a needed preparation is done as an update (state
     * {@link State#UPDATE_PREPARE}) instead of a full preparation (state {@link State#PREPARE}).
     * 
     * @return <code>true</code> if the preparation should be done as an update, <code>false</code> otherwise.
     */
    protected boolean shouldDoPrepareAsUpdate()
    {
        return false;
    }

    /**
     * Prepares the element for rendering. Called when {@link #isPrepareNeeded(float)} returned <code>true</code>.
     */
    @Override
    public final void prepare(float resScaleDevice, boolean force) throws Throwable
    {
        // Checked again here because the element may have been destroyed between isPrepareNeeded
        // and this call on another thread.
        if (mIsDestroying || mIsDestroyed ||  resScaleDevice == 0)
            return;
        Log.d(getClass(), "prepare " + getId());

        // Empty elements are prepared only when their decoration overlay needs a refresh.
        if (isEmpty() && !needsEmptyPrepare(getResScalePinned(resScaleDevice).get()))
            return;

        // Cleared before the work, so a forced update requested during the prepare triggers
        // another prepare.
        mForceUpdate = false;

        try
        {
            // registered so that cancelPreparation() can interrupt this thread
            synchronized (mPreparingThreads)
            {
                mPreparingThreads.add(Thread.currentThread());
            }

            try
            {
                // The interruptible lock lets cancelPreparation stop a thread still waiting for
                // another prepare; an interrupt is recorded as an error whose cause render treats
                // as loading.
                lockPreparationInterruptibly();
            } catch (InterruptedException e)
            {
                setState(State.ERROR);
                mErrorException = e;
                throw e;
            }

            try
            {
                // The key is taken before doPrepare, so a change during the prepare is detected by
                // the check after it.
                mLastPrepareKey = getPrepareKey(isAnimationRunning(), resScaleDevice);
                doPrepare(getResScalePinned(resScaleDevice), force);
                // If the key moved while preparing, the stored key is set to 0, so
                // hasPrepareKeyChanged reports a change on the next frame (unless the new key
                // happens to be 0) and the element is prepared again.
                if (getPrepareKey(isAnimationRunning(), resScaleDevice).intValue() != mLastPrepareKey.intValue())
                {
                    Log.d(getClass(), "##### prepare key inconsistent!");
                    mLastPrepareKey = 0;
                }

                // The object may have become empty during the prepare, so the final state is read
                // again here.
                setState(isEmpty() ? State.EMPTY : State.RENDER_READY);
                // The normal overlay is replaced, and the old one released, only after a
                // successful prepare.
                setClipartOverlay(false, prepareClipartOverlay(getResScalePinned(resScaleDevice).get()));
                Log.d(getClass(), "##### prepare key after prepare: " + mLastPrepareKey + " id: " + getId());
            }
            catch (Exception e)
            {
                // errors of empty elements are ignored
                if (!isEmpty())
                {
                    setState(State.ERROR);
                    mErrorException = e;
                    throw e;
                }
            } finally
            {
                unlockPreparation();
            }
        } finally
        {
            synchronized (mPreparingThreads)
            {
                mPreparingThreads.remove(Thread.currentThread());
            }
            Log.d(getClass(), "done prepare " + getId());
        }
    }

    @Override
    public void setToError()
    {
        setState(State.ERROR);
    }

    @Override
    public boolean isError()
    {
        return mState == State.ERROR;
    }

    @Override
    public void setToWarning()
    {
        mHasWarning = true;
    }

    @Override
    public boolean isWarning()
    {
        return mHasWarning;
    }

    @Override
    public Throwable getError()
    {
        return mErrorException;
    }

    @Override
    public void resetErrorAndWarning()
    {
        // The preparation lock keeps a running prepare from overwriting the reset state.
        lockPreparation();
        try
        {
            mErrorException = null;
            mLastRenderKey = getRenderKey();
            mHasWarning = false;
            // Non-empty elements go back to PREPARE, which render draws as the loading placeholder
            // until the next prepare sets a new state.
            setState(isEmpty() ? State.EMPTY : State.PREPARE);
        }
        finally
        {
            unlockPreparation();
        }
    }

    /**
     * Created once and cached; callers only change the stroke width afterwards.
     */
    protected final IPaint createPaintPlaceholderLoading()
    {
        if (mPaintPlaceholderLoading != null)
        {
            return mPaintPlaceholderLoading;
        }
        IPaint paint = mGraphics.createPaint();
        paint.setStyle(IPaint.Style.STROKE);
        paint.setColor(0xFF9B9B9B);
        paint.setAntiAlias(true);
        mPaintPlaceholderLoading = paint;
        return mPaintPlaceholderLoading;
    }

    protected final IPaint createPaintPlaceholderError()
    {
        if (mPaintPlaceholderError != null)
        {
            return mPaintPlaceholderError;
        }
        IPaint paint = mGraphics.createPaint();
        paint.setStyle(IPaint.Style.STROKE);
        paint.setColor(0xFF9F0000);
        paint.setAntiAlias(true);
        mPaintPlaceholderError = paint;
        return mPaintPlaceholderError;
    }

    /**
     * The shared paint is reset to opaque on each call, because the draw paths lower its alpha for
     * fades.
     */
    protected final IPaint createPaint()
    {
        if (mPaint != null)
        {
            mPaint.setAlpha(255);
            return mPaint;
        }
        mPaint = mGraphics.createPaint();
        mPaint.setFilterBitmap(true);
        return mPaint;
    }

    @Override
    public String getId()
    {
        return mObj.getId();
    }

    @Override
    public final boolean isEmpty()
    {
        return mObj.isEmpty();
    }

    protected abstract void drawPlaceholderEmpty(ICanvas canvas, float resScaleDevice, float width, float height);
    
    public boolean getExpensiveEffectsEnabled(){
    	return true;
    }
    
    public void setExpensiveEffectsEnabled(boolean b){
    	
    }

    /**
     * Draws at the current, possibly animated, origin that the caller has already applied to the
     * canvas; save and restore isolate the subclass's transforms.
     */
    private final void drawPlaceholderEmpty(ICanvas canvas, float resScaleDevice)
    {
        long start = PerfCtr.startMeasure();
        try
        {
            canvas.save();
            try
            {
                drawPlaceholderEmpty(canvas, resScaleDevice, getWidth(), getHeight());
            } finally
            {
                canvas.restore();
            }
        } finally
        {
            PerfCtr.stopMeasure("drawPlaceholderEmpty", start);
        }
    }

    /**
     * Draws the placeholder at the given swap element's stored geometry, rotating about its
     * rounded center, independent of this element's animation.
     */
    private void drawPlaceholderEmptyOfSwapElement(ISwapElement swap, ICanvas canvas, float resScaleDevice)
    {
        canvas.save();
        try
        {
            // Integer division of the rounded size, so an odd width such as 101 gives a pivot of
            // 50, not 50.5.
            float px = round(swap.getSwapWidth()) / 2;
            float py = round(swap.getSwapHeight()) / 2;
            canvas.translate(round(swap.getSwapLeft()), round(swap.getSwapTop()));
            canvas.rotate(swap.getSwapRotation(), px, py);
            drawPlaceholderEmpty(canvas, resScaleDevice, swap.getSwapWidth(), swap.getSwapHeight());
        } finally
        {
            canvas.restore();
        }
    }

    /**
     * Uses the object's target geometry instead of the animated one, so the placeholder already
     * stands at the final position while the element is still moving there.
     */
    private void drawPlaceholderEmptyNoAnim(ICanvas canvas, float resScaleDevice)
    {
        long start = PerfCtr.startMeasure();
        try
        {
            canvas.save();
            try
            {
                float px = round(mObj.getWidth()) / 2;
                float py = round(mObj.getHeight()) / 2;
                canvas.translate(round(mObj.getLeft()), round(mObj.getTop()));
                canvas.rotate(mObj.getRotation(), px, py);
                drawPlaceholderEmpty(canvas, resScaleDevice, mObj.getWidth(), mObj.getHeight());
            } finally
            {
                canvas.restore();
            }
        } finally
        {
            PerfCtr.stopMeasure("drawPlaceholderEmptyNoAnim", start);
        }
    }

    /**
     * Draws one key: value row per debug line, stepping down by mDebugLine pixels; mDebugLines
     * must be non-null.
     */
    private void drawDebug(ICanvas canvas)
    {
        int offsetY = mDebugOffsetY;
        int offsetX = mDebugOffsetX;
        for (DebugLine line : mDebugLines)
        {
            canvas.drawText(line.getKey() + ": " + line.getValue(), offsetX, offsetY, mPaintDebug);
            offsetY += mDebugLine;
        }
    }

    /**
     * Draws the placeholder while a preparation is running, by default a wireframe.
     * 
     * @return true, if a redraw is needed
     */
    protected boolean drawPlaceholderLoading(ICanvas canvas, float resScaleDevice)
    {
        // by default, draw an empty rect and diagonal lines

        IPaint paint = createPaintPlaceholderLoading();
        // Dividing by the device scale keeps the line at a constant on-screen width, e.g. 1 / 2 =
        // 0.5 units at scale 2 is still one device pixel; drawWireframe sets the same value again.
        paint.setStrokeWidth(mPaintPlaceholderLoadingStrokeWidth / resScaleDevice);
        drawWireframe(canvas, resScaleDevice, paint, mPaintPlaceholderLoadingStrokeWidth);
        return false;
    }

    /**
     * Outlines the animated bounds and draws both diagonals, with the stroke width divided by the
     * device scale.
     */
    protected final void drawWireframe(ICanvas canvas, float resScaleDevice, IPaint paint,
            int paintPlaceholderLoadingStrokeWidth)
    {
        paint.setStrokeWidth(paintPlaceholderLoadingStrokeWidth / resScaleDevice);
      canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
        canvas.drawLine(0f, 0f, getWidth(), getHeight(), paint);
        canvas.drawLine(0f, getHeight(), getWidth(), 0f, paint);
    }

    /**
     * Draws the placeholder of an element in the error state, by default a wireframe.
     */
    protected void drawPlaceholderError(ICanvas canvas, float resScaleDevice)
    {
        // by default, draw an empty rect and diagonal lines

        IPaint paint = createPaintPlaceholderError();
        paint.setStrokeWidth(mPaintPlaceholderLoadingStrokeWidth);
        drawWireframe(canvas, resScaleDevice, paint, mPaintPlaceholderLoadingStrokeWidth);

    }

    /**
     * Skipped while the empty placeholder is forced; only stroke-color borders are drawn, and
     * other border types are ignored here.
     */
    protected void drawBorder(ICanvas canvas, float resScaleDevice)
    {
        if (mForceDrawEmptyPlaceholder)
        {
            return;
        }
        // The preview settings take precedence over the settings of an RBorder object.
        BorderSettings borderSettings = mBorderSettingsPreview;
        if (borderSettings == null && getObject() instanceof RBorder)
        {
            borderSettings = ((RBorder) getObject()).getBorderSettings();
        }
        if (null != borderSettings)
        {
            switch (ViewBorderFactory.getType(borderSettings))
            {
                case BORDER_COLOR_STROKE:
                    BorderColorStroke.BorderSettingsColorStroke borderSettingsColorStroke = (BorderColorStroke.BorderSettingsColorStroke) borderSettings;
                    RenderFactory.renderBorderColorStroke(canvas, mIArea, borderSettingsColorStroke, null);
                    break;
                default:
                    break;
            }
        }
    }

    private static ExecutorService mDrawExecutor;

    /**
     * Created lazily and shared by all elements with four threads; synchronized so concurrent
     * first calls create only one executor.
     */
    public static synchronized ExecutorService getDrawExecutor()
    {
        if (mDrawExecutor == null)
        {
            mDrawExecutor = new ForkedExecutorService(4, new ThreadGroup(ThreadUtils.getUppermostThreadGroup(),
                    "render high-res"));
        }
        return mDrawExecutor;
    }

    /**
     * After shutdown the field is null, so the next getDrawExecutor call creates a new executor.
     */
    public static synchronized void shutdownDrawExecutor()
    {
        if (mDrawExecutor != null)
        {
            mDrawExecutor.shutdownNow();
            mDrawExecutor = null;
        }
    }

    @Override
    public void setForceHighRes(boolean forceHighRes)
    {
        mForceHighRes = forceHighRes;
    }

    /**
     * Scaling by the inverse maps bitmap pixels back to element units: at resScale 2, a
     * 2000-pixel-wide bitmap covers 1000 units.
     */
    protected void renderClippedHighResBitmap(ICanvas canvas, float resScale, IBitmap bitmap, IPaint paint)
    {
        float scale = 1f / resScale;
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0f, 0f, paint);
    }

    /**
     * Takes the first of three paths that applies: the double buffer when buffering is needed,
     * then the high-resolution bitmap when it is drawable or forced, and otherwise direct
     * rendering at the pinned scale.
     */
    private void renderReady(ICanvas canvas, float resScaleDevice, RenderMode mode) throws Exception
    {
        long start = PerfCtr.startMeasure();
        try
        {
            // If buffering is needed but the buffer does not exist yet, nothing is drawn this
            // frame, rather than falling back to direct rendering.
            if (isBufferingNeeded())
            {
                synchronized (mRenderBufferLock)
                {
                    if (mRenderBuffer == null)
                    {
                        return;
                    }
                    // The buffer was rendered at mRenderBufferResScale, so the inverse scale maps
                    // its pixels back to element units.
                    canvas.scale(1f / mRenderBufferResScale.get(), 1f / mRenderBufferResScale.get());
                    setCurrentRenderMode(mode);
                    switch (mode)
                    {
                        // Overlay mode draws the overlay and then falls through, so the buffered
                        // bitmap is drawn as well.
                        case RENDER_AS_OVERLAY:
                            renderAsOverlay(canvas, mRenderBufferResScale.get());
                            // fall through
                        case RENDER_CLIPPED:
                        {
                            IPaint paint = createPaint();
                            // The paint alpha is lowered only for a fade, because createPaint has
                            // already reset it to opaque.
                            if (getAlphaCombined() < 255)
                            {
                                paint.setAlpha(getAlphaCombined());
                            }
                            canvas.drawBitmap(mRenderBuffer, 0f, 0f, paint);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
            }

            long startHighRes = PerfCtr.startMeasure();
            try
            {
                HighRes highRes = mHighRes;
                // The high-resolution path is taken when its bitmap matches the current key, or
                // when forced high resolution is requested regardless.
                if (highRes.isDrawable(getResScaleHighRes(resScaleDevice)) || mForceHighRes)
                {
                    synchronized (highRes)
                    {
                        // Forced drawing renders synchronously on this thread: force marks the
                        // current key as started, renderHighRes blocks until the executor
                        // finishes, and the recursive call then draws the result.
                        if (mForceHighRes && !highRes.isDrawable(getResScaleHighRes(resScaleDevice)))
                        {
                            try
                            {
                                highRes.force(resScaleDevice);
                                renderHighRes(resScaleDevice);
                                renderReady(canvas, resScaleDevice, mode);
                                return;
                            } catch (NotYetImplementedException e)
                            {
                                // The default renderHighResSpecific throws
                                // NotYetImplementedException, so forcing falls back to the buffer
                                // or pinned path for elements that lack high-resolution support.
                                highRes.disable();
                            }
                        }
                        // Checked again under the monitor, because a concurrent render may have
                        // replaced or invalidated the state after the first check.
                        if (highRes.isDrawable(getResScaleHighRes(resScaleDevice)))
                        {
                            setCurrentRenderMode(mode);
                            switch (mode)
                            {
                                case RENDER_AS_OVERLAY:
                                {
                                    canvas.save();
                                    // Overlay drawing uses its own save and restore, so the bitmap
                                    // can be scaled afresh by renderClippedHighResBitmap.
                                    canvas.scale(1f / highRes.getResScale().get(), 1f / highRes.getResScale().get());
                                    renderAsOverlay(canvas, highRes.getResScale().get());
                                    canvas.restore();
                                }
                                    // fall through
                                case RENDER_CLIPPED:
                                {
                                    IPaint paint = createPaint();
                                    if (getAlphaCombined() < 255)
                                    {
                                        paint.setAlpha(getAlphaCombined());
                                    }
                                    renderClippedHighResBitmap(canvas, highRes.getResScale().get(),
                                            highRes.getBuffer(), paint);
                                    break;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                    }
                }
            } finally
            {
                PerfCtr.stopMeasure("pc_highres", startHighRes);
            }

            // render directly with the pinned resolution
            ResScalePinned resScalePinned = getResScalePinned(resScaleDevice);
            // The canvas is scaled down, and renderClipped then receives the pinned scale to draw
            // at that pixel density.
            canvas.scale(1f / resScalePinned.get(), 1f / resScalePinned.get());
            setCurrentRenderMode(mode);
            switch (mode)
            {
                // Overlay mode draws the overlay and then also the clipped content; modes other
                // than overlay and clipped draw nothing here.
                case RENDER_AS_OVERLAY:
                    renderAsOverlay(canvas, resScalePinned.get());
                    break;
                case RENDER_CLIPPED:
                    break;
                default:
                    return;
            }
            // The clip is expressed in scaled pixels, e.g. width 300 at pinned scale 2 clips to
            // 600 so that it matches the canvas scale above.
            canvas.clipRect(0f, 0f, round(getWidth() * resScalePinned.get()),
                    round(getHeight() * resScalePinned.get()));
            renderClipped(canvas, resScalePinned.get(), getAlphaCombined());
        } finally
        {
            PerfCtr.stopMeasure("renderReady", start);
        }
    }

    /**
     * Static preview path: it advances no animation frame, starts no high-resolution timer, and
     * rebuilds a stale buffer synchronously.
     */
    private void renderPreview(ICanvas canvas, float resScaleDevice) throws Exception
    {
        if (!mVisible)
        {
            return;
        }
        canvas.save();
        try
        {
            float px = round(getWidth()) / 2;
            float py = round(getHeight()) / 2;
            canvas.translate(round(getLeft()), round(getTop()));
            canvas.rotate(getRotation(), px, py);
            canvas.save();
            try
            {
                // The unscaled render key is used here; the stored key is updated as a side
                // effect, so the next check with an unchanged key returns false.
                if (isBufferInvalidateNeeded(false, getRenderKey()))
                {
                    invalidateRenderBuffer(resScaleDevice, false);
                }
                State state = mState;
                // A prepare interrupted through cancelPreparation is drawn as empty in preview
                // instead of showing the error wireframe.
                if (state == State.ERROR && Objects.traceContains(mErrorException, InterruptedException.class))
                {
                    // an interrupted preparation is not an error
                    state = State.EMPTY;
                }
                switch (state)
                {
                    case EMPTY:
                        if (mDrawEmptyPlaceholders)
                        {
                            canvas.save();
                            drawPlaceholderEmpty(canvas, resScaleDevice);
                            canvas.restore();
                        }
                        if (mDrawEmptyBorders)
                        {
                            drawBorder(canvas, resScaleDevice);
                        }
                        break;
                    case RENDER_READY:
                        canvas.save();
                        renderReady(canvas, resScaleDevice, RenderMode.RENDER_CLIPPED);
                        canvas.restore();
                        drawBorder(canvas, resScaleDevice);
                        break;
                    case ERROR:
                        drawPlaceholderError(canvas, resScaleDevice);
                        break;
                    default:
                        break;
                }
            } finally
            {
                canvas.restore();
            }
            // Decorations are skipped only for empty elements when neither empty placeholders nor
            // empty borders are shown.
            if (mDrawEmptyPlaceholders || !isEmpty() || mDrawEmptyBorders)
            {
                renderDecorations(canvas, resScaleDevice);
            }
        } finally
        {
            canvas.restore();
            // A destroy deferred earlier is retried after each draw; it keeps deferring until
            // preparation, animation and buffer rebuild have all finished.
            if (isDestroying())
            {
                destroy();
            }
        }
    }

    /**
     * Per-frame entry point that returns true when another frame is needed: while animating,
     * fading, waiting for high resolution, or swapping. It applies the animated transform, picks
     * the state to draw, and starts the high-resolution wait timer.
     */
    @Override
    public boolean render(ICanvas canvas, float resScaleDevice, RenderMode mode) throws Exception
    {
        long start = PerfCtr.startMeasure();
        try
        {
            HighRes highRes = mHighRes;
            if (mode == RenderMode.PREVIEW)
            {
                renderPreview(canvas, resScaleDevice);
                return false;
            }
            if (isDestroyed())
            {
                return false;
            }
            // The swap target's placeholder, or this element's own when the target disables it, is
            // drawn first, so the moving content is painted on top.
            if (mSwapRenderElement != null && mDrawEmptyPlaceholders)
            {
                drawPlaceholderEmptyOfSwapElement(mSwapRenderElement.isSwapPlaceholderEnabled() ? mSwapRenderElement
                        : this, canvas, resScaleDevice);
            }
            if (!mVisible)
            {
                return false;
            }
            boolean isAnimating;
            boolean redraw;
            // While animating, each frame advances the animation and discards high-resolution
            // progress, because the size and position keep changing.
            if (isAnimationRunning())
            {
                computeAnimationFrame(mAnimation, mSwapRenderElement);
                highRes.disable();
                isAnimating = true;
                redraw = true;
            }
            else
            {
                isAnimating = false;
                redraw = false;
            }
            // After a swap is cleared, the placeholder stays at the final geometry until the
            // animation stops; then the flag is dropped for good.
            if (mDrawEmptyPlaceholders && mShowEmptyPlaceholderTillAnimStops
                    && (mState == State.RENDER_READY || mState == State.UPDATE_PREPARE))
            {
                if (isAnimating)
                {
                    drawPlaceholderEmptyNoAnim(canvas, resScaleDevice);
                }
                else
                {
                    mShowEmptyPlaceholderTillAnimStops = false;
                }
            }
            canvas.save();
            try
            {
                float px = round(getWidth()) / 2;
                float py = round(getHeight()) / 2;
                canvas.translate(round(getLeft()), round(getTop()));
                canvas.rotate(getRotation(), px, py);
                canvas.save();
                try
                {
                    // Swapping always draws clipped content, because overlay drawing does not
                    // follow the swap animation.
                    if (mSwapRenderElement != null)
                    {
                        mode = RenderMode.RENDER_CLIPPED;
                    }
                    setCurrentRenderMode(mode);
                    State state = mState;
                    // Forced placeholders override the real state, but only for this frame's
                    // drawing.
                    if (mForceDrawEmptyPlaceholder)
                    {
                        state = State.EMPTY;
                    }
                    else if (mForceDrawLoadingPlaceholder)
                    {
                        state = State.PREPARE;
                    }
                    else if (state == State.RENDER_READY)
                    {
                        // In RENDER_READY a stale double buffer is rebuilt either synchronously
                        // now, or marked for a background rebuild, in which case the loading
                        // placeholder is shown.
                        if (!mIsBufferInvalidateNeeded && !mIsBufferInvalidating)
                        {
                            int renderKey = getRenderKey(getResScaleBuffer(resScaleDevice));
                            // While animating, isBufferInvalidateNeeded reports true every frame,
                            // so the buffer follows the animated size.
                            if (isBufferInvalidateNeeded(isAnimating, renderKey))
                            {
                                // When a cached buffer exists, this returns false after recording
                                // its key, and the synchronous call below only loads it from the
                                // cache.
                                if (isBufferInvalidationAsynchronous(renderKey, resScaleDevice))
                                {
                                    mIsBufferInvalidateNeeded = true;
                                    state = State.PREPARE;
                                }
                                else
                                {
                                    invalidateRenderBuffer(resScaleDevice, false);
                                }
                            }
                        }
                        else
                        {
                            // A pending or running background rebuild is shown as loading.
                            state = State.PREPARE;
                        }
                    }
                    if (state == State.ERROR && Objects.traceContains(mErrorException, InterruptedException.class))
                    {
                        // an interrupted preparation is shown as loading
                        state = State.PREPARE;
                    }
                    switch (state)
                    {
                        case EMPTY:
                            canvas.save();
                            try
                            {
                                if (mDrawEmptyPlaceholders)
                                {
                                    drawPlaceholderEmpty(canvas, resScaleDevice);
                                }
                            } finally
                            {
                                canvas.restore();
                            }
                            drawBorder(canvas, resScaleDevice);
                            // Content fade-out: while the content alpha is still moving toward
                            // zero in clipped mode, the old content is drawn over the placeholder
                            // and another frame is requested.
                            if (mIsRemovingContent && mAnimationContent.computeFrame(getTargetAlphaContent())
                                    && mode == RenderMode.RENDER_CLIPPED)
                            {
                                renderReady(canvas, resScaleDevice, mode);
                                redraw = true;
                            }
                            else
                            {
                                mIsRemovingContent = false;
                            }
                            break;
                        case ERROR:
                            drawPlaceholderError(canvas, resScaleDevice);
                            break;
                        case PREPARE:
                            // No high-resolution bitmap from before the prepare may be used
                            // afterwards.
                            highRes.disable();
                            if (mDrawEmptyPlaceholders || mDrawLoadingPlaceholder)
                            {
                                redraw = drawPlaceholderLoading(canvas, resScaleDevice) | redraw;
                            }
                            break;
                        case UPDATE_PREPARE:
                            highRes.disable();
                            // fall through
                        case RENDER_READY:
                            // During the content fade-in, the empty placeholder is drawn
                            // underneath, so the content appears to fade over it.
                            if (mAnimationContent.computeFrame(getTargetAlphaContent()))
                            {
                                if (mDrawEmptyPlaceholders)
                                {
                                    drawPlaceholderEmpty(canvas, resScaleDevice);
                                }
                                redraw = true;
                            }
                            canvas.save();
                            try
                            {
                                renderReady(canvas, resScaleDevice, mode);
                            } finally
                            {
                                canvas.restore();
                            }
                            drawBorder(canvas, resScaleDevice);
                            // Each ready frame advances the high-resolution wait; needRedraw below
                            // keeps frames coming until isHighResNeeded has picked the render up.
                            highRes.start(resScaleDevice, isAnimating);
                            break;
                        default:
                            break;
                    }
                } finally
                {
                    canvas.restore();
                }
                // Unlike the preview path, empty borders alone do not enable decorations here.
                if (mDrawEmptyPlaceholders || !isEmpty())
                {
                    renderDecorations(canvas, resScaleDevice);
                }
            } finally
            {
                canvas.restore();
                if (isDestroying())
                {
                    destroy();
                }
            }
            // highRes is the instance captured at frame start, so a render published in the
            // meantime does not affect this frame's redraw decision.
            if (highRes.needRedraw())
            {
                redraw = true;
            }
            // When the subclass no longer wants high resolution, a fresh HighRes is installed
            // before the old bitmap is destroyed, and the high-resolution overlay reference is
            // released.
            if (highRes.isDrawable(getResScaleHighRes(resScaleDevice))
                    && !isHighResNeededSpecific(getResScaleHighRes(resScaleDevice)))
            {
                // the high-res buffer is no longer needed
                mHighRes = new HighRes();
                highRes.destroy();
                setClipartOverlay(true, null);
            }
            // A set swap element keeps the frame loop running even when nothing else changed.
            return redraw || mSwapRenderElement != null;
        } finally
        {
            PerfCtr.stopMeasure(getClass().getName(), start);
        }
    }

    /**
     * Renders the high-resolution bitmap on a copy of the HighRes state, then publishes the copy
     * only if the render key stayed the same from start to end. Otherwise it marks the key as
     * skipped, and it frees bitmaps on the destroy executor. It blocks the calling thread until
     * the draw executor job finishes.
     */
    @Override
    public final void renderHighRes(final float resScaleDevice) throws Exception
    {
        if (mIsDestroying || mIsDestroyed)
        {
            return;
        }
        if (DEBUG_HIGH_RES_LOG)
        {
            Log.d(getClass(), "### renderHighRes: " + getId());
        }
        // first lock again on the HighRes, to avoid parallel rendering onto the same buffer
        final HighRes res;
        HighRes orgRes;
        // Synchronizing on the current HighRes keeps two renders from copying the same state at
        // once; one that is already drawable needs no render.
        synchronized (mHighRes)
        {
            if (mHighRes.isDrawable(getResScaleHighRes(resScaleDevice)))
            {
                return;
            }
            // The copy lets the old bitmap keep serving draws until the new one is complete.
            res = new HighRes(mHighRes);
            orgRes = mHighRes;
        }

        Log.d(getClass(), "render high-res " + getId());

        // registered so that cancelPreparation() can interrupt this thread
        synchronized (mPreparingThreads)
        {
            mPreparingThreads.add(Thread.currentThread());
        }

        try
        {
            lockPreparationInterruptibly();
            try
            {
                // render on the copy of the state in the draw executor

                final ResScaleHighRes resScaleNorm = getResScaleHighRes(resScaleDevice);
                // Key at the start of the render; it is compared with the key at the end to detect
                // changes made while drawing.
                final int mHashStart = getRenderKey(resScaleNorm);
                // The buffer belongs to the copy, so the bitmap of the current HighRes is never
                // drawn into.
                final IBitmap buffer = createHighResBuffer(res, resScaleNorm);
                final ICanvas canvas = mGraphics.createCanvas(buffer);

                final RefObject<Exception> resultError = new RefObject<Exception>(null);
                final RefObject<SVGBuffer> svgBuffer = new RefObject<>();
                final ExecutorService drawExecutor = getDrawExecutor();
                // Drawing and preparing the overlay run on the shared draw executor; exceptions
                // are carried back through resultError instead of through the Future.
                Future future = drawExecutor.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            renderHighResSpecific(canvas, resScaleNorm);
                            svgBuffer.set(prepareClipartOverlay(resScaleNorm.get()));
                        } catch (Exception e)
                        {
                            resultError.set(e);
                        }
                    }
                });

                // wait for the render to finish
                try
                {
                    // Blocks until the job ends; an interrupt of this thread, for example from
                    // cancelPreparation, lands in the catch below.
                    future.get();
                } catch (InterruptedException e)
                {
                    // the worker may still draw into the buffer, so wait until it has finished;
                    // a job dropped by the shut-down executor never runs
                    while (!drawExecutor.isTerminated())
                    {
                        // Waits in 100 ms steps, ignoring further interrupts, until the worker has
                        // finished with the buffer or the executor has terminated, and only then
                        // rethrows, so the buffer is not freed while the worker still draws into
                        // it.
                        try
                        {
                            future.get(100, TimeUnit.MILLISECONDS);
                            break;
                        } catch (InterruptedException | TimeoutException ignored)
                        {
                        }
                    }
                    throw e;
                }

                // Errors from the worker are rethrown here, so the catch below marks the key as
                // skipped and frees the copy.
                if (resultError.get() != null)
                {
                    throw resultError.get();
                }

                // The key at the end of the render detects whether the size or other key inputs
                // changed during it.
                int mHashEnd = getRenderKey(resScaleNorm);

                // Commits the copy's buffer key only if its pending key still equals the start
                // key; otherwise the copy is reset and never becomes drawable.
                res.setBufferIfPossible(mHashStart, resScaleNorm);

                // When the key changed, the result is discarded: the copy is freed and the current
                // state is marked as skipped, so start waits for the key to change again before
                // retrying.
                if (mHashStart != mHashEnd)
                {
                    // the state changed while rendering, so skip it
                    getDestroyExecutor().submit(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            res.destroy();
                            mHighRes.skip();
                        }
                    });
                }
                else
                {
                    // now everything succeeded, so destroy the old one and transfer the new one
                    mHighRes = res;
                    // The new high-resolution overlay is installed together with the published
                    // HighRes, and the old overlay reference is released.
                    setClipartOverlay(true, svgBuffer.get());
                    getDestroyExecutor().submit(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            orgRes.destroy();
                        }
                    });
                }
            } catch (Exception e)
            {
                // skip the highres and transfer to normal buffer
                getDestroyExecutor().submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mHighRes.skip();
                        res.destroy();
                    }
                });
                // Failures are rethrown after the copy is freed and the key is skipped, so
                // rendering falls back to the buffer or pinned path.
                throw e;
            } finally
            {
                unlockPreparation();
            }

            // mHighRes may be the published copy or the old instance, depending on which branch
            // ran.
            if (mHighRes.getBuffer() != null)
            {
                Log.d(getClass(), "### finished renderHighRes: " + mHighRes.getBuffer().getWidth() + "x" + mHighRes.getBuffer().getHeight());
            }
            // A destroy that arrived during the render still frees the bitmap that was just
            // published.
            if (mIsDestroying || mIsDestroyed)
            {
                mHighRes.destroy();
            }
        } finally
        {
            synchronized (mPreparingThreads)
            {
                mPreparingThreads.remove(Thread.currentThread());
            }
            Log.d(getClass(), "done render high-res " + getId());
        }
    }

    /**
     * Renders the element in high resolution into the given canvas. Throws a {@link NotYetImplementedException} by
     * default.
     * 
     * @throws Exception
     */
    protected void renderHighResSpecific(ICanvas canvas, ResScaleHighRes resScale) throws Exception
    {
        throw new NotYetImplementedException();
    }

    /**
     * Returns the render object.
     */
    protected final RObj getObject()
    {
        return mObj;
    }

    /**
     * Lazily created and shared by all elements, with one thread per available processor; bitmap
     * frees and skips are queued here so they run off the render threads.
     */
    protected static synchronized ExecutorService getDestroyExecutor()
    {
        if (mDestroyExecutor == null)
        {
            mDestroyExecutor = new ForkedExecutorService(Runtime.getRuntime().availableProcessors(), new ThreadGroup(
                    ThreadUtils.getUppermostThreadGroup(), "render destroy elements"));
        }
        return mDestroyExecutor;
    }

    private static ExecutorService mDestroyExecutor;

    /**
     * Destroys the element (e.g. recycle bitmaps). If the destroyed element is currently in a drawing cycle, the
     * destruction itself is deferred. This method should return immediate. The actual cleanup is schedule in the
     * internal thread and done asynchronous later.
     */
    @Override
    public final void destroy()
    {
        // The flag is set first, so render, buffer invalidation and this method retry the destroy
        // later if it has to be deferred now.
        mIsDestroying = true;
        // Deferred while a prepare state is active, an animation (including a destroy fade) is
        // running, or a buffer rebuild is in progress.
        if (mState == State.PREPARE || mState == State.UPDATE_PREPARE || !hasAnimationStopped(mAnimation, mSwapRenderElement) || mIsBufferInvalidating)
        {
            return;
        }

        // detach the vars ...

        final IBitmap rb = mRenderBuffer;
        // Fields are detached synchronously, so render threads stop using these bitmaps right
        // away, while the actual frees happen in the background.
        mRenderBuffer = null;
        final Object rbl = mRenderBufferLock;
        // A fresh lock object lets the background job lock the old one without blocking new buffer
        // work on this element.
        mRenderBufferLock = new Object();

        final HighRes hr = mHighRes;
        // A fresh HighRes makes isDrawable false for any render still holding the element.
        mHighRes = new HighRes();

        // Cleanup order: buffer, high-resolution bitmap, both overlay references, then the
        // subclass's doDestroy, which runs even if the earlier steps throw; mIsDestroyed is set
        // only when everything succeeds.
        getDestroyExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    try
                    {
                        if (rb != null)
                        {
                            synchronized (rbl)
                            {
                                rb.destroy();
                            }
                        }
                        hr.destroy();
                        setClipartOverlay(false, null);
                        setClipartOverlay(true, null);
                    } finally
                    {
                        doDestroy();
                    }
                    mIsDestroyed = true;
                } catch (Exception e)
                {
                    // catch everything and at least print out logs
                    Log.e(getClass(), "could not destroy render element", e);
                }
            }
        });
    }

    private final boolean isDestroying()
    {
        return mIsDestroying;
    }

    @Override
    public final boolean isDestroyed()
    {
        return mIsDestroyed;
    }

    @Override
    public final boolean isDestroyingOrDestroyed()
    {
        return mIsDestroying || mIsDestroyed;
    }

    /**
     * The preparation could inspect the underlying data set and cache some important values, needed in the render
     * phase.<br>
     * Attention: Please check if this thread is interrupted and throw an InterruptedException.
     * 
     * @throws Exception
     */
    protected void doPrepare(ResScalePinned resScale, boolean force) throws Exception
    {

    }

    /**
     * Performs the actual rendering, clipped at the origin.
     */
    protected abstract void renderClipped(ICanvas canvas, float resScaleDevice, int alpha) throws Exception;

    /**
     * Renders the element in overlay mode.
     */
    protected abstract void renderAsOverlay(ICanvas canvas, float resScaleDevice) throws Exception;

    /**
     * Called with the render mode that is used next. No-op by default.
     */
    protected void setCurrentRenderMode(RenderMode mode)
    {

    }

    /**
     * Sagt aus, ob Double Buffering verwendet werden soll. Double Buffering bedeutet hierbei, dass
     * <code>renderClipped()</code> nicht direkt, sondern in eine Bitmap-Buffer rendern soll, der dann im
     * <code>render()</code> an der entsprechenden Stelle verwendet wird.
     * 
     * @return
     */
    protected boolean isBufferingNeeded()
    {
        // Buffering is used only for rotations that are not multiples of 90 degrees on old
        // platform versions or affected devices, e.g. 45 degrees on SDK 17 gives true, while 90
        // degrees never does.
        return getRotation() % 90 != 0 && (API.getSdkVersion() < 18 || Devices.Bug.BROKEN_CLIP_RECT_WITH_ROTATION.isAffected());
    }

    /**
     * Side effect: a new key is stored in mLastRenderKey, so the next call with the same key
     * returns false; a missing buffer or a running animation always reports true.
     */
    private boolean isBufferInvalidateNeeded(boolean isAnimating, int renderKey)
    {
        if (!isBufferingNeeded())
            return false;
        if (mRenderBuffer == null || isAnimating)
        {
            return true;
        }
        if (renderKey != mLastRenderKey)
        {
            mLastRenderKey = renderKey;
            return true;
        }
        return false;
    }

    /**
     * Renders the element scaled to fit into the given preview size.
     */
    @Override
    public void renderPreview(ICanvas canvas, float width, float height, boolean useVisibleDimensions)
    {
    	// The scale comes from the object's truncated integer dimensions and the preview size; the
    	// element is then drawn directly with renderClipped, without buffers or animation state.
    	float maxScale;
    	if(useVisibleDimensions){
    		maxScale = UtilMath.fitOutside((int)mObj.getWidth(), (int)mObj.getHeight(), (int)width, (int)height);
    	} else {
    		maxScale = UtilMath.fitInside((int)mObj.getWidth(), (int)mObj.getHeight(), (int)width, (int)height);
    	}
        
    	// Centers the scaled element: with a 200 x 100 preview, a 400 x 200 element and scale 0.5,
    	// the translation is (100 - 100, 50 - 50) = (0, 0).
    	canvas.translate(width / 2f - getWidth()/2 * maxScale, height /2f - getHeight()/2 * maxScale);
        try
        {
            renderClipped(canvas, maxScale, 255);
        } catch (Exception e)
        {
            Log.e(getClass(), e);
        }
    }

    /**
     * Drawing state chosen by isPrepareNeeded and prepare; render draws a placeholder or content
     * according to it, and every state except RENDER_READY clears the high-resolution bookkeeping.
     */
    public enum State
    {
        /** Wait to finish PREPARE phase */
        PREPARE,
        /** Preparation done as an update */
        UPDATE_PREPARE,
        /** Everything OK */
        RENDER_READY,
        /** State without any data in it */
        EMPTY,
        /** Something wrong happened */
        ERROR
    };

    public void setDrawEmptyPlaceholders(boolean b)
    {
        mDrawEmptyPlaceholders = b;
    }

    public void setDrawLoadingPlaceholder(boolean b)
    {
        mDrawLoadingPlaceholder = b;
    }

    public boolean isForceUpdate()
    {
        return mForceUpdate;
    }

    public void setForceUpdate(boolean b)
    {
        mForceUpdate = b;
    }

    /**
     * Forcing the placeholder on resets content alpha (when content animation is enabled), so the
     * content fades in again once the flag is cleared.
     */
    public void setForceDrawEmptyPlaceholder(boolean b)
    {
        mForceDrawEmptyPlaceholder = b;
        if (b)
        {
            if(mEnableContentAnim) mAnimationContent.set(0);
            mIsRemovingContent = false;
        }
    }

    /**
     * Like the empty placeholder flag: render shows the loading placeholder while it is set, and
     * content fades in again afterwards.
     */
    public void setForceDrawLoadingPlaceholder(boolean flag) {
        mForceDrawLoadingPlaceholder = flag;
        if (flag)
        {
            if(mEnableContentAnim) {
                mAnimationContent.set(0);
            }
            mIsRemovingContent = false;
        }
    }

    public boolean isForceDrawLoadingPlaceholder()
    {
        return mForceDrawLoadingPlaceholder;
    }

    @Override
    public ISwapElement getSwapRenderElement()
    {
        return mSwapRenderElement;
    }

    /**
     * Clears the cached animation flag, because the animation target changes to the swap element.
     */
    @Override
    public void setSwapRenderElement(ISwapElement area)
    {
        mIsAnimationRunning = null;
        mSwapRenderElement = area;
        mShowEmptyPlaceholderTillAnimStops = false;
        onSetSwapRenderElement(area);
    }

    protected void onSetSwapRenderElement(ISwapElement area)
    {
        // do nothing
    }

    /**
     * The element animates back to its own geometry, with the empty placeholder drawn at the final
     * position until the animation stops.
     */
    @Override
    public void clearSwapRenderElement()
    {
        mSwapRenderElement = null;
        mShowEmptyPlaceholderTillAnimStops = true;
    }

    /**
     * Also clears the cached animation flag, so the next check recomputes it without the
     * placeholder mode.
     */
    public void disableShowEmptyPlaceholderTillAnimStops()
    {
        mShowEmptyPlaceholderTillAnimStops = false;
        mIsAnimationRunning = null;
    }

    @Override
    public void setProjectOrientation(UtilWDYPPM.Orientation orientation)
    {
        mProjectOrientation = orientation;
    }

    protected final int getPrjRot()
    {
        return UtilWDYPPM.Orientation.getRotation(mProjectOrientation);
    }

    /**
     * Key that changes whenever the rendered result changes. By default based on width and height.
     * 
     * @return
     */
    protected int getRenderKey()
    {
        // Combines the bit patterns of the animated width and height with multiplier 37, so any
        // size change, including one during an animation, changes the key.
        int hash = 37 * 37 + Float.floatToIntBits(getWidth());
        return hash = 37 * hash + Float.floatToIntBits(getHeight());
    }

    /**
     * Defaults to the render key; subclasses can add data or vary it with animation and scale.
     */
    protected Integer getPrepareKey(boolean isAnimating, float resScaleDevice)
    {
        return getRenderKey();
    }

    /**
     * Folds a resolution wrapper's hash into the render key, so the same size at a different scale
     * yields a different key.
     */
    private int getRenderKey(ResScale resScale)
    {
        int hash = getRenderKey();
        return hash = hash * 37 + resScale.hashCode();
    }

    /**
     * Snaps the animation to the object's current geometry with full alpha, ending any animation
     * in progress.
     */
    @Override
    public void resetAnimations()
    {
        getAnimation().setAlpha(255);
        getAnimation().set(mObj.getLeft(), mObj.getTop(), mObj.getWidth(), mObj.getHeight(), mObj.getRotation());
    }

    protected final RenderElementAnimation getAnimation()
    {
        return mAnimation;
    }

    /**
     * Enables or disables all the animations.
     * 
     * @param enabled
     */
    @Override
    public void setAnimationsEnabled(boolean enabled)
    {
        // On enabling, the animation is not snapped while the placeholder-until-stop mode is
        // active, so the return animation can finish.
        if (mAnimationsEnabled == enabled)
        { // not changed.
            return;
        }
        this.mAnimationsEnabled = enabled;
        if (mAnimationsEnabled)
        {
            if (!mShowEmptyPlaceholderTillAnimStops)
            {
                resetAnimations();
            }
        }
        else
        {
            resetAnimations();
        }
    }

    @Override
    public void updateEntangledAreas()
    {
    }

    /**
     * No-op by default.
     * 
     * @param canvas
     */
    public void addClipRect(ICanvas canvas, IRegion.Op op){


    }

    /**
     * Returns the current rendering order.
     * 
     * @return
     */
    public int getRenderOrder()
    {
        return mRenderOrder;
    }

    /**
     * Use this to set the current rendering order for the given element.
     * 
     * @param order
     *            Beware that duplicate values would mean a random order.
     */
    @Override
    public void setRenderOrder(int order)
    {
        mRenderOrder = order;
    }

    @Override
    public float getSwapAlpha()
    {
        return getTargetAlpha();
    }

    @Override
    public float getSwapLeft()
    {
        return mObj.getLeft();
    }

    @Override
    public float getSwapTop()
    {
        return mObj.getTop();
    }

    @Override
    public float getSwapWidth()
    {
        return mObj.getWidth();
    }

    @Override
    public float getSwapHeight()
    {
        return mObj.getHeight();
    }

    @Override
    public float getSwapRotation()
    {
        return mObj.getRotation();
    }

    /**
     * Checks, if high resolution rendering is needed
     * 
     * @return true, if high resolution rendering is needed.
     */
    public boolean isHighResNeeded(float resScaleDevice)
    {
        return mHighRes.isNeeded(resScaleDevice);
    }

    /**
     * Checks, if the element is preparing itself. Other animations may not override the "preparing-animation"
     * 
     * @return
     */
    public boolean isPreparing()
    {

        if (mState == State.PREPARE || mState == State.UPDATE_PREPARE)
            return true;
        synchronized (mPreparingThreads)
        {
            return mPreparingThreads.size() > 0;
        }
    }

    /**
     * A swap element has a swapHolder.
     * 
     * @return
     */
    protected boolean hasSwapElement()
    {
        return mSwapRenderElement != null;
    }

    public Object getSwapHolder()
    {
        // by default, return this instance
        return this;
    }

    /**
     * Whether the placeholder of this swap element is drawn while swapping.
     * 
     * @return true by default.
     */
    @Override
    public boolean isSwapPlaceholderEnabled()
    {
        return true;
    }

    /**
     * Recomputes the cached flag on each call; with animations disabled and no swap element it is
     * always false.
     */
    public final boolean isAnimationRunning()
    {
        mIsAnimationRunning = isAnimationsEnabled() && !hasAnimationStopped(mAnimation, mSwapRenderElement);
        return mIsAnimationRunning;
    }

    protected IMatrix createMatrix()
    {
        return mGraphics.createMatrix();
    }

    /**
     * Animated width when animations are enabled or a swap is active, otherwise the object's
     * width; the other geometry getters follow the same rule.
     */
    protected final float getWidth()
    {
        if (isAnimationsEnabled())
        {
            return mAnimation.getWidth();
        }
        return mObj.getWidth();
    }

    protected final float getHeight()
    {
        if (isAnimationsEnabled())
        {
            return mAnimation.getHeight();
        }
        return mObj.getHeight();
    }

    /**
     * Overridable basis for high-resolution and pinned scale computation; by default the animated
     * width.
     */
    protected float getVisibleWidth()
    {
        return getWidth();
    }

    protected float getVisibleHeight()
    {
        return getHeight();
    }

    protected final float getLeft()
    {
        if (isAnimationsEnabled())
        {
            return mAnimation.getLeft();
        }
        return mObj.getLeft();
    }

    protected final float getTop()
    {
        if (isAnimationsEnabled())
        {
            return mAnimation.getTop();
        }
        return mObj.getTop();
    }

    protected final float getRotation()
    {
        if (isAnimationsEnabled())
        {
            return mAnimation.getRotation();
        }
        return mObj.getRotation();
    }

    /**
     * Truncates the animated alpha to an int; it is always 255 when animations are disabled.
     */
    protected final int getAlpha()
    {
        if (isAnimationsEnabled())
        {
            return (int) mAnimation.getAlpha();
        }
        return 255;
    }

    protected final int getAlphaContent()
    {
        return (int) mAnimationContent.get();
    }

    /**
     * The lower of element alpha and content alpha, so either fade alone can make the content
     * transparent.
     */
    protected final int getAlphaCombined()
    {
        return Math.min(getAlpha(), getAlphaContent());
    }

    /**
     * A swap element turns animation on even when animations are disabled, because the swap is
     * itself an animation.
     */
    protected final boolean isAnimationsEnabled()
    {
        return mAnimationsEnabled || mSwapRenderElement != null;
    }

    /**
     * Applies only to RBorder objects whose border is not fixed; for other objects the preview is
     * ignored.
     */
    @Override
    public void setBorderSettingsPreview(BorderSettings borderSettings)
    {
        if (!(getObject() instanceof RBorder))
        {
            return;
        }
        RBorder border = (RBorder) getObject();
        if (border != null && border.isFixedBorder())
        {
            return;
        }
        mBorderSettingsPreview = borderSettings;
    }

    /**
     * The animation counts as stopped only once it reaches the swap target's values or, without a
     * swap, the object's geometry and target alpha.
     */
    protected boolean hasAnimationStopped(RenderElementAnimation animation, ISwapElement swap)
    {
        if (swap != null)
        {
            return animation.hasStopped(swap.getSwapLeft(), swap.getSwapTop(), swap.getSwapWidth(),
                    swap.getSwapHeight(), swap.getSwapRotation(), swap.getSwapAlpha(), null);
        }
        return animation.hasStopped(mObj.getLeft(), mObj.getTop(), mObj.getWidth(), mObj.getHeight(),
                mObj.getRotation(), getTargetAlpha(), null);
    }

    /**
     * Computes the current animation frame.
     * 
     * @param swap
     */
    protected void computeAnimationFrame(RenderElementAnimation animation, ISwapElement swap)
    {
        // Advances one frame toward the same target that hasAnimationStopped checks.
        if (swap != null)
        {
            animation.computeFrame(swap.getSwapLeft(), swap.getSwapTop(), swap.getSwapWidth(), swap.getSwapHeight(),
                    swap.getSwapRotation(), swap.getSwapAlpha(), null);
        }
        else
        {
            animation.computeFrame(mObj.getLeft(), mObj.getTop(), mObj.getWidth(), mObj.getHeight(), mObj.getRotation(),
                    getTargetAlpha(), null);
        }
    }

    /**
     * Empty elements always count as ready, because they have no high-resolution content.
     */
    @Override
    public boolean isHighResReady(float resScaleDevice)
    {
        ResScaleHighRes resScaleHighRes = getResScaleHighRes(resScaleDevice);
        return isEmpty() || mHighRes.isDrawable(resScaleHighRes);
    }

    /**
     * If you want to notify an observer of an Event in IRenderElementObservable Object
     * 
     * @param observer
     *            {@link ObservableEvent} e.g.: startComputingPreview
     */
    protected void notifyObservers(ObserverInterface.ObservableEvent observer)
    {
        // Observers are called while the list monitor is held, so an observer that adds or removes
        // observers from another thread would block until the loop ends.
        synchronized (mObservers)
        {
            for (ObserverInterface oi : mObservers)
            {
                oi.noteEvent(this, observer);
            }
        }
    }

    /**
     * Adds an observer to this element
     * 
     * @param observer
     */
    public void addObserver(ObserverInterface observer)
    {
        synchronized (mObservers)
        {
            mObservers.add(observer);
        }
    }

    /**
     * Removes an Observer from the registered ones to this element.
     * 
     * @param observer
     */
    public void removeObserver(ObserverInterface observer)
    {
        synchronized (mObservers)
        {
            mObservers.remove(observer);
        }
    }

    /**
     * Drops the high-resolution state and its overlay without freeing the old bitmap here.
     */
    public void clearHighRes()
    {
        mHighRes = new HighRes();
        setClipartOverlay(true, null);
    }

    /**
     * Subclasses return true to enable high resolution at the given scale; with the default false,
     * start never begins the wait and render drops any drawable buffer.
     */
    protected boolean isHighResNeededSpecific(ResScaleHighRes resScaleHighRes)
    {
        return false;
    }

    public TransferableLock getPreparationMetaLock()
    {
        return mPreparationMetaLock;
    }

    /**
     * Passing through the meta gate first means a holder of getPreparationMetaLock blocks new
     * entries without holding the preparation lock itself. Both steps can be interrupted.
     */
    public void lockPreparationInterruptibly() throws InterruptedException
    {
        mPreparationMetaLock.lockInterruptibly();
        mPreparationMetaLock.unlock();
        mPreparationLock.lockInterruptibly();
    }

    /**
     * Non-interruptible version of the gate-then-lock sequence; it is used for state changes that
     * must not fail.
     */
    public void lockPreparation()
    {
        mPreparationMetaLock.lock();
        mPreparationMetaLock.unlock();
        mPreparationLock.lock();
    }

    /**
     * Fails at once if the gate or the lock is held; the gate is always released before returning.
     */
    public boolean tryLockPreparation()
    {
        if (!mPreparationMetaLock.tryLock())
        {
            return false;
        }
        try
        {
            return mPreparationLock.tryLock();
        } finally
        {
            mPreparationMetaLock.unlock();
        }
    }

    /**
     * Releases only the preparation lock, because the gate is already released on entry.
     */
    public void unlockPreparation()
    {
        mPreparationLock.unlock();
    }

    /**
     * Interrupts every registered prepare and high-resolution render thread, and returns false
     * when none are registered.
     */
    @Override
    public boolean cancelPreparation()
    {
        synchronized (mPreparingThreads)
        {
            if (mPreparingThreads.size() == 0)
            {
                return false;
            }

            // The interrupt only works where the threads check it: lock waits, future.get, or
            // subclass code in doPrepare.
            for (Thread t : mPreparingThreads)
            {
                t.interrupt();
            }
        }
        return true;
    }

    public State getState()
    {
        return mState;
    }

    protected boolean isBufferInvalidationAsynchronousSpecific()
    {
        return false;
    }

    /**
     * A cache hit makes the rebuild synchronous, because invalidateRenderBuffer only has to load
     * the cached image; a miss leaves the choice to the subclass.
     */
    private boolean isBufferInvalidationAsynchronous(int renderKey, float resScaleDevice)
    {
        String key = Integer.toString(renderKey);
        // The lookup key is the decimal text of the scaled render key, the same text that
        // invalidateRenderBuffer uses when storing.
        if (mRenderBufferCache != null && mRenderBufferCache.hasImage(key, null))
        {
            // the buffer can be taken from the cache
            mRenderKeyToInvalidateBuffer = key;
            mRenderBufferResScale = getResScaleBuffer(resScaleDevice);
            return false;
        }
        mRenderKeyToInvalidateBuffer = null;
        return isBufferInvalidationAsynchronousSpecific();
    }

    /**
     * Hand-over method for the background worker: it turns a pending rebuild into an in-progress
     * rebuild exactly once, returns true to that caller, and also performs a deferred destroy.
     */
    public boolean isBufferInvalidateNeeded()
    {
        if (isDestroying())
        {
            destroy();
            return false;
        }
        if (mIsBufferInvalidating)
        {
            return false;
        }
        if (mIsBufferInvalidateNeeded)
        {
            mIsBufferInvalidating = true;
            mIsBufferInvalidateNeeded = false;
            return true;
        }
        return false;
    }

    /**
     * Background entry for the rebuild, with caching enabled; errors are swallowed for empty
     * elements, whose content is not drawn.
     */
    @Override
    public void invalidateBuffer(float resScale) throws Exception
    {
        try
        {
            invalidateRenderBuffer(resScale, true);
        } catch (Throwable e)
        {
            if (!isEmpty())
            {
                throw e;
            }
        }
    }

    /**
     * Either loads a buffer from the cache through a key recorded earlier, or renders into a new
     * or reused buffer and optionally stores it in the cache. A destroy that arrives meanwhile is
     * performed at the end.
     */
    private void invalidateRenderBuffer(float resScaleDevice, boolean useCache) throws Exception
    {
        // is destroying, destroy now ...
        if (isDestroying())
        {
            destroy();
            return;
        }
        synchronized (mRenderBufferLock)
        {
            // A cache load consumes the recorded key; when the image is gone, the rebuild is
            // marked as pending again, and otherwise the in-progress flag is cleared.
            if (mRenderBufferCache != null && mRenderKeyToInvalidateBuffer != null)
            {
                mRenderBuffer = mRenderBufferCache.getImage(mRenderKeyToInvalidateBuffer, null);
                mRenderKeyToInvalidateBuffer = null;
                if (mRenderBuffer == null)
                {
                    mIsBufferInvalidateNeeded = true;
                }
                else
                {
                    mIsBufferInvalidating = false;
                }
                return;
            }
        }
        // Computed outside the lock, because it reads only geometry and scale.
        ResScaleBuffer resScaleNorm = getResScaleBuffer(resScaleDevice);
        String mRenderHashKey = Integer.toString(getRenderKey(resScaleNorm));

        synchronized (mRenderBufferLock)
        {
            IBitmap buffer = createRenderBuffer(resScaleNorm);
            // createRenderBuffer stored the scale in mRenderBufferResScale, so the content is
            // rendered at the scale the buffer was sized for.
            ResScaleBuffer mResScaleNorm = mRenderBufferResScale;
            ICanvas canvas = mGraphics.createCanvas(buffer);

            renderClipped(canvas, mResScaleNorm.get(), 255);

            // Only background rebuilds store into the cache; synchronous rebuilds from render pass
            // useCache as false.
            if (useCache && mRenderBufferCache != null){
                // putInCache
                mRenderBufferCache.putImage(mRenderHashKey, null, null, buffer, isRenderBufferTransparent());
            }
            mRenderBuffer = buffer;
            mIsBufferInvalidating = false;
        }

        // A destroy arriving during the rebuild was deferred by mIsBufferInvalidating, so it is
        // completed here.
        if (isDestroying())
        {
            destroy();
        }
    }

    /**
     * Dimensions are clamped to at least one pixel, e.g. a 0.2-unit width at scale 1 still yields
     * a 1-pixel bitmap. An equal-size buffer is reused and erased when transparent; any other size
     * is destroyed and reallocated.
     */
    private final synchronized IBitmap createRenderBuffer(ResScaleBuffer resScale)
    {
        if (isDestroyingOrDestroyed())
        {
            return null;
        }
        int width = Math.max(1, round(getWidth() * resScale.get()));
        int height = Math.max(1, round(getHeight() * resScale.get()));
        synchronized (mRenderBufferLock)
        {
            if (mRenderBuffer != null)
            {
                if (mRenderBuffer.getWidth() == width && mRenderBuffer.getHeight() == height)
                {
                    // reuse the existing buffer
                    mRenderBufferResScale = resScale;
                    if (isRenderBufferTransparent())
                    {
                        mRenderBuffer.eraseColor(0);
                    }
                    return mRenderBuffer;
                }
                mRenderBuffer.destroy();
                mRenderBuffer = null;
            }
            mRenderBuffer = mGraphics.createBitmap(width, height);
            mRenderBufferResScale = resScale;
            return mRenderBuffer;
        }
    }

    /**
     * Rasterized decoration overlay together with the scale and enlarged size it was rendered for.
     * Its reference count starts at zero, and the bitmap is destroyed when unref brings the count
     * to zero or below.
     */
    static class SVGBuffer
    {
        IBitmap          bitmap;
        IPaint           paint;
        float            resScale;
        float            width;
        float            height;
        Id               svgId;
        SVG              svg;

        int              refCount = 0;

        public synchronized void ref()
        {
            refCount++;
        }

        /**
         * Each ref must be paired with one unref; the bitmap is destroyed on the release that
         * brings the count to zero.
         */
        public synchronized void unref()
        {
            refCount--;
            if (refCount <= 0)
            {
                destroy();
            }
        }

        /**
         * Renders the decoration overlay SVG of the area into a bitmap.
         */
        public static SVGBuffer prepareOverlay(Area a, final DSHandle dsHandle, float width, float height, float resScaleDevice)
        {
            if (a == null)
            {
                return null;
            }
            if (a.hasAbstraction(AreaDecoration.class))
            {
                // The rectangle is enlarged for the decoration, so the overlay may extend past the
                // element's bounds.
                Rect rect = new Rect(0, 0, width, height);
                rect = UtilEditor.enlargeForDecoration(a, rect);
                // An area decoration without an overlay id yields no buffer.
                final Id overlay = a.getAbstraction(AreaDecoration.class).getOverlay();
                if (overlay == null)
                    return null;

                final SVGBuffer sb = new SVGBuffer();
                sb.svgId = overlay;

                // Reads and parses the SVG from the data source; a parse failure becomes an error
                // result, which is logged before null is returned.
                Result<SVG, DSErr> res = DS.read(dsHandle, overlay, (stream) ->
                {
                    try
                    {
                        return Result.ok(SVG.getFromInputStream(stream));
                    }
                    catch (SVGParseException e)
                    {
                        return Result.err(DSErr.auto(e));
                    }

                });

                if (res.hasErr())
                {
                    res.logErr();
                    return null;
                }

                sb.svg = res.get();

                // The bitmap is sized from the enlarged rectangle at the given scale and truncated
                // to ints, e.g. width 100 enlarged to 120 at scale 2 gives 240 pixels.
                float ceilWidth = rect.getWidth() * resScaleDevice;
                float ceilHeight = rect.getHeight() * resScaleDevice;

                // Allocated through the Android graphics singleton instead of the element's
                // graphics, which is why the canvas cast below holds.
                IBitmap bitmap = AndroidGraphics.getInstance().createBitmap((int) ceilWidth,
                        (int) ceilHeight);
                sb.bitmap = bitmap;
                sb.resScale = resScaleDevice;
                sb.width = rect.getWidth();
                sb.height = rect.getHeight();
                ICanvas canvas = bitmap.getGraphics().createCanvas(bitmap);
                // Stretches the document independently in x and y to fill the bitmap, so the
                // document's aspect ratio is not preserved.
                canvas.scale(ceilWidth / sb.svg.getDocumentWidth(),
                        ceilHeight / sb.svg.getDocumentHeight());
                // androidsvg draws onto the platform canvas behind the wrapper; the canvas is
                // destroyed afterwards and the bitmap is kept.
                sb.svg.renderToCanvas(((AndroidCanvas) canvas).getDelegate());
                canvas.destroy();

                IPaint p = bitmap.getGraphics().createPaint();
                p.setFilterBitmap(true);
                sb.paint = p;

                return sb;
            }

            return null;
        }

        /**
         * Recomputes the enlarged rectangle for the current size and maps the bitmap back onto it.
         */
        protected void renderDecorations(ICanvas canvas, Area a, float width, float height, float resScaleDevice)
        {
            Rect rect = new Rect(0, 0, width, height);
            rect = UtilEditor.enlargeForDecoration(a, rect);

            canvas.save();
            try
            {
                // The enlarged rectangle can start at negative coordinates, so the overlay is
                // placed around the element.
                canvas.translate(rect.getLeft(), rect.getTop());
                // the bitmap was rendered with resScale, so scale it back
                canvas.scale(1 / resScale, 1 / resScale);

                // Stretches the bitmap when the size has changed since it was prepared, e.g. a
                // recorded width of 120 and a current width of 150 give a factor of 1.25.
                canvas.scale(rect.getWidth() / this.width, rect.getHeight() / this.height);
                canvas.drawBitmap(bitmap, 0, 0, paint);
            } finally
            {
                canvas.restore();
            }
        }

        /**
         * True when the overlay id, the scale, or the enlarged size differs from what the buffer
         * was built with; all comparisons are exact float comparisons.
         */
        protected boolean needsSvgPrepare(Area a, float width, float height, float resScaleDevice)
        {
            if (a == null)
            {
                return false;
            }
            if (a.hasAbstraction(AreaDecoration.class))
            {
                AreaDecoration abs = a.getAbstraction(AreaDecoration.class);
                Id overlay = abs.getOverlay();
                if (overlay == null)
                {
                    return false;
                }
                Rect rect = new Rect(0, 0, width, height);
                rect = UtilEditor.enlargeForDecoration(a, rect);
                return !overlay.equals(svgId) || resScaleDevice != resScale
                        || rect.getWidth() != this.width
                        || rect.getHeight() != this.height;
            }

            return false;
        }

        public void destroy()
        {
            if (bitmap != null)
            {
                bitmap.destroy();
            }
        }

    }

    /**
     * Takes an extra reference for the caller, so a concurrent setClipartOverlay cannot destroy
     * the bitmap while it is in use; the caller must unref.
     */
    protected synchronized SVGBuffer refClipartOverlay(boolean isHighRes)
    {
        SVGBuffer svg = isHighRes ? mHighResSvgBuffer : mSvgBuffer;

        if (svg != null)
            svg.ref();
        return svg;
    }

    /**
     * The field owns one reference: the old buffer is released, which may destroy it, and the new
     * one gains a reference. Passing null simply clears the field.
     */
    protected synchronized void setClipartOverlay(boolean isHighRes, SVGBuffer newSvgBuffer)
    {
        SVGBuffer old = isHighRes ? mHighResSvgBuffer : mSvgBuffer;
        if (old != null)
        {
            old.unref();
        }
        if (isHighRes)
        {
            mHighResSvgBuffer = newSvgBuffer;
        }
        else
        {
            mSvgBuffer = newSvgBuffer;
        }

        if (newSvgBuffer != null)
        {
            newSvgBuffer.ref();
        }
    }

    /**
     * Can be overridden.
     * 
     * @param resScaleDevice
     * @return
     */
    protected SVGBuffer prepareClipartOverlay(float resScaleDevice)
    {
        // The cast requires a PPMRObject; the overlay is rasterized at the animated size.
        return SVGBuffer.prepareOverlay(((PPMRObject) getObject()).getArea(), mDSHandle, getWidth(), getHeight(), resScaleDevice);
    }

    /**
     * Chooses the high-resolution overlay only while the high-resolution bitmap is drawable, so
     * the decoration's resolution matches the content's.
     */
    protected void renderDecorations(ICanvas canvas, float resScaleDevice)
    {
        /*
         * determine usage of svg according to requested resScale svg with high or normal res?
         */
        SVGBuffer svgOrig = refClipartOverlay(false);
        SVGBuffer svgHighRes = refClipartOverlay(true);

        try
        {
            SVGBuffer svg = null;
            if (mHighRes.isDrawable(getResScaleHighRes(resScaleDevice)))
            {
                svg = svgHighRes;
            }
            else
            {
                svg = svgOrig;
            }
            if (svg != null)
                renderDecorations(canvas, svg, resScaleDevice);
        } finally
        {
            // Both references taken above are released, even when drawing throws.
            if (svgOrig != null)
                svgOrig.unref();
            if (svgHighRes != null)
                svgHighRes.unref();
        }
    }

    /**
     * Overridable; by default it draws the buffer for the current animated size.
     */
    protected void renderDecorations(ICanvas canvas, SVGBuffer svg, float resScaleDevice)
    {
        svg.renderDecorations(canvas, ((PPMRObject) getObject()).getArea(), getWidth(), getHeight(), resScaleDevice);
    }

    /**
     * Decides whether an empty element still needs a prepare to refresh its normal overlay; a
     * temporary reference keeps the buffer alive during the check.
     */
    protected boolean needsClipartOverlayPrepare(float resScaleDevice)
    {

        SVGBuffer svg = refClipartOverlay(false);

        try
        {
            Area a = ((PPMRObject) getObject()).getArea();

            if (a == null)
            {
                return false;
            }
            if (a.hasAbstraction(AreaDecoration.class))
            {
                AreaDecoration abs = a.getAbstraction(AreaDecoration.class);
                // A decoration without an overlay id drops any stale overlay right away, with no
                // prepare needed.
                if (abs.getOverlay() == null)
                {
                    setClipartOverlay(false, null);
                    return false;
                }
                else
                {
                    // A missing buffer, or one built for a different id, scale or size, requires a
                    // prepare.
                    if (svg == null || svg.needsSvgPrepare(a, getWidth(), getHeight(), resScaleDevice))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
        } finally
        {
            if (svg != null)
                svg.unref();
        }
        return false;
    }

    final protected void addDebugLine(DebugLine debugLine)
    {
    }

    public boolean isDrawEmptyBorders()
    {
        return mDrawEmptyBorders;
    }

    /**
     * Sets whether borders are drawn for empty elements.
     * 
     * @param borders
     */
    public void setDrawEmptyBorders(boolean borders)
    {
        mDrawEmptyBorders = borders;
    }

    /**
     * Subclass cleanup hook; it runs on the destroy executor after the bitmaps are freed, even if
     * freeing them fails.
     */
    protected void doDestroy()
    {
    }

    @Override
    public float[] getInnerMatrix()
    {
        return null;
    }

    @Override
    public float getPreviewAspectRatio()
    {
        return 1.0f;
    }

    /**
     * Callback interface for notifyObservers; implementations are called on the notifying thread
     * while the observer list is locked.
     */
    public static interface ObserverInterface
    {
        public static enum ObservableEvent
        {
            EVT_START_COMPUTING_EFFECT_PREVIEW, EVT_FINISHED_COMPUTING_EFFECT_PREVIEW, EVT_START_COMPUTING_BODER_PREVIEW, EVT_FINISHED_COMPUTING_BORDER_PREVIEW
        }

        public void noteEvent(IRenderElement observedElement, ObservableEvent observerEvent);
    }

	public void setDrawingOnTop(DrawOnTopMode mode) {
		
	}

}
