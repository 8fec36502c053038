/*
 * Decodes a drawable resource scaled down by a power of two, so it stays no smaller than the
 * requested size. Also tints a bitmap in place by drawing it over itself through a colour filter.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Decoding resources at the size needed, and tinting bitmaps.
 */
public final class UtilsBitmap {
	private UtilsBitmap() {
	}

	/**
	 * Decodes the resource subsampled (power of two) so it is still at least the requested size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
		// sample size can be picked before the real decode.
		BitmapFactory.decodeResource(res, resId, options);
		int sample = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// The sample doubles while halving once more would still cover both sides; e.g.
			// 4000x3000 for 900x700: 2 passes (2000x1500), 4 passes (1000x750), 8 fails (500 <
			// 900), so 4 is used. A non-positive width or height keeps 1, the full size.
			while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
				sample *= 2;
			}
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Draws the colour over the (mutable) bitmap with the given mode.
	 */
	public static Bitmap tint(Bitmap bitmap, PorterDuff.Mode mode, int color) {
		Paint p = new Paint();
		p.setColorFilter(new PorterDuffColorFilter(color, mode));
		// A Canvas on the bitmap itself requires a mutable bitmap, or the Canvas constructor
		// throws; the returned bitmap is the changed input, not a copy.
		new Canvas(bitmap).drawBitmap(bitmap, 0, 0, p);
		return bitmap;
	}
}
