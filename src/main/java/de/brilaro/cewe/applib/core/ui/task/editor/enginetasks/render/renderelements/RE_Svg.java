/*
 * Renders an SVG file referenced by an RSVG object into the base class's pinned bitmap, then draws
 * that bitmap scaled into the element. The file is read through the project's data source pool and
 * parsed. The parsed SVG is cached together with its path, and a new path forces a reload.
 * Rendering turns the SVG into a Picture, scales it to the element size times pixelPerSub and
 * applies the object's inner matrix. Render and prepare keys mix in the file path's hash so a
 * changed file yields a new key. For fixed-aspect-ratio areas, the swap placeholder is shrunk to
 * the element's ratio.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.graphics.Canvas;
import android.graphics.Picture;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.ppm.PPMRSVG;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.wdg.android.AndroidCanvas;

import java.io.IOException;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

public class RE_Svg extends AbsRenderElementPinned<RSVG> {


	/**
	 * Path of the file mSvg was parsed from; render compares it with the object's current path to
	 * decide whether to reparse.
	 */
	private String mLastFilePath = "";
	private CWProject<?> mProject;
	private SVG mSvg;
	private Picture mPicture;
	/**
	 * Static, so one resolver is shared by every instance; it is registered on each newly parsed
	 * SVG when it is non-null.
	 */
	public static SVGExternalFileResolver sInjectedResolver;
	private ImageController mImageController;
	private float[] mAnimInnerMatrix;
	private float[] mAnimInnerMatrixPrevElem;

	/**
	 * @param graphics
	 * 		Graphics context
	 * @param imageCache
	 * 		ImageCache instance
	 */
	public RE_Svg(IGraphics graphics, ImageCache imageCache,
				  RSVG obj, ImageController imageController, ImageCache cache, CWProject<?> project) {
		super(graphics, imageCache, obj, cache, imageController.getDSPool());
		mImageController = imageController;
		mProject = project;
	}

	/**
	 * Works only when the canvas is an AndroidCanvas, because the SVG Picture draws on the Android
	 * delegate; any other ICanvas fails the cast.
	 */
	private Canvas fixMeByRefactorAndroidSvgToWDGAPI(ICanvas canvas) {
		// FIXME refactor SVG into graphic API to be independent of android
		return ((AndroidCanvas) canvas).getDelegate();
	}

	/**
	 * Returns the Picture it drew so the caller can pass it back for reuse, or null, drawing
	 * nothing, when the object has no file.
	 */
	private Picture render(ICanvas canvas, float pixelPerSub, Picture reusePicture) throws IOException, SVGParseException {
		RSVG pic = getObject();
		if (pic.getFile() == null) return null;

		String filePath = pic.getFile().toString();
		// A passed-in picture shows the old file when the path has changed, so it is dropped and
		// rebuilt below.
		if (!filePath.equals(mLastFilePath)) {
			reusePicture = null;
		}

		if (reusePicture == null) {

			// Reparses only when nothing is cached or the path changed; otherwise the cached SVG
			// is rendered into a new Picture.
			if (mSvg == null || !filePath.equals(mLastFilePath)) {

				// The lambda turns any Throwable from parsing into an error result, so failures
				// come back through renderRes and are not thrown out of DS.read.
				final Result<SVG, DSErr> renderRes = DS.read(mProject.getDSPool(), Id.parse(filePath).get(), (res) -> {
					try {
						final SVG svg = SVG.getFromInputStream(res);
						return Result.ok(svg);
					} catch (Throwable throwable) {
						return Result.err(DSErr.auto(throwable));
					}
				});
				// On failure mSvg and mLastFilePath keep their previous values, and the caller
				// gets an IOException.
				if (renderRes.hasErr()) {
					throw new IOException(renderRes.getErr().asException());
				}
				SVG svg = renderRes.get();
				SVGExternalFileResolver resolver = sInjectedResolver;
				if (resolver != null) {
					svg.registerExternalFileResolver(resolver);
				}
				// Path and SVG are assigned together under the instance monitor so they stay a
				// matching pair.
				synchronized (this) {
					mLastFilePath = filePath;
					mSvg = svg;
				}
			}

			reusePicture = mSvg.renderToPicture();
		}



		// Maps SVG document units to target pixels. Example: element width 200 at pixelPerSub 2
		// over a document width of 100 gives scaleX = 4.
		final float scaleX = getWidth() * pixelPerSub / mSvg.getDocumentWidth();
		final float scaleY = getHeight() * pixelPerSub / mSvg.getDocumentHeight();
		Canvas c = fixMeByRefactorAndroidSvgToWDGAPI(canvas);

		final float[] innerMatrix = new float[9];
		getObject().getInnerMatrix(innerMatrix);

		final IMatrix matrix = canvas.getGraphics().createMatrix();
		matrix.setValues(innerMatrix);

		// scale the picture to the element size and apply the inner matrix
		canvas.scale(scaleX, scaleY);
		// Because the scale is set first and the matrix is concatenated after it, the inner matrix
		// acts on the picture in document units before the scale maps them to pixels.
		canvas.concat(matrix);

		// now render the svg
		reusePicture.draw(c);
		return reusePicture;
	}

	@Override
	protected int getRenderKey() {
		// With an empty object the key is the base key alone; otherwise the file path's hash is
		// folded in with the usual multiplier 37.
		int result = super.getRenderKey();
		if (!isEmpty()) {
			result = 37 * result + getObject().getFile().toString().hashCode();
		}
		return result;
	}

	@Override
	protected Integer getPrepareKey(boolean bufferPrepare, float pixelPerSub) {
		int result = super.getPrepareKey(bufferPrepare, pixelPerSub);
		result = 37 * result;
		if (!isEmpty()) {
			result = 37 * result + getObject().getFile().toString().hashCode();
		}
		// The scale's bits go into the key, so a prepared bitmap counts only for the pixelPerSub
		// it was made at.
		result = 37 * result + Float.floatToIntBits(pixelPerSub);
		return result;
	}

	@Override
	protected void renderPinned(IBitmap targetBmp, float pixelPerSub) throws Exception {
		ICanvas canvas = mGraphics.createCanvas(targetBmp);
		// A null reuse picture makes render build a new Picture, though the cached parsed SVG is
		// kept when the path is unchanged.
		render(canvas, pixelPerSub, (Picture) null);
	}

	@Override
	protected boolean shouldDoPrepareAsUpdate() {
		// True only when the cached SVG came from the object's current file.
		String filePath = getObject().getFile().toString();
		String lastFilePath = mLastFilePath;
		return lastFilePath != null && lastFilePath.equals(filePath);
	}

	@Override
	protected void renderHighResSpecific(ICanvas canvas, ResScaleHighRes resScale) throws Exception {
		render(canvas, resScale.get(), mPicture);
	}

	@Override
	protected boolean isHighResNeededSpecific(ResScaleHighRes resScale) {
		// Element size at the high-res scale against the pinned limit. Example: 500 x 300 at scale
		// 3 is 1500 x 900, so with a limit of 1024 high-res rendering is needed.
		int width = (int) (getWidth() * resScale.get());
		int height = (int) (getHeight() * resScale.get());
		final MaxResPinned maxResPinned = getMaxResPinned();
		return Math.max(width, height) > maxResPinned.get();
	}

	@Override
	public float getPreviewAspectRatio() {
		return getWidth() / getHeight();
	}

	@Override
	protected void renderClipped(ICanvas canvas, float pixelPerSub, int minAlpha) throws Exception {
		// TODO maybe we should make it better and circumscribe...
		// As in the base class, the pinned bitmap is held locked from the destroyed check to the
		// draw, so a prepare on another thread can't destroy it in between.
		IBitmap bmp = mPinnedBmp;
		bmp.lockBitmap();
		try {
			if (bmp.isDestroyed()) {
				return;
			}
			// Taking the smaller of the two ratios fits the bitmap inside the element while
			// keeping its aspect ratio. Example: element 200 x 100 at pixelPerSub 1 with a 400 x
			// 400 bitmap gives rw 0.5, rh 0.25, so r = 0.25 and a 100 x 100 drawing.
			float w = getWidth() * pixelPerSub;
			float h = getHeight() * pixelPerSub;
			float rw = w / bmp.getWidth();
			float rh = h / bmp.getHeight();
			IPaint p = canvas.getGraphics().createPaint();
			float r = Math.min(rw, rh);
			canvas.save();
			try {
				canvas.scale(r, r);
				canvas.drawBitmap(bmp, 0, 0, p);
			} finally {
				canvas.restore();
			}
		} finally {
			bmp.unlockBitmap();
		}
	}

	@Override
	protected boolean isBufferingNeeded() {
		return false;
	}

	@Override
	public boolean isRenderBufferTransparent() {
		// renderPinned draws only the picture, with no background fill, so uncovered pixels of the
		// buffer stay as they were.
		return true;
	}

	@Override
	protected void drawPlaceholderEmpty(ICanvas canvas, float pixelPerSub, float width, float height) {}

	@Override
	protected void onSetSwapRenderElement(final ISwapElement prevObj) {
		// The cast requires the object to be a PPMRSVG; for other areas the swap element set by
		// the base call is kept.
		super.onSetSwapRenderElement(prevObj);
		//change placeholder size for fixed aspect ratio images
		//e.g. Polaroid
		if(((PPMRSVG) getObject()).getArea().getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO)) {
			final RectF rect = new RectF(prevObj.getSwapLeft(), prevObj.getSwapTop(), prevObj.getSwapLeft() + prevObj.getSwapWidth(), prevObj.getSwapTop() + prevObj.getSwapHeight());

			// rect is handed to AreaHelper.shrinkToRatio with the element's width/height ratio,
			// and the wrapper below then reports rect's values.
			AreaHelper.shrinkToRatio(rect, getObject().getWidth() / getObject().getHeight());
			// Geometry is read from rect, which is computed once here, so later moves of prevObj
			// don't show; alpha, rotation, holder, placeholder flag and inner matrix are still
			// delegated to prevObj.
			mSwapRenderElement = new ISwapElement() {

				@Override
				public float getSwapAlpha() {
					return prevObj.getSwapAlpha();
				}

				@Override
				public float getSwapWidth() {
					return rect.width();
				}

				@Override
				public float getSwapTop() {
					return rect.top;
				}

				@Override
				public float getSwapLeft() {
					return rect.left;
				}

				@Override
				public float getSwapHeight() {
					return rect.height();
				}

				@Override
				public float getSwapRotation() {
					return prevObj.getSwapRotation();
				}

				@Override
				public Object getSwapHolder() {
					return prevObj.getSwapHolder();
				}

				@Override
				public boolean isSwapPlaceholderEnabled() {
					return prevObj.isSwapPlaceholderEnabled();
				}

				@Override
				public float[] getInnerMatrix() {
					return prevObj.getInnerMatrix();
				}
			};

		}
	}

}
