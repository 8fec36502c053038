/*
 * Draws a rectangular keep-out area as a render element, in the area's own coordinates. When it is
 * visible, render fills the area, draws 45-degree stripes across it and then an outline. When it
 * is hidden, render only fills the area with a different background color. Nearly every other
 * lifecycle method is a no-op or returns a constant, so render is the only drawing path. Stripe
 * width and spacing are set in dip at construction and divided by pixelPerSub on each render call.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import java.io.IOException;

import std.concurrent.TransferableLock;

/**
 * A render element to visualize no-objects zones
 */
public class RE_KeepOutZone implements IRenderElement {

	private boolean					mIsDestroyed;
	private boolean					mVisible;
	private int						mRenderOrder	= 0;
	/**
	 * Handed out by getPreparationMetaLock; none of the lock methods in this class touch it.
	 */
	protected TransferableLock		mPrepMLock		= new TransferableLock();

	protected IGraphics				mGraphics;
	private final Area				mArea;
	private final IPaint			mPaintBG;
	private final IPaint			mPaintStripes;
	private final float				mStipesMargin;
	private final float				mStrokeWidth;
	private final IPaint			mPaintRect;

	/**
	 * Paints and dip-based sizes are created once here and reused on every render call, so render
	 * allocates nothing.
	 */
	public RE_KeepOutZone(IGraphics graphics, Area area) {
		mGraphics = graphics;
		mArea = area;

		mPaintBG = mGraphics.createPaint();
		mPaintBG.setColor(0xffffffeb);
		mPaintStripes = mGraphics.createPaint();
		mPaintStripes.setColor(0xffe2e2e2);
		mStipesMargin = UIProperties.dipToSubPix(14);
		mStrokeWidth = UIProperties.dipToSubPix(2);
		mPaintRect = mGraphics.createPaint();
		mPaintRect.setColor(0xffe2e2e2);
		mPaintRect.setStyle(IPaint.Style.STROKE);
		// Unlike the stripes, the outline width is fixed here and is not divided by pixelPerSub in
		// render.
		mPaintRect.setStrokeWidth(UIProperties.dipToSubPix(3));
	}

	@Override
	public String getId() {
		return mArea.getId();
	}

	@Override
	public boolean render(ICanvas canvas, float pixelPerSub, RenderMode renderMode) throws Exception {
		
		canvas.save();
		// The translation lets every drawing call below use area-local coordinates from (0,0);
		// canvas.restore at the end undoes it for the caller.
		canvas.translate(mArea.getLeft(), mArea.getTop());
		
		if (mVisible) {
			// The background color is set again on each call because the hidden branch switches
			// this same paint to another color.
			mPaintBG.setColor(0xffffffeb);
			canvas.drawRect(0, 0, mArea.getWidth(), mArea.getHeight(), mPaintBG);
			// Recomputed on each frame because pixelPerSub can change between calls.
			mPaintStripes.setStrokeWidth(mStrokeWidth / pixelPerSub);
			float betFromStr = mStipesMargin / pixelPerSub;
			float width = mArea.getWidth();
			float height = mArea.getHeight();
			// The cast to int truncates the step, so the step is held at 1 or more to keep i
			// advancing. Example: 14 sub-pixels at pixelPerSub 2 gives a step of 7.
			for (int i= 0; i < width; i = (int) (i + Math.max(1f, betFromStr))){
				// Stripes start on the top edge at x = i and run down-right, shortened so they end
				// at the right edge. Example: width 100, height 40 and i = 80 give i + height =
				// 120 > 100, so incHeight = 20 and the line runs (80,0)-(100,20).
				float incHeight = (i + height) > width ? (width - i) : height;
				canvas.drawLine(i, 0, i + incHeight, incHeight, mPaintStripes);
			}
			// This loop covers the lower-left part, starting on the left edge at y = i, so i = 0
			// repeats the main diagonal. Example: width 100, height 40 and i = 10 give incWidth =
			// 40 - 10 = 30, so the line runs (0,10)-(30,40).
			for (int i= 0; i < height; i = (int) (i + Math.max(1f, betFromStr))){
				float incWidth = (i + width) > height ? (height - i) : width;
				canvas.drawLine(0, i, incWidth, i + incWidth, mPaintStripes);
			}
			// The outline is drawn last so the stripes don't cover it.
			canvas.drawRect(0, 0, mArea.getWidth(), mArea.getHeight(), mPaintRect);
		} else {
			mPaintBG.setColor(0xffffffff);
			canvas.drawRect(0, 0, mArea.getWidth(), mArea.getHeight(), mPaintBG);
		}
		
		canvas.restore();

		return false;
	}

