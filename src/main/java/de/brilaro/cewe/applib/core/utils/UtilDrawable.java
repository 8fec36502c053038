/*
 * Static helpers built on Canvas layers, saved canvas states and drawable wrappers. The mask
 * helpers draw content into an offscreen layer and composite the mask onto it with a PorterDuff
 * mode. The clip and matrix helpers save, change and restore the canvas around a drawing callback.
 * The rest create or update drawables: spinners, cross-fades, single-layer wrappers with optional
 * bitmap recycling, and resources fixed to a square size.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * Drawing helpers: masks, clips, sized icons, layered drawables and progress spinners.
 */
public final class UtilDrawable {
	private UtilDrawable() {
	}

	/**
	 * A spinning progress circle in the given colour.
	 */
	public static CircularProgressDrawable createCircularProgress(Context context, int color) {
		CircularProgressDrawable d = new CircularProgressDrawable(context);
		d.setStyle(CircularProgressDrawable.DEFAULT);
		d.setColorSchemeColors(color);
		return d;
	}

	/**
	 * A spinning progress circle in the theme's accent colour.
	 */
	public static CircularProgressDrawable createThemedCircularProgress(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
		// Falls back to a fixed colour if the theme has no colorAccent; the TypedArray is recycled
		// once the colour is read.
		int color = a.getColor(0, 0xFF1565C0);
		a.recycle();
		return createCircularProgress(context, color);
	}

	/**
	 * A cross-fade from one drawable to the other, started at once.
	 */
	public static TransitionDrawable createTransitionDrawable(Drawable from, Drawable to, int durationMs) {
		TransitionDrawable t = new TransitionDrawable(new Drawable[]{from, to});
		t.setCrossFadeEnabled(true);
		// startTransition is already called here, so callers need not start the cross-fade
		// themselves.
		t.startTransition(durationMs);
		return t;
	}

	/**
	 * Replaces the content of a single-layer wrapper.
	 *
	 * @param recycleOld true to recycle the bitmaps of the replaced content
	 */
	public static void updateWrappedDrawable(LayerDrawable wrapper, Drawable content, boolean recycleOld) {
		Drawable old = wrapper.getDrawable(0);
		// The new content takes the old layer's bounds so it draws in the same place.
		content.setBounds(old.getBounds());
		wrapper.setDrawable(0, content);
		wrapper.invalidateSelf();
		// Recycling is skipped when the same drawable is set again, since that would recycle the
		// bitmap that is now shown.
		if (recycleOld && old != content) {
			deepRecycleBitmaps(old);
		}
	}

	/**
	 * Recycles the bitmaps of the drawable and of its layers.
	 */
	public static void deepRecycleBitmaps(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			// Bitmaps already recycled are skipped. Drawables that are neither bitmaps nor layer
			// lists are left untouched.
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		} else if (drawable instanceof LayerDrawable) {
			LayerDrawable l = (LayerDrawable) drawable;
			for (int i = 0; i < l.getNumberOfLayers(); i++) {
				// Recurses so that bitmaps in nested layer lists are reached too.
				deepRecycleBitmaps(l.getDrawable(i));
			}
		}
	}

	/**
	 * Draws the content only where the mask is opaque.
	 */
	public static void drawClippedToMask(int width, int height, Drawable mask, Canvas canvas, Runnable drawContent) {
		drawWithMask(width, height, mask, canvas, drawContent, PorterDuff.Mode.DST_IN);
	}

	/**
	 * Draws the content multiplied with the mask (the mask's transparent parts cut the content out).
	 */
	public static void drawMultWithMask(int width, int height, Drawable mask, Canvas canvas, Runnable drawContent) {
		drawWithMask(width, height, mask, canvas, drawContent, PorterDuff.Mode.MULTIPLY);
	}

	private static void drawWithMask(int width, int height, Drawable mask, Canvas canvas, Runnable drawContent, PorterDuff.Mode mode) {
		// Without a mask, or with zero or negative size, the content is drawn plain, without a
		// mask.
		if (mask == null || width <= 0 || height <= 0) {
			drawContent.run();
			return;
		}
		// The offscreen layer collects only the content, so the mask composites with it and not
		// with what the canvas already held.
		int layer = canvas.saveLayer(0, 0, width, height, null);
		drawContent.run();
		Paint p = new Paint();
		// DST_IN keeps the content where the mask has alpha; MULTIPLY multiplies colours and
		// alpha, so transparent mask areas clear the content.
		p.setXfermode(new PorterDuffXfermode(mode));
		// The mask goes into a second layer whose paint carries the mode. Restoring that layer
		// composites it onto the content layer, and restoring the first layer puts the result onto
		// the canvas.
		int maskLayer = canvas.saveLayer(0, 0, width, height, p);
		// setBounds changes the mask drawable that was passed in, so it keeps these bounds
		// afterwards.
		mask.setBounds(0, 0, width, height);
		mask.draw(canvas);
		canvas.restoreToCount(maskLayer);
		canvas.restoreToCount(layer);
	}

	public static void drawInClipRect(Canvas canvas, RectF clip, Runnable draw) {
		// restoreToCount with the saved count undoes the clip, or in the next helper the matrix,
		// even if the callback left extra saves on the stack.
		int save = canvas.save();
		canvas.clipRect(clip);
		draw.run();
		canvas.restoreToCount(save);
	}

	public static void drawInMatrix(Canvas canvas, Matrix matrix, Runnable draw) {
		int save = canvas.save();
		canvas.concat(matrix);
		draw.run();
		canvas.restoreToCount(save);
	}

	/**
	 * @return the drawable scaled to fit a square of the given size
	 */
	public static Drawable getSizedDrawable(Context context, @DrawableRes int id, int size) {
		// mutate gives this drawable its own state, so changes to it do not reach other drawables
		// loaded from the same resource.
		Drawable d = ContextCompat.getDrawable(context, id).mutate();
		d.setBounds(0, 0, size, size);
		// The InsetDrawable with inset 0 only wraps the drawable so that it reports the fixed size
		// as its intrinsic width and height, which layouts read.
		return new InsetDrawable(d, 0) {
			@Override
			public int getIntrinsicWidth() {
				return size;
			}

			@Override
			public int getIntrinsicHeight() {
				return size;
			}
		};
	}

	/**
	 * @return the drawable at the given size, centred in a square of the outer size
	 */
	public static Drawable getPaddedDrawable(Context context, @DrawableRes int id, int size, int outerSize) {
		// The inset is half the spare room on each side: size 24 and outer size 40 give 8. An odd
		// difference rounds down, so 24 in 41 also gives 8 and a total of 40. An outer size
		// smaller than the size gives 0.
		int inset = Math.max(0, (outerSize - size) / 2);
		return new InsetDrawable(getSizedDrawable(context, id, size), inset);
	}
}
