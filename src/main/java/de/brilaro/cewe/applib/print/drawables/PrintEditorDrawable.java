/*
 * Renders a print inside an editor, where the print can be dragged relative to its cut rectangle.
 * createRenderBitmap loads the print bitmap and, while holding the object lock, stores the cut
 * size, the full size and the viewport cut size. movePrint and drawRenderBitmap read those sizes
 * back. movePrint turns a drag delta into a new print matrix and stores it on the print.
 * drawRenderBitmap draws the bitmap faintly, fills slices beside it with a tiled slant pattern,
 * and redraws the part clipped to the cut rectangle at full alpha.
 */
package de.brilaro.cewe.applib.print.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IMatrix;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.UtilInnerMatrix;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.applib.core.utils.graphics.UtilRect;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.prints.util.UtilWdgMath;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;

import std.annotations.InMain;
import std.datasource.DataSourcePool;

public class PrintEditorDrawable extends de.brilaro.cewe.applib.print.drawables.AbsPrintDrawable {
	/**
	 * Fraction used as a margin limit in createRenderBitmap. With 0.1, any viewport scale above
	 * 1.1 shrinks the viewport cut size to 0.9 of its fitted size.
	 */
	private float mMaxCutOutMarginPercent; // TODO initialize using resources or other preferences
	/**
	 * Tile for the repeating shader used outside the cut. The constructor builds it from
	 * R.drawable.bg_80, and setCutOutMask can replace it.
	 */
	private Bitmap mCutOutMask;
	private Vec2f mPrintCutSize;
	private Vec2f mPrintFullSize;

	/**
	 * Cut size in drawable pixels. It gives the origin and extent of the cut rectangle in
	 * drawRenderBitmap and scales drag deltas in movePrint.
	 */
	private Vec2f mViewPortCutSize;

	public PrintEditorDrawable(Context context, float maxCutOutMarginPercent) {
		super(context);
		mMaxCutOutMarginPercent = maxCutOutMarginPercent;
		mCutOutMask = createSlantMaskWithBackground(mContext, R.drawable.bg_80);
	}

	@InMain
	public void setCutOutMask(Bitmap cutOutMask) {
		mCutOutMask = cutOutMask;
	}