	@Override
	public void destroy() {
		// No separate destroying phase exists, so isDestroyingOrDestroyed and isDestroyed both
		// report this one flag.
		mIsDestroyed = true;
	}

	@Override
	public boolean isDestroyingOrDestroyed() {
		return mIsDestroyed;
	}

	@Override
	public boolean isDestroyed() {
		return mIsDestroyed;
	}

	@Override
	public void setRenderOrder(int renderOrder) {
		mRenderOrder = renderOrder;
	}

	@Override
	public int getRenderOrder() {
		return mRenderOrder;
	}

	@Override
	public void setVisible(boolean visible) {
		// The flag only picks which branch render draws; a hidden zone is still filled.
		mVisible = visible;
	}

	@Override
	public void lockPreparationInterruptibly() throws InterruptedException {
	}

	@Override
	public void addClipRect(ICanvas canvas, IRegion.Op clipOp) {
	}

	@Override
	public void updateEntangledAreas() {
	}

	@Override
	public void lockPreparation() {
	}

	@Override
	public void prepare(float desiredPixelPerSub, boolean lowMem) throws IOException {
	}

	@Override
	public boolean tryLockPreparation() {
		// With no preparation step, the lock is reported as acquired every time without holding
		// anything.
		return true;
	}

	@Override
	public boolean isPrepareNeeded(float pixelPerSub) {
		// render draws straight from the area's geometry, so there is no buffer to prepare or
		// invalidate.
		return false;
	}

	@Override
	public boolean isPreparing() {
		return false;
	}

	@Override
	public void renderPreview(ICanvas canvas, float width, float height, boolean higlightWhenError) {
	}

	@Override
	public void unlockPreparation() {
	}

	@Override
	public void invalidateBuffer(float pixelPerSub) throws Exception {
	}

	@Override
	public boolean isHighResNeeded(float pixelPerSub) {
		return false;
	}

	@Override
	public void renderHighRes(float pixelPerSub) throws Exception {
	}

	@Override
	public boolean isHighResReady(float pixelPerSub) {
		return true;
	}

	@Override
	public boolean isBufferInvalidateNeeded() {
		return false;
	}

	@Override
	public void setForceHighRes(boolean forceHighRes) {
	}

	@Override
	public void setProjectOrientation(UtilWDYPPM.Orientation orientation) {
	}

	@Override
	public void setDrawEmptyBorders(boolean drawEmptyBorder) {
	}

	@Override
	public void setDrawEmptyPlaceholders(boolean drawEmptyPlaceholders) {
	}

	@Override
	public void setBorderSettingsPreview(BorderSettings previewBorderSettings) {
	}

	@Override
	public void setForceDrawEmptyPlaceholder(boolean forceDrawPlaceholderWhenEmpty) {
	}

	@Override
	public float getPreviewAspectRatio() {
		// The element has no preview (renderPreview is empty), so any call to this throws.
		throw new IllegalStateException();
	}

	@Override
	public ISwapElement getSwapRenderElement() {
		// default: no swap element
		return null;
	}

	@Override
	public void setSwapRenderElement(ISwapElement swapRenderElement) {
	}

	@Override
	public void clearSwapRenderElement() {
	}

	@Override
	public void setAnimationsEnabled(boolean animationEnabled) {
	}

	@Override
	public boolean isForceDrawLoadingPlaceholder() {
		return false;
	}

	@Override
	public void setForceDrawLoadingPlaceholder(boolean forceDrawLoadingPlaceholderWhenEmpty) {
	}

	@Override
	public void setDrawingOnTop(DrawOnTopMode drawOnTopMode) {
	}

	@Override
	public void setToWarning() {
	}

	@Override
	public boolean isWarning() {
		return false;
	}

	@Override
	public void resetAnimations() {
	}

	@Override
	public boolean isRenderBufferTransparent() {
		return false;
	}

	@Override
	public Throwable getError() {
		return null;
	}

	@Override
	public void setToError() {
	}

	@Override
	public boolean isError() {
		return false;
	}

	@Override
	public void resetErrorAndWarning() {
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void disableContentSetAnim() {
	}

	@Override
	public void disableContentRemAnim() {
	}

	@Override
	public void enableCreateAnim() {
	}

	@Override
	public void enableDestroyAnim() {
	}

	@Override
	public void setExpensiveEffectsEnabled(boolean enabled) {
	}

	@Override
	public boolean getExpensiveEffectsEnabled() {
		return true;
	}

	@Override
	public boolean cancelPreparation() {
		return false;
	}

	@Override
	public TransferableLock getPreparationMetaLock() {
		return mPrepMLock;
	}
}
