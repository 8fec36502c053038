package de.brilaro.android.core.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Tileable
{
	/**
	 * Shared objects. Dont use from stateless method calls.
	 */
	private static Rect	mSrcH	= new Rect();
	private static Rect	mSrcV	= new Rect();
	private static Rect	mDst	= new Rect();

	/**
	 * Scaling alone allows any source to arbitrarily position and scale itself to match any destination. This also
	 * works if tiling support is actually not necessary, e.g. no lines at all drawn
	 */
	public static void stretchHorStretchVer(Bitmap bitmap, Canvas canvas, int left, int top, int right, int bottom,
			Paint paint)
	{
		mSrcH.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		mDst.set(left, top, right, bottom);
		canvas.drawBitmap(bitmap, mSrcH, mDst, paint);
	}

	/**
	 * Repetition has its own difficulties: positioning itself to match any dst intentionally results in sometimes not
	 * drawing at all parts of the extended dst. Repition without scaling again may result in more intersections than
	 * expected. This implementation is really sloppy, we may end up drawing parts beyond top left or bottom right
	 * 
	 * @param bitmap
	 * @param canvas
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param paint
	 */
	public static void tileHorVerSloppy(Bitmap bitmap, Canvas canvas, int left, int top, int right, int bottom,
			Paint paint)
	{
		int srcW = bitmap.getWidth();
		int srcH = bitmap.getHeight();
		int x = left;
		int y;
		// Tiles are drawn whole, so the last column and row can extend past right and bottom by up
		// to one tile minus a pixel.
		while (x < right)
		{
			y = top;
			while (y < bottom)
			{
				canvas.drawBitmap(bitmap, x, y, paint);
				y += srcH;
			}
			x += srcW;
		}
	}

	public static void tileHorVerExactly(Bitmap bitmap, Canvas canvas, int left, int top, int right, int bottom,
			Paint paint)
	{
		int srcW = bitmap.getWidth();
		int srcH = bitmap.getHeight();
		int dstW = right - left;
		int dstH = bottom - top;
		// The destination is split into whole tiles plus a remainder, e.g. width 100 with 30 pixel
		// tiles gives 3 full columns up to 90 and a 10 pixel strip.
		int remW = dstW % srcW;
		int remH = dstH % srcH;
		int limW = right - remW;
		int limH = bottom - remH;

		// common source and destination rectangles for remaining columns or rows
		mSrcH.set(0, 0, remW, srcH);
		mSrcV.set(0, 0, srcW, remH);
		// Width and height are reset in the steps below, so this value is only a placeholder.
		mDst.set(0, 0, remW, remH);

		// 1. full tiles
		int x = left;
		int y;
		while (x < limW)
		{
			y = top;
			while (y < limH)
			{
				canvas.drawBitmap(bitmap, x, y, paint);
				y += srcH;
			}
			x += srcW;
		}

		// 2. remaining column
		mDst.set(x, top, x + remW, top + srcH);
		y = top;
		while (y < limH)
		{
			mDst.offsetTo(x, y);
			canvas.drawBitmap(bitmap, mSrcH, mDst, paint);
			y += srcH;
		}

		// 3. remaining row
		mDst.set(left, y, left + srcW, y + remH);
		x = left;
		while (x < limW)
		{
			mDst.offsetTo(x, y);
			canvas.drawBitmap(bitmap, mSrcV, mDst, paint);
			x += srcW;
		}

		// 4. remaining corner
		mSrcH.set(0, 0, remW, remH);
		mDst.set(x, y, x + remW, y + remH);
		canvas.drawBitmap(bitmap, mSrcH, mDst, paint);
	}

	public static void tileHorSloppyStretchVer(Bitmap bitmap, Canvas canvas, int left, int top, int right, int bottom,
			Paint paint)
	{
		int srcW = bitmap.getWidth();
		mSrcH.set(0, 0, srcW, bitmap.getHeight());
		// Each column keeps its source width but is stretched to the full destination height.
		mDst.set(0, 0, srcW, bottom - top);
		int x = left;
		while (x < right)
		{
			mDst.offsetTo(x, top);
			canvas.drawBitmap(bitmap, mSrcH, mDst, paint);
			x += srcW;
		}
	}

	public static void stretchHorTileVerSloppy(Bitmap bitmap, Canvas canvas, int left, int top, int right, int bottom,
			Paint paint)
	{
		int srcH = bitmap.getHeight();
		mSrcH.set(0, 0, bitmap.getWidth(), srcH);
		mDst.set(0, 0, right - left, srcH);
		int y = top;
		while (y < bottom)
		{
			mDst.offsetTo(left, y);
			canvas.drawBitmap(bitmap, mSrcH, mDst, paint);
			y += srcH;
		}
	}

	public static void stretchHorTileVerExactly(Bitmap bitmap, Canvas canvas, int left, int top, int right, int bottom,
			Paint paint)
	{
		int srcH = bitmap.getHeight();
		int dstH = bottom - top;
		int remH = dstH % srcH;
		int limH = bottom - remH;
		mSrcH.set(0, 0, bitmap.getWidth(), srcH);
		mDst.set(0, 0, right - left, srcH);
		int y = top;
		while (y < limH)
		{
			mDst.offsetTo(left, y);
			canvas.drawBitmap(bitmap, mSrcH, mDst, paint);
			y += srcH;
		}
		// The last row is drawn with the top remH pixels of the source, unscaled, so it is cropped
		// rather than squeezed. With remH 0 the rectangle is empty.
		mSrcH.set(0, 0, bitmap.getWidth(), remH);
		mDst.set(mDst.left, y, mDst.right, y + remH);
		canvas.drawBitmap(bitmap, mSrcH, mDst, paint);
	}

	public static void tileHorExactlyStretchVer(Bitmap bitmap, Canvas canvas, int left, int top, int right, int bottom,
			Paint paint)
	{
		int srcW = bitmap.getWidth();
		int dstW = right - left;
		int remW = dstW % srcW;
		int limW = right - remW;
		mSrcH.set(0, 0, srcW, bitmap.getHeight());
		mDst.set(0, 0, srcW, bottom - top);
		int x = left;
		while (x < limW)
		{
			mDst.offsetTo(x, top);
			canvas.drawBitmap(bitmap, mSrcH, mDst, paint);
			x += srcW;
		}
		// The same cropping applies to the last column; remW is smaller than srcW and can be 0.
		mSrcH.set(0, 0, remW, bitmap.getHeight());
		mDst.set(x, mDst.top, x + remW, mDst.bottom);
		canvas.drawBitmap(bitmap, mSrcH, mDst, paint);
	}

}
