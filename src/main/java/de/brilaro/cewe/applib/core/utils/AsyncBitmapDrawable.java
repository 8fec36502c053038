/*
 * A drawable that decodes a raw resource into a bitmap on a background thread and then draws it
 * scaled to fit inside its bounds and centred. Changing the resource interrupts the pending decode
 * and recycles the old bitmap. Until a decode completes, draw paints nothing.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.InputStream;
import java.util.EnumSet;

public class AsyncBitmapDrawable extends Drawable {
	/**
	 * Shared thread group for every decode thread of this class.
	 */
	static ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), AsyncBitmapDrawable.class.getName());
	static EnumSet<Gravity> sCenterGravity = EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL);
	
	@DrawableRes int mBitmapRes;
	IMatrix mMatrix = AndroidGraphics.getInstance().createMatrix();
	Bitmap mBitmap;
	Dimension mBitmapSize;
	RectF mOutputRect = new RectF();
	Paint mBitmapPaint = new Paint();
	Thread mWorker;
	Context mContext;
	
	public AsyncBitmapDrawable(Context ctx) {
		mContext = ctx;
	}
	
	public AsyncBitmapDrawable(Context ctx, @DrawableRes int res) {
		this(ctx);
		setBitmapRes(res);
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}




	public synchronized void setBitmapRes(@DrawableRes int res) {
		mBitmapRes = res;
		if (null != mWorker) {
			// This runs under the object's lock, so a running worker cannot publish its bitmap
			// between this interrupt and the reset below.
			mWorker.interrupt();
		}
		if (null != mBitmap) {
			mBitmap.recycle();
		}
		mBitmap = null;
		// A resource id of 0 loads nothing and leaves the drawable empty.
		if (0 != mBitmapRes) {
			mWorker = Forked.forkInto(mThreads, () -> {
				InputStream in = getContext().getResources().openRawResource(res);
				try {
					AndroidBitmap b = ((AndroidBitmap) AndroidGraphics.getInstance().decodeStream(in));
					synchronized (AsyncBitmapDrawable.this) {
						// The interrupt check and the assignment sit under the same lock that
						// setBitmapRes holds, so a worker superseded by a later call drops its
						// bitmap instead of overwriting the newer state.
						Interrupt.check();
						mBitmap = b.unwrap();
						mBitmapSize = b.getDimension();
						main.run(() -> invalidateSelf());
					}
				} catch (InterruptedException e) {

				} catch (Throwable th) {
					Log.e(getClass().getName(), "Decode failed for res "+res, th);
				}
			});
		}
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		// Read once into a local so a concurrent replacement cannot change the bitmap between the
		// null check and the draw.
		Bitmap b = mBitmap;
		if (null != b) {
			// The matrix is rebuilt on every draw, so a change in bounds size takes effect without
			// a reload.
			android.graphics.Rect r = getBounds();
			Scale.scaleToFitInside(r.width(), r.height()).applicationMatrix(mMatrix, mOutputRect, mBitmapSize, sCenterGravity, new Dimension(r.width(), r.height()), sCenterGravity);
			int saveCount = canvas.save();
			// The matrix maps into a box the size of the bounds at the origin, so the canvas is
			// shifted to the bounds corner and restored afterwards.
			canvas.translate(r.left, r.top);
			canvas.drawBitmap(b, AndroidGraphics.getInstance().convertMatrix(mMatrix), mBitmapPaint);
			canvas.restoreToCount(saveCount);
		}
	}
	
	@Override
	public void setAlpha(int alpha) {
		mBitmapPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {
		mBitmapPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the fitted bitmap can leave parts of the bounds
		// uncovered and the alpha can be lowered.
		return PixelFormat.TRANSLUCENT;
	}
	

	
}
