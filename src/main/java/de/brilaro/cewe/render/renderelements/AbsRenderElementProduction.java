package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.PixelFormat;

import de.brilaro.cewe.render.model.RObject;

public abstract class AbsRenderElementProduction<RObj extends RObject> {
    private final RObj mObj;
    private float mResScale = 1f;
    private IBitmap mRenderBuffer;
    private IGraphics mContext;
    private IPaint mPaintBuffer;
    protected static enum State {
        RENDERING, READY_EMPTY, READY_OK, READY_ERROR, DESTROYING, DESTROYED
    }
    private State mState;
    
    /**
     * @param context used to create all graphics primitives of this production
     * @param obj     the render object to produce
     */
    public AbsRenderElementProduction(IGraphics context, RObj obj) {
        mContext = context;
        mObj = obj;
        // An empty object starts as READY_EMPTY, so destroy() frees it at once. Any other object
        // starts as RENDERING, and a destroy() call made before rendering ends only marks it
        // DESTROYING.
        mState = mObj.isEmpty() ? State.READY_EMPTY : State.RENDERING;
        mPaintBuffer = mContext.createPaint();
        mPaintBuffer.setFilterBitmap(true);
        mPaintBuffer.setAntiAlias(true);
    }
    
    public IGraphics getContext() {
        return mContext;
    }
    
    /**
     * Returns the unique ID of the supplied {@link RObj}
     */
    public String getId() {
        return mObj.getId();
    }
    
    public final void render() throws Exception {
        render(mResScale);
    }
    
    /**
     * The destroyed check runs again after drawing, so a destroy() requested during render(canvas,
     * scale) is carried out here. A completed render moves the state from RENDERING to READY_OK.
     */
    public final void render(float resScale) throws Exception {
        if (isDestroyingOrDestroyed()) {
            destroy();
            return;
        }
        // The buffer is created once and reused. A later call with a different resScale keeps the
        // size chosen by the first call.
        final IBitmap buffer = createRenderBuffer(resScale);
        if (mState == State.READY_OK) {
            mState = State.RENDERING;
        }
        final ICanvas canvas = mContext.createCanvas(buffer);
        
        render(canvas, resScale);
        if (isDestroyingOrDestroyed()) {
            destroy();
            return;
        }
        if (mState == State.RENDERING) {
            mState = State.READY_OK;
        }
    }
    
    public final void renderWithoutBuffer(final ICanvas canvas, float resScale) throws Exception {
        
        if (isDestroyingOrDestroyed()) {
            destroy();
            return;
        }
        
        render(canvas, resScale);
        
        if (isDestroyingOrDestroyed()) {
            destroy();
            return;
        }
    }
    
    protected abstract void render(ICanvas canvas, float aResScaleHint) throws Exception;
    
    public final RObj getObject() {
        return mObj;
    }
    
    /**
     * Call this method to free all native or used resources as a result and all local buffers as well.
     */
    public void destroy() {
        // While RENDERING, the buffer is still in use and is kept. Only the state moves to
        // DESTROYING, and the next render entry or exit finishes the job.
        if (mState == State.RENDERING) {
            //render process is still in place. So it is not possible to completely destroy the render process.
            //Therefore, mark this Object as DESTROYING
            mState = State.DESTROYING;
        } else {
            //object is not in render process. So we can destroy all resources
            if (mRenderBuffer != null) {
                mRenderBuffer.destroy();
            }
            mRenderBuffer = null;
            mState = State.DESTROYED;
        }
    }
    
    public boolean isRendering() {
        return mState == State.RENDERING;
    }
    
    private boolean isDestroyingOrDestroyed() {
        return mState == State.DESTROYED || mState == State.DESTROYING;
    }
    
    
    protected IMatrix createMatrix() {
        return mContext.createMatrix();
    }
    
    protected IPaint createPaint() {
        final IPaint paint = mContext.createPaint();
        paint.setFilterBitmap(true);
        return paint;
    }
    
    /**
     * Returns null once destroying has started, so callers must not rely on a buffer in that
     * state. Width and height are rounded half up: 100 * 1.5 gives 150, and 33 * 0.5 = 16.5 gives
     * 17.
     */
    private final IBitmap createRenderBuffer(float resScale) {
        if (isDestroyingOrDestroyed()) {
            return null;
        }
        
        if (mRenderBuffer != null) {
            return mRenderBuffer;
        }
        
        final int w = round(mObj.getWidth() * resScale);
        final int h = round(mObj.getHeight() * resScale);
        mRenderBuffer = mContext.createBitmap(w, h, PixelFormat.N32);
        return mRenderBuffer;
    }
    
    IBitmap getRenderBuffer() {
        return mRenderBuffer;
    }
    
    /**
     * Rounds half up only for non-negative x, because the cast truncates toward zero. For example,
     * -0.7 gives 0.
     */
    public static int round(float x) {
        return (int) (x + 0.5f);
    }
}
