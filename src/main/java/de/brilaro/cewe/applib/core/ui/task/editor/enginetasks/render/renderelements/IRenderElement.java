package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IRegion;

import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import std.concurrent.TransferableLock;

/**
 * One drawable element of the rendered project, with its preparation, high res rendering,
 * animations, swapping, placeholders and error state.
 */
public interface IRenderElement
{

    /**
     * Preparation done outside rendering for the renderelement
     * @param projectWidth
     * @param forceSynchronous : true should be used when there is no real ui - like export to disk
     * @throws Throwable
     */
    void prepare(float projectWidth, boolean forceSynchronous) throws Throwable;

    /**
     * Render the content in the set mode.
     * @param canvas
     * @param resScale
     * @param mode
     * @return true if it actually rendered real content (otherwise it draws a preview/placeholer)
     */
    boolean render(ICanvas canvas, float resScale, RenderMode mode) throws Exception;

    /**
     * Render only to the set mode. Use it only if there is a high res render necessary (see isHighResNeeded(float)).
     * Ideally do this outside the render thread. Ideally be aware of the invalidateBuffer(float) function
     * @param resScale
     * @throws Exception
     */
    void renderHighRes(float resScale) throws Exception;

    boolean isEmpty();

    /**
     * What happens when zooming from a mark beyond maxres?
     * @return true it needs an rerendering of the content (in factor to the scale.). Normally happens when beyond max
     * resolution when scaling down to a lower resolution. This way, rendering can be skipped
     * Note: this is true as long the HighRes has not being rendered!!!
     */
    boolean isBufferInvalidateNeeded();

    boolean isPrepareNeeded(float resScale);

    boolean isPreparing();

    boolean isHighResNeeded(float resScale);

    boolean isHighResReady(float scale);

    boolean isRenderBufferTransparent();

    void destroy();

    boolean isDestroyed();

    void resetAnimations();

    boolean isForceDrawLoadingPlaceholder();

    /**
     * The lock and unlock methods below guard preparation; each successful lock or tryLock has to
     * be paired with unlockPreparation.
     */
    TransferableLock getPreparationMetaLock();

    void lockPreparation();

    void lockPreparationInterruptibly() throws InterruptedException;

    boolean tryLockPreparation();

    void unlockPreparation();

    boolean isDestroyingOrDestroyed();

    void enableCreateAnim();

    void enableDestroyAnim();

    void disableContentSetAnim();

    void disableContentRemAnim();

    void updateEntangledAreas();

    void setDrawEmptyPlaceholders(boolean b);

    /**
     * Set a render element to whom this should swap out to
     * @param result
     */
    void setSwapRenderElement(ISwapElement result);

    /**
     * Clear the swap out object
     */
    void clearSwapRenderElement();

    /**
     * Return the element it swaps to
     */
    ISwapElement getSwapRenderElement();

    int getRenderOrder();

    void setRenderOrder(int i);

    /**
     * Drops buffered content for the given scale, so content beyond the maximum resolution gets
     * rendered again.
     */
    void invalidateBuffer(float scale) throws Exception;

    void setAnimationsEnabled(boolean enable);

    void setProjectOrientation(UtilWDYPPM.Orientation orientation);

    /**
     * Cancel the preparation process and return immediately.
     */
    boolean cancelPreparation();

    boolean getExpensiveEffectsEnabled();

    void setExpensiveEffectsEnabled(boolean expensiveEffectsEnabled);

    String getId();

    void setForceHighRes(boolean forceHighRes);

    void addClipRect(ICanvas canvas, IRegion.Op op);

    void renderPreview(ICanvas canvas, float ratio, float aspect, boolean rgb565);

    void setForceDrawEmptyPlaceholder(boolean b);

    void setForceDrawLoadingPlaceholder(boolean b);

    void setVisible(boolean b);

    void setBorderSettingsPreview(BorderSettings borderSettings);

    void setDrawingOnTop(DrawOnTopMode modeNone);

    float getPreviewAspectRatio();

    void setDrawEmptyBorders(boolean b);

    boolean isError();

    boolean isWarning();

    void setToError();

    void setToWarning();

    void resetErrorAndWarning();

    Throwable getError();


    /**
     * How the element is drawn on top of other content.
     */
    public enum DrawOnTopMode
    {
        MODE_NONE,
        MODE_INVERSE_CONTOUR,
        MODE_DRAW;

    }

    /**
     * Chooses the render path: semi-transparent overlay, clipped with fade alpha, or a preview.
     */
    public enum RenderMode
    {
        RENDER_AS_OVERLAY,
        RENDER_CLIPPED,
        PREVIEW;

        private RenderMode()
        {
        }
    }

}
