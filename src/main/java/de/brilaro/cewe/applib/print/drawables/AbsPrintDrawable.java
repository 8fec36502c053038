package de.brilaro.cewe.applib.print.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IMatrix;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.core.utils.graphics.UtilRect;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.prints.util.UtilWdgBitmap;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.util.ConcurrentHashSet;

import std.annotations.NotInMain;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * {@link AbsPrintDrawable} should be used, when wanting to display a print in a custom task/view/context.
 * Because of the async loading of big images and scaling/rotating matricies, this Drawable handles all and only attempts to
 * render if a draw-call was received.
 * By internally calling {@link AbsPrintDrawable#invalidateSelf()} whenever a new bitmap is rendered/loaded, the drawable gets updated in the enclosing view.
 *
 * The drawable displays a preview image if rendering the "real" print image fails.
 *
 * Usage:
 * Construct new AbsPrintDrawable
 * Call {@link AbsPrintDrawable#setPrint(DataSourcePool, Print, ImagePreview)}
 * Set Drawable
 * Call {@link AbsPrintDrawable#renderAsync(float, float)} if you want to preemptively load the image
 */
public abstract class AbsPrintDrawable extends Drawable
{

    protected ImagePreview mImagePreview;
    private DataSourcePool mDsp;
    @Nullable
    private Print mPrint;
    private Vec2f mSize = new Vec2f();
    private AtomicReference<Bitmap> mBitmap = new AtomicReference<>();
    private int mAlpha = 0xff;
    private Thread mRenderThread;
    /**
     * Render threads are kept in their own group, which is a child of the group of the thread that
     * created this drawable.
     */
    private ThreadGroup mThreads = new ThreadGroup(Thread.currentThread()
            .getThreadGroup(), "render print");

    /**
     * Signals go through main::runNow, so waiters are notified on the main thread.
     */
    private TriggerCondition mIsRenderDone = new TriggerCondition(main::runNow);

    /**
     * mRenderedState holds the state whose result (bitmap or error) is current; null after destroy
     * means canceled. The pending set tracks renders still running, and done is signalled only
     * once it is empty.
     */
    private AtomicReference<RenderState> mRenderedState = new AtomicReference<>();
    private ConcurrentHashSet<RenderState> mPendingRenderStates = new ConcurrentHashSet<>();
    protected Context mContext;
    protected CWResources mCwResources;
    protected AndroidGraphics mGraphics = AndroidGraphics.getInstance();

    protected class RenderState{

        /**
         * An empty descriptor and a null resource id stand for "no print", so a state built
         * without a print matches only a null print.
         */
        private String mPrintImageDescriptor = "";
        @Nullable
        private Id mResourceId;
        @Nullable
        private Throwable mError;

        private Vec2f mSize;

        public RenderState(Vec2f size, Print print){
            mSize = size;
            if(print == null){
                return;
            }
            mPrintImageDescriptor  = UtilPrint.getPrintImageDescriptor(print);
            mResourceId = print.resource().get();
        }

        public boolean matchesResource(Print print){
            return Objects.equals(mResourceId, print==null?null:print.resource().get());
        }

        /**
         * A state covers any size up to its own in both axes; null always fits. A larger view
         * therefore needs a new render, but a smaller one does not.
         */
        public boolean containsSize(@Nullable Vec2f size){
            return size == null ||  (size.getX() <= mSize.getX() && size.getY() <= mSize.getY() );
        }
        public boolean matchesImageDescriptor(Print print){

            return mPrintImageDescriptor
                    .equals( print==null?null:UtilPrint.getPrintImageDescriptor(print));
        }

        public Vec2f getSize(){
            return mSize;
        }
        @Nullable
        public Throwable getError(){return mError;}

        public void setError(Throwable e){ mError = e;}

    }


    public AbsPrintDrawable(Context ctx){
        mContext = ctx;
        mCwResources = UIController.getInstance(mContext)
                .getCEWE()
                .getModule(CWMResources.class).getFactory();

    }
   @Nullable
    public Throwable getError(){
        // The error is returned only once rendering is done, so a state still rendering reports no
        // error.
        return isError()?mRenderedState.get().getError():null;
    }
    public boolean isError(){
       return mIsRenderDone.isSignaled() && mRenderedState.get()!=null && mRenderedState.get().getError() != null;
    }
    public boolean isRendered(){
        return mIsRenderDone.isSignaled() && mBitmap.get()!= null;
    }
    public boolean isCanceled(){
        return mIsRenderDone.isSignaled() && mRenderedState.get()==null;
    }
    public TriggerCondition isRenderDone(){
        return mIsRenderDone;
    }

    /**
     * sets new print to render/display
     * @param imagePreview optional, uses preview image, if rendering the print image fails
     */
    public void setPrint(DataSourcePool dsp, Print print, @Nullable  ImagePreview imagePreview) {
        // A failed print is reset even when it is the same object, so calling setPrint again
        // retries the render.
        if(mPrint != print || isError()) {
            destroy();
            mDsp = dsp;
            mPrint = print;
            mImagePreview = imagePreview;
            invalidateSelf();
        }

    }

    public Print getPrint(){return mPrint;}


    protected synchronized void setSizeInternal(float width, float height){
        mSize = new Vec2f(width, height);
    }

    /**
     * Sets the max size of the rendered bitmap.
     */
    public void setSize(float width, float height){
        setSizeInternal(width, height);
        invalidateSelf();
    }
    public Vec2f getSize(){
        return mSize;
    }
    protected synchronized RenderState createRenderState(){
        return  new RenderState(mSize, mPrint);
    }
    /**
     * Returns true if the print's article is valid and the given state covers the current size and print resource.
     * Otherwise the print has to be rendered again.
     */
    protected synchronized boolean isValidRenderState(@Nullable RenderState currentState){
        // The image descriptor is not compared here, so a changed descriptor on the same resource
        // does not trigger a re-render by itself.
        return UtilPrint.isValidArticle(mCwResources, mPrint)
                && currentState!=null
                && currentState.containsSize(mSize)
                && currentState.matchesResource(mPrint);
    }
    protected boolean isValidRenderState(){
        return isValidRenderState(mRenderedState.get());
    }

    protected boolean anyValidPendingRenderState(){
        return Collections.any(mPendingRenderStates, (state)->isValidRenderState(state));
    }



    private synchronized void swapBitmap(Bitmap sb){
        mBitmap.getAndSet(sb);
    }
    /**
     * Renders the print for the given state by {@link AbsPrintDrawable#createRenderBitmap(DataSourcePool, Print, Vec2f)}
     * and invalidates the drawable afterwards. If rendering fails with an I/O error, a preview bitmap is shown instead.
     * @param renderState the state to render
     */
    @NotInMain
    protected void render(RenderState renderState) throws InterruptedException, IOException {

        boolean showedPreviewImage = false;
        try{
        // The state is added to the pending set before validation, so the finally block can always
        // remove it and signal once nothing is pending.
        mPendingRenderStates.add(renderState);
        if(!isValidRenderState(renderState)){
            throw new InterruptedException("invalid render state. cancel rendering...");
        }

            // Interrupt.checked lets a thread interrupt stop the render; the result is expected to
            // be an AndroidBitmap.
            final DataSourcePool dsp = mDsp;
            final Print print = mPrint;
            Bitmap rb = ((AndroidBitmap) Interrupt.checked(()->
            createRenderBitmap(dsp, print, renderState.getSize())))
            .unwrap();
            synchronized (this){
                if(print != mPrint || !mPendingRenderStates.contains(renderState)){
                    throw new InterruptedException("outdated render state. cancel rendering...");
                }
                swapBitmap(rb);
                mRenderedState.set(renderState);
            }

        } catch (InterruptedException thread_int){
            throw thread_int;
        }
        catch(IOException io_e){
            // On I/O failure a greyed preview is swapped in when one can be made, and the error
            // (its cause if present) is stored as the rendered state before the exception is
            // rethrown.
            Bitmap previewBitmap = createPreviewBitmap(renderState.getSize());
            if(previewBitmap != null){
                swapBitmap(previewBitmap);
                showedPreviewImage = true;
            }

            renderState.setError(Arrays.firstNonNull(
                    io_e.getCause(),
                    io_e
            ));
            mRenderedState.set(renderState);
            throw io_e;
        } finally{
            mPendingRenderStates.remove(renderState);
            if(mPendingRenderStates.isEmpty()){
                mIsRenderDone.signal();
            }
            // After a failure the preview still has to be invalidated, because the invalidate
            // after the try block is skipped by the rethrow.
            if(showedPreviewImage){
                main.run(this::invalidateSelf);
            }
        }
        main.run(this::invalidateSelf);
    }

    private TriggerCondition renderAsync(){
        RenderState rs = createRenderState();
        mPendingRenderStates.add(rs);
        final Thread preRenderThread = mRenderThread;
        // Replaces the previous render thread with a new one in the group; errors from the render
        // are swallowed here and reported only through the render state.
        mRenderThread = ThreadUtils.switchThread(mThreads, preRenderThread, () -> {
            try
            {
                render(rs);
            } catch (InterruptedException | IOException thread_int)
            {

            }
        });
        // When no new thread was started, only the new state is kept pending so older states can
        // no longer hold back the done signal.
        if(preRenderThread == mRenderThread){
            mPendingRenderStates.retainAll(java.util.Collections.singleton(rs));
        }
        return mIsRenderDone;
    }
    /**
     * starts asynchronous rendering for the print contained in this drawable
     * @return a {@link TriggerCondition}, which signals, whenever the drawn print is ready to be displayed/presented
     */
    public TriggerCondition renderAsync(float maxWidth, float maxHeight){

        setSizeInternal(maxWidth, maxHeight);
       return renderAsync();
    }

    /**
     * Creates a greyed-out preview bitmap from the image preview, which is used as a fallback if rendering the print fails.
     * Returns null if there is no image preview or creating the bitmap fails.
     */
    protected Bitmap createPreviewBitmap(Vec2f size) {

        try {
            if(mImagePreview == null){
                return null;
            }
            IBitmap wdgBitmap = mImagePreview.decode(AndroidGraphics.getInstance());

            IMatrix transformationMatrix = UtilPrintProduction.getPrintProductionMatrix(AndroidGraphics.getInstance(),
                    AbsApplicationCewe.getCeweResources(mContext),
                    mPrint,
                    new Vec2f(wdgBitmap.getWidth(), wdgBitmap.getHeight()),
                    size);
            try {
                Bitmap b = ((AndroidBitmap)UtilWdgBitmap.createTransformedBitmap(size, transformationMatrix, wdgBitmap)).unwrap();
                Canvas c = new Canvas(b);
                c.drawColor(mContext.getResources().getColor(R.color.print_preview_error_greyout));
                return b;
            }finally
            {
                wdgBitmap.destroy();
            }

        } catch (Throwable e){
            return null;
        }

    }

    /**
     * Delivers a render bitmap, which has to be drawn into a canvas by {@link AbsPrintDrawable#drawRenderBitmap(Canvas, Print, Bitmap)}
     * The bitmap is calculated asynchronous by a call to {@link AbsPrintDrawable#render(RenderState)}.
     */
    protected abstract IBitmap createRenderBitmap(DataSourcePool dsp, Print print, Vec2f maxDimension) throws InterruptedException, IOException;

    /**
     * abstract method to be implemented to paint/draw the {@link AbsPrintDrawable#createRenderBitmap(DataSourcePool, Print, Vec2f)} bitmap
     * onto passed canvas
     */
    protected abstract void drawRenderBitmap(Canvas canvas, Print print, Bitmap bitmap);

    @Override
    public void draw(@NonNull Canvas canvas)
    {
        if (mPrint == null)
        {
            return;
        }
        // The bounds become the wanted size on every draw, so a resized view triggers a re-render
        // once it grows larger than what was rendered.
        setSizeInternal(getBounds().width(), getBounds().height());
        // try rendering in a background thread, if there isn't already a valid render state
        if(!isValidRenderState() && !anyValidPendingRenderState()){
            renderAsync();
        }

        // Drawing holds the lock that swapBitmap uses, so the bitmap cannot be swapped in the
        // middle of drawing.
        synchronized (this){
            if(isRendered()){
                drawRenderBitmap(canvas, mPrint, mBitmap.get());

            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if(mAlpha != alpha){
            mAlpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Interrupts the running render and clears the bitmap, states and done signal, so isCanceled
     * and isRendered both read false until the next render.
     */
    public void destroy(){
        final Thread renderThread = mRenderThread;
        if(renderThread != null){
            renderThread.interrupt();
        }
        synchronized (this)
        {
            swapBitmap(null);
            mRenderedState.set(null);
            mPendingRenderStates.clear();
            mIsRenderDone.reset();
        }
    }
    @Override
    protected void finalize() throws Throwable{
        // Also called during finalization, so a drawable that is collected interrupts its render
        // thread.
        destroy();
        super.finalize();
    }
    @Override
    public int getAlpha() {
        return mAlpha;
    }

    /**
     * Returns the bitmap rectangle fitted and centred inside the canvas bounds, keeping its aspect
     * ratio.
     */
    protected static RectF getViewPortRect(Rect awtCanvasBounds, Bitmap bitmap){
        RectF imgRect = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
        UtilRect.fitInsideCenterInParent(imgRect, new RectF(awtCanvasBounds));
        return imgRect;

    }
}