	/**
	 * Draws three parallel lines, at i = -w, 0 and w, across a 6dp square, so stripes cut by one
	 * tile edge continue in the next tile when repeated. The passed paint is changed: its flags
	 * are replaced by ANTI_ALIAS_FLAG and its stroke width is set.
	 */
	public static Bitmap createSlantMask(Paint paint) {
		int w = UIProperties.dipToPix(6f);
		int h = UIProperties.dipToPix(6f);
		Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mask);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(UIProperties.dipToSubPix(.875f));
		for (float i = -w; i <= w; i = i + w) {
			canvas.drawLine(i - w, h * 2, i + 2 * w, -h, paint);
		}
		return mask;
	}

	/**
	 * The decoded resource only textures the strokes through its shader. It is recycled once the
	 * mask has been drawn, because the returned bitmap no longer needs it.
	 */
	public static Bitmap createSlantMaskWithBackground(Context context, @DrawableRes int resId) {
		Paint paint = new Paint();
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		Bitmap bm = createSlantMask(paint);
		bitmap.recycle();
		return bm;
	}

	public static Bitmap createSlantMaskWithColor(@ColorInt int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		return createSlantMask(paint);
	}

	/**
	 * Translates so that a rectangle of the given size is centred in bounds. For bounds 0..200 by
	 * 0..100 and a size of 100x50, the translation is (50, 25).
	 */
	private static Matrix getViewPortMatrix(Rect bounds, Vec2f vec2f) {
		Matrix matrix = new Matrix();
		matrix.preTranslate(bounds.exactCenterX() - vec2f.getX() / 2, bounds.exactCenterY() - vec2f.getY() / 2);
		return matrix;
	}

	/**
	 * Synchronized with the size block in createRenderBitmap, so the three sizes it reads are
	 * consistent. A zero delta, an error or an invalid render state leaves the print unchanged.
	 */
	public synchronized void movePrint(float dx, float dy) {
		if (isError()) return;
		if (!isValidRenderState() || dx == 0 && dy == 0) return;

		Print print = getPrint();
		IMatrix assetMatrix = UtilPrint.getPrintMatrix(mGraphics, print);
		// scale delta to drawable-sized viewport
		float deltaScale = UtilWdgMath.scaleFitInside(mViewPortCutSize, mPrintCutSize);
		dx *= deltaScale;
		dy *= deltaScale;

		// centers the print over the cut size rect
		IMatrix mat = mGraphics.createMatrix();
		UtilWdgMath.matrixFitOutsideCenter(mat, mPrintFullSize, mPrintCutSize);
		// retrives the inverse of this matrix
		IMatrix matInv = mGraphics.createMatrix();
		mat.invert(matInv);
		// creates the view-matrix-part of a concatenated tranformation.
		// NOTE this assumes, that the print asset matrix is the view-parent-matrix
		mat.preConcat(assetMatrix);

		// Only axis-aligned transforms are handled. A rotated asset matrix makes this throw before
		// the print is modified.
		if (!mat.rectStaysRect()) {
			throw new NotYetImplementedException("rotation not yet supported");
		}
		// Pre-translating applies the delta before the asset matrix, in the coordinates the print
		// matrix works in.
		mat.preTranslate(dx, dy);

		new UtilInnerMatrix().fitMatrix(mat, mPrintCutSize, mPrintFullSize);
		//revert the parent transformation
		mat.postConcat(matInv);
		// set this to the print
		UtilPrint.setPrintMatrix(print, mat);
		invalidateSelf();
	}

	/**
	 * The resource size is read outside the lock because it may do I/O. Only the size fields are
	 * set under the lock. Interrupt.check then allows a cancelled render to stop before the bitmap
	 * is decoded.
	 */
	@Override
	protected IBitmap createRenderBitmap(DataSourcePool pool, Print print, Vec2f maxSize) throws InterruptedException, IOException {
		Vec2f resourceSize = UtilPrintProduction.getPrintResourceSize(mGraphics, pool, print);
		synchronized (this) {
			mPrintCutSize = UtilPrint.getPrintSizeByConstructionManual(mCwResources, print, resourceSize);
			mPrintFullSize = UtilWdgMath.dimFitOutside(resourceSize, mPrintCutSize);
			Vec2f vieport = UtilWdgMath.dimFitInside(mPrintFullSize, maxSize);
			mViewPortCutSize = UtilWdgMath.dimFitInside(mPrintCutSize, vieport);
			float scaleCuts = UtilWdgMath.scaleFitInside(mViewPortCutSize, maxSize);
			if (scaleCuts > mMaxCutOutMarginPercent + 1) {
				mViewPortCutSize = UtilWdgMath.dimFitInside(mPrintCutSize, maxSize).mul(1 - mMaxCutOutMarginPercent);
			}
		}
		Interrupt.check();
		float scale = UtilWdgMath.scaleFitOutside(resourceSize, maxSize);
		return UtilPrintProduction.getPrintResourceBitmap(AndroidGraphics.getInstance(), pool, print, resourceSize, scale);
	}

	@Override
	protected void drawRenderBitmap(Canvas canvas, Print print, Bitmap preparedPrintPreviewBitmap) {
		if (isError()) {
			// show best effort errorimage
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setAlpha(getAlpha());
			canvas.drawBitmap(preparedPrintPreviewBitmap, null, getViewPortRect(getBounds(), preparedPrintPreviewBitmap), paint);
		} else {
			// Everything below runs in a coordinate space whose origin is the top-left corner of
			// the centred viewport cut rectangle.
			Bitmap bitmap = preparedPrintPreviewBitmap; // for readability
			UtilDrawable.drawInMatrix(canvas, getViewPortMatrix(getBounds(), mViewPortCutSize), () -> {
				Vec2f bitmapSize = new Vec2f(bitmap.getWidth(), bitmap.getHeight()); // for readability
				IMatrix mat = UtilPrintProduction.getPrintProductionMatrix(mGraphics, mCwResources, print, bitmapSize, mViewPortCutSize);
				Matrix matrix = mGraphics.convertMatrix(mat);

				RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
				RectF fullCutRect = new RectF(0, 0, mViewPortCutSize.getX(), mViewPortCutSize.getY());

				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				// we use a lesser alpha for the visible preview background
				float alpha50 = 80f;
				// Scales the drawable alpha down to 80/255. Fully opaque 255 gives 80, and 128
				// gives round(40.16) = 40.
				paint.setAlpha(Math.round(getAlpha() * alpha50 / 255));
				canvas.drawBitmap(bitmap, matrix, paint);

				// draw the drawable/parent alpha for slash pattened transparent background
				BitmapShader shader = new BitmapShader(mCutOutMask, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				Paint bottomPaint = new Paint();
				bottomPaint.setAlpha(getAlpha());
				bottomPaint.setShader(shader);

				RectF bitmapBounds = new RectF();
				matrix.mapRect(bitmapBounds, bitmapRect);
				// The pattern is drawn only over the slices that UtilRect returns for the mapped
				// bitmap bounds against the cut rectangle.
				for (RectF rectF : UtilRect.getDiffSliceRectsHorizontal(bitmapBounds, fullCutRect)) {
					canvas.drawRect(rectF, bottomPaint);
				}

				// Redraws the same bitmap at full drawable alpha, clipped to the cut rectangle, so
				// the part inside the cut stands out from the faint layer.
				UtilDrawable.drawInClipRect(canvas, fullCutRect, () -> {
					Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
					p.setAlpha(getAlpha());
					canvas.drawBitmap(bitmap, matrix, p);
				});
			});
		}
	}
}
