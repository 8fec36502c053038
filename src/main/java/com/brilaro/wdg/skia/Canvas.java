/*
 * Wraps a native Skia canvas handle and forwards drawing, transform and clip calls to static
 * native methods, turning Java rectangles, paints and colors into native handles or plain numbers.
 * Ownership depends on the constructor: a canvas created over an ImageBitmap or adopted from a raw
 * handle is freed by destroy, while one taken from a Backend.Surface is only lent. Drawing calls
 * bracket their native work with prologue and epilogue, which lock and unlock the backing bitmap
 * and any source bitmap and reject destroyed objects. Transform and clip calls only check that the
 * canvas is alive.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

public class Canvas implements ICanvas {
	static {
		// Runs once at class initialization, ahead of every native call this class makes.
		Native.ensure();
	}

	/**
	 * Set only by the surface constructor and cleared again by destroy.
	 */
	private Backend.Surface mSurface;

	/**
	 * The backing buffer
	 */
	private ImageBitmap mBuffer;

	private SkIRect mTmpSkiRect;
	/**
	 * Scratch rectangle reused by drawRect(float...) and clipRect(RectF...) so those calls need
	 * not allocate a native rectangle each time.
	 */
	private SkRect mTmpSkRect;
	/**
	 * Native canvas handle passed as the first argument to every native call.
	 */
	private long mSkCanvas;
	/**
	 * True only for the surface constructor, and it makes destroy skip nativeDestroy.
	 */
	boolean mLentCanvas;
	/**
	 * Read by checkState; set by destroy and by the page canvas that Document.beginPage returns.
	 */
	boolean mDestroyed;
	/**
	 * TmpBuffer
	 */
	private char[] mTmp;

	private TextShaper mShaper;

	public Canvas(ImageBitmap bmp) {
		// mLentCanvas stays false, so destroy frees this canvas.
		mSkCanvas = nativeCreateWithBitmap(bmp.getSkBitmap());
		mTmpSkiRect = new SkIRect();
		mTmpSkRect = new SkRect();
		// Kept so that prologue and epilogue lock the target bitmap around each draw.
		mBuffer = bmp;
	}

	/**
	 * The native canvas reference is owned by the surface, so {@link #destroy()} does not free it.
	 */
	public Canvas(Backend.Surface surface) {
		mSurface = surface;
		mSkCanvas = mSurface.getSkCanvas();
		mTmpSkiRect = new SkIRect();
		mTmpSkRect = new SkRect();
		mLentCanvas = true;
	}

	/**
	 * Takes ownership of the given Skia Canvas which is free'd during {@link #destroy()} in contrast
	 * to the PDF lent canvas. <code>skCanvas</code> must not be 0L or null!
	 */
	Canvas(long skCanvas) {
		mSkCanvas = skCanvas;
		mTmpSkiRect = new SkIRect();
		mTmpSkRect = new SkRect();
		mBuffer = null; // intentionally
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	@Override
	public synchronized void destroy() {
		// The guard makes repeated calls harmless, so a finalize after an explicit destroy does
		// not free the handle twice.
		if (mDestroyed) {
			return;
		}

		if(SkiaGraphics.getInstance().logDestroy()){
			Log.d(getClass(),String.format("Destroying %d",mSkCanvas));
		}

		// Flushed before the handle is freed, so pending drawing reaches its target.
		flush();
		mDestroyed = true;
		mBuffer = null;
		// The bitmap and raw-handle constructors reach nativeDestroy here; the surface constructor
		// does not.
		if (!mLentCanvas) {
			nativeDestroy(mSkCanvas);
		}
		mSurface = null;
	}

	private void checkState() {
		if (mDestroyed) {
			throw new IllegalStateException("already destroyed");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Because destroy returns early once mDestroyed is set, finalization of an already
			// destroyed canvas does no native work.
			destroy();
		} finally {
            super.finalize();
        }
	}

	@Override
	public void translate(float dx, float dy) {
		checkState();
		nativeTranslate(mSkCanvas, dx, dy);
	}

	/**
	 * Locks the backing bitmap before checking that it and the canvas are alive. Callers invoke
	 * this inside try, so when a check throws after the lock has been taken, the epilogue in
	 * finally still unlocks it.
	 */
	void prologue() {
		IBitmap buf = mBuffer;
		if (buf != null) {
			buf.lockBitmap();
			buf.checkDestroyed();
		}
		checkState();
	}

	/**
	 * Order matters: the buffer is locked first, then a null source is rejected, then the source
	 * is locked, and only then are both checked for destruction. A null source throws while only
	 * the buffer is locked, and epilogue(param) then unlocks just the buffer.
	 */
	void prologue(IBitmap param) {
		IBitmap buf = mBuffer;
		if (buf != null) {
			buf.lockBitmap();
		}

		if (param == null) {
			throw new IllegalArgumentException("null bitmap");
		}

		param.lockBitmap();

		if (buf != null) {
			buf.checkDestroyed();
		}

		param.checkDestroyed();

		checkState();
	}

	/**
	 * Mirror of prologue(). It unlocks only the backing bitmap, if there is one.
	 */
	void epilogue() {
		IBitmap buf = mBuffer;
		if (buf != null) {
			buf.unlockBitmap();
		}
	}

	void epilogue(IBitmap param) {
		IBitmap buf = mBuffer;
		if (buf != null) {
			buf.unlockBitmap();
		}

		// Skipping null here matches prologue(IBitmap), which throws before it locks a null
		// source.
		if (param != null) {
			param.unlockBitmap();
		}
	}

	public void drawText(String text, float x, float y, Paint paint) {

		try {
			prologue();
			// Checked inside try, so a null text still reaches epilogue and releases the lock.
			if (text == null) {
				throw new IllegalArgumentException();
			}

			// The shaper is created on first use and reused for later text. It receives this
			// canvas together with the position and paint.
			if (mShaper == null) {
				mShaper = new TextShaper();
			}

			mShaper.drawText(this, text, x, y, paint);
		} finally {
			epilogue();
		}
	}

	public void drawPosTextUTF32(int[] chars, float[] pos, int count, Paint paint) {
		try {
			prologue();
			// The code points, positions and count are forwarded unchanged. The paint must be
			// non-null because getSkPaint is called on it.
			nativeDrawPosUTF32(mSkCanvas, chars, pos, count, paint.getSkPaint());
		} finally {
			epilogue();
		}
	}

	private int textToGlyphs(String text, Paint paint) {
		if (mTmp == null || mTmp.length < text.length()) {
			mTmp = new char[text.length()];
		}

		return paint.textToGlyphs(text, mTmp);
	}

	@Override
	public void rotate(float degrees) {
		checkState();
		nativeRotate(mSkCanvas, degrees);
	}

	@Override
	public void rotate(float degrees, float px, float py) {
		// Translating to the pivot, rotating, and translating back keeps (px, py) fixed: with
		// current matrix M the result is M·T(p)·R·T(-p), and p maps to T(-p)p = 0, R·0 = 0, T(p)·0
		// = p.
		translate(px, py);
		rotate(degrees);
		translate(-px, -py);
	}

	@Override
	public void drawText(String text, float x, float y, IPaint paint) {
		// Interface overloads like this cast to the Skia types, so passing another implementation
		// raises ClassCastException.
		drawText(text, x, y, (Paint) paint);
	}

	@Override
	public void drawLine(float startX, float startY, float stopX, float stopY, IPaint paint) {
		drawLine(startX, startY, stopX, stopY, (Paint) paint);
	}

	public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
		try {
			prologue();
			nativeDrawLine(mSkCanvas, startX, startY, stopX, stopY, paint.getSkPaint());
		} finally {
			epilogue();
		}
	}

	public void concat(Matrix matrix) {
		// No prologue is needed here because no pixels are touched; only the current matrix is
		// multiplied by the given one.
		checkState();
		nativeConcat(mSkCanvas, matrix.getSkMatrix());
	}

	@Override
	public void concat(IMatrix matrix) {
		concat((Matrix) matrix);
	}

	@Override
	public SkiaGraphics getGraphics() {
		return SkiaGraphics.getInstance();
	}

	public void drawBitmap(ImageBitmap bitmap, Rect src, RectF dst, Paint paint) {
		try {
			prologue(bitmap);
			// Checked after prologue inside try, so both bitmaps are unlocked on this failure.
			if (dst == null) {
				throw new IllegalArgumentException();
			}

			SkRect srcRect = new SkRect(src);
			SkRect dst2 = new SkRect(dst);
			// A null paint is passed as handle 0.
			long skpaint = paint == null ? 0 : paint.getSkPaint();

			try {
				nativeDrawBitmapRect(mSkCanvas, bitmap.getSkBitmap(), srcRect.getSkRect(), dst2.getSkRect(),
						skpaint);
			} finally {
				// The temporary native rectangles are freed even when the native draw throws.
				srcRect.destroy();
				dst2.destroy();
			}
		} finally {
			epilogue(bitmap);
		}
	}

	@Override
	public void drawBitmap(IBitmap bitmap, Rect src, RectF dst, IPaint paint) {
		drawBitmap((ImageBitmap) bitmap, src, dst, (Paint) paint);
	}

	public void drawBitmap(ImageBitmap bitmap, Matrix matrix, Paint paint) {
		try {
			prologue(bitmap);
			if (matrix == null) {
				throw new IllegalArgumentException();
			}

			// Save, concat and restore limit the matrix to this one bitmap. The nested drawBitmap
			// locks and unlocks both bitmaps a second time inside the outer pair.
			nativeSave(mSkCanvas);
			nativeConcat(mSkCanvas, matrix.getSkMatrix());
			drawBitmap(bitmap, 0, 0, paint);
			nativeRestore(mSkCanvas);
		} finally {
			epilogue(bitmap);
		}
	}

	@Override
	public void drawBitmap(IBitmap bitmap, Rect src, Rect dst, IPaint paint) {
		drawBitmap((ImageBitmap) bitmap, src, dst, (Paint) paint);
	}

	public void drawBitmap(ImageBitmap bitmap, Rect src, Rect dst, Paint paint) {
		try {
			prologue(bitmap);
			// Integer rectangles are converted to float SkRects, so the same native call serves
			// both rectangle overloads.
			SkRect src_ = new SkRect(src);
			SkRect dst_ = new SkRect(dst);
			long skpaint = paint == null ? 0 : paint.getSkPaint();
			try {
				nativeDrawBitmapRect(mSkCanvas, bitmap.getSkBitmap(), src_.getSkRect(), dst_.getSkRect(),
						skpaint);
			} finally {
				src_.destroy();
				dst_.destroy();
			}
		} finally {
			epilogue(bitmap);
		}
	}

	@Override
	public void drawBitmap(IBitmap bitmap, float left, float top, IPaint paint) {
		drawBitmap((ImageBitmap) bitmap, left, top, (Paint) paint);
	}

	public void drawBitmap(ImageBitmap bitmap, float left, float top, Paint paint) {
		try {
			prologue(bitmap);
			nativeDrawBitmap(mSkCanvas, bitmap.getSkBitmap(), left, top,
					paint == null ? 0 : paint.getSkPaint());
		} finally {
			epilogue(bitmap);
		}
	}

	@Override
	public int save() {
		checkState();
		// Returns whatever nativeSave returns; restore pops what save pushed.
		return nativeSave(mSkCanvas);
	}

	@Override
	public void restore() {
		checkState();
		nativeRestore(mSkCanvas);
	}

	@Override
	public void drawBitmap(IBitmap bitmap, IMatrix matrix, IPaint paint) {
		drawBitmap((ImageBitmap) bitmap, (Matrix) matrix, (Paint) paint);
	}

	@Override
	public void scale(float sx, float sy) {
		checkState();
		nativeScale(mSkCanvas, sx, sy);
	}

	@Override
	public void drawColor(int color) {
		try {
			prologue();
			// Splits the packed color into its four channels through Color and blends with
			// SRC_OVER.
			nativeDrawARGB(mSkCanvas, Color.alpha(color), Color.red(color), Color.green(color),
					Color.blue(color), IXfermode.Mode.SRC_OVER.getValue());
		} finally {
			epilogue();
		}
	}

	@Override
	public void drawColor(int color, IXfermode.Mode mode) {
		try {
			prologue();
			// A null mode throws inside try, so epilogue still unlocks the buffer.
			nativeDrawARGB(mSkCanvas, Color.alpha(color), Color.red(color), Color.green(color),
					Color.blue(color), mode.getValue());
		} finally {
			epilogue();
		}
	}

	@Override
	public void scale(float sx, float sy, float px, float py) {
		// Same pivot pattern as rotate. With sx = 2 and px = 10, x = 20 goes to 10, then to 20,
		// then to 30, while x = 10 stays at 10.
		translate(px, py);
		scale(sx, sy);
		translate(-px, -py);
	}

	@Override
	public void drawRect(RectF rectf, IPaint paint) {
		drawRect(rectf, (Paint) paint);
	}

	public void drawRect(RectF rectf, Paint paint) {
		try {
			prologue();
			// A temporary native rectangle is allocated on every call and freed in finally, unlike
			// the float overload, which reuses mTmpSkRect.
			SkRect r = new SkRect(rectf);
			try {
				nativeDrawRect(mSkCanvas, r.getSkRect(), paint.getSkPaint());
			} finally {
				r.destroy();
			}
		} finally {
			epilogue();
		}
	}

	@Override
	public void drawRect(Rect rect, IPaint paint) {
		drawRect(rect, (Paint) paint);
	}

	public void drawRect(Rect rect, Paint paint) {
		try {
			prologue();
			// Integer rectangles use SkIRect and the integer native variant.
			SkIRect r = new SkIRect(rect);
			try {
				nativeDrawRectI(mSkCanvas, r.getSkRect(), paint.getSkPaint());
			} finally {
				r.destroy();
			}
		} finally {
			epilogue();
		}
	}

	@Override
	public void drawRect(float left, float top, float right, float bottom, IPaint paint) {
		drawRect(left, top, right, bottom, (Paint) paint);
	}

	public void drawRect(float left, float top, float right, float bottom, Paint paint) {
		try {
			prologue();
			// Overwrites the shared scratch rectangle before drawing with it.
			mTmpSkRect.set(left, top, right, bottom);
			nativeDrawRect(mSkCanvas, mTmpSkRect.getSkRect(), paint.getSkPaint());
		} finally {
			epilogue();
		}
	}

	@Override
	public void clipRect(RectF rect) {
		// The RectF clip without a flag is never antialiased.
		clipRect(rect, false);
	}

	public void clipRect(RectF rect, boolean doAA) {
		checkState();
		mTmpSkRect.set(rect);
		nativeClipRect(mSkCanvas, mTmpSkRect.getSkRect(), doAA);
	}

	@Override
	public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, IPaint paint) {
		try {
			prologue();
			// The oval's edges are passed one by one instead of as a native rectangle.
			nativeDrawArc(mSkCanvas, oval.left, oval.top, oval.right, oval.bottom, startAngle, sweepAngle,
					useCenter, ((Paint) paint).getSkPaint());
		} finally {
			epilogue();
		}
	}

	@Override
	public void clipRect(float left, float top, float right, float bottom) {
		checkState();
		// The float clip without an op always passes false for antialiasing.
		nativeClipRectF(mSkCanvas, left, top, right, bottom, false);
	}

	@Override
	public void drawPath(IPath path, IPaint paint) {
		try {
			prologue();
			nativeDrawPath(mSkCanvas, ((Path) path).getSkPath(), ((Paint) paint).getSkPaint());
		} finally {
			epilogue();
		}
	}

	@Override
	public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, IPaint paint) {
		try {
			prologue();
			nativeDrawRoundRect(mSkCanvas, left, top, right, bottom, rx, ry, ((Paint) paint).getSkPaint());
		} finally {
			epilogue();
		}
	}

	@Override
	public void drawRoundRect(RectF oval, float rx, float ry, IPaint paint) {
		drawRoundRect(oval.left, oval.top, oval.right, oval.bottom, rx, ry, paint);

	}

	@Override
	public void clipRect(float left, float top, float right, float bottom, IRegion.Op op) {
		checkState();
		// Translates the IRegion.Op into the integer the native clip expects.
		int nop = Region.getRegionOp(op);
		nativeClipRect4fOp(mSkCanvas, left, top, right, bottom, nop);

	}

	public void clipRect(float left, float top, float right, float bottom, IRegion.Op op, boolean antialias) {
		checkState();
		int nop = Region.getRegionOp(op);
		nativeClipRect4fOpAntiAlias(mSkCanvas, left, top, right, bottom, nop, antialias);
	}

	@Override
	public IMatrix getMatrix() {
		checkState();
		// Reads the current 3x3 matrix as nine floats into a matrix created by the graphics
		// singleton.
		float[] v = new float[9];
		nativeGetMatrix(mSkCanvas, v);
		IMatrix m = getGraphics().createMatrix();
		m.setValues(v);
		return m;
	}

	@Override
	public void setMatrix(IMatrix matrix) {
		checkState();
		// Replaces the current matrix outright, while concat multiplies onto it.
		float[] v = new float[9];
		matrix.getValues(v);
		nativeSetMatrix(mSkCanvas, v);
	}


	/**
	 * Skips checkState, which lets destroy call it right before the handle is freed.
	 */
	public void flush(){
		nativeFlush(mSkCanvas);
	}


	private static native void nativeRotate(long skCanvas, float degrees);


	private static native void nativeTranslate(long skCanvas, float dx, float dy);

	private static native void nativeDrawLine(long skCanvas, float startX, float startY,
											  float stopX, float stopY, long skPaint);

	private static native void nativeDrawPosGlyphs(long skCanvas, char[] s, float[] pos, int count,
												   long skPaint);

	private static native void nativeDrawPosUTF32(long skCanvas, int[] utf32chars, float[] pos, int count,
												   long skPaint);

	private static native void nativeDrawText(long skCanvas, String text, float x, float y, long skPaint);

	private static native void nativeConcat(long skCanvas, long skMatrix);

	/**
	 * @param skpaint
	 *            the paint used to draw the bitmap, or 0
	 */
	private static native void nativeDrawBitmap(long nSkCanvas, long skBitmap, float x, float y, long skpaint);

	private static native void nativeDrawBitmapRect(long skCanvas, long skBitmap, long skSrcRect, long skDstRect,
													long skPaint);

	private static native int nativeSave(long skCanvas);

	private static native void nativeRestore(long skCanvas);

	private static native long nativeCreate();

	private static native long nativeCreateWithBitmap(long skbitmap);

	private static native void nativeScale(long skCanvas, float sx, float sy);

	/**
	 * @param mode
	 *            value of Mode.getValue()
	 */
	private static native void nativeDrawARGB(long skCanvas, int a, int r, int g, int b, long mode);

	private static native void nativeDrawRect(long skCanvas, long skRect, long skPaint);

	private static native void nativeDrawRectI(long skCanvas, long skIRect, long skPaint);

	private static native void nativeClipRect(long skCanvas, long skRect, boolean antiAlias);

	private static native void nativeClipRectF(long skCanvas, float left, float top, float right, float bottom, boolean antiAlias);

	private static native void nativeDrawArc(long skCanvas, float left, float top, float rightbottom, float bottom,
											 float startAngle, float sweepAngle, boolean useCenter, long skPaint);

	private static native void nativeDrawPath(long skCanvas, long skPath, long skPaint);

	private static native void nativeDrawRoundRect(long skCanvas, float left, float top, float rightbottom,
												   float bottom, float rx, float ry, long skPaint);

	private static native void nativeDrawColor(long skCanvas, float alpha);

	private static native void nativeDrawColor2(long skCanvas, float alpha, int color);

	private static native void nativeDestroy(long skCanvas);

	private static native void nativeClipRect4fOp(long skCanvas, float left, float top, float right, float bottom, int regionOp);

	private static native void nativeClipRect4fOpAntiAlias(long skCanvas, float left, float top, float right, float bottom, int regionOp, boolean antiAlias);

	private static native void nativeSetMatrix(long skCanvas, float[] values);

	private static native void nativeGetMatrix(long skCanvas, float[] values);
    private native static void nativeFlush(long pointer);

}
