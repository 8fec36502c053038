package de.brilaro.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RippleUtil {

	private static Map<Integer, Drawable> sCachedRipples = new HashMap<>();

	/**
	 * Returns a cached ripple drawable for the given color; below API 21 a StateListDrawable is used instead.
	 *
	 * @param color the color of the ripple mask
	 */
	public static Drawable getAdaptiveRippleDrawable(Context context, int color) {

		// The cache is keyed by mask color only, so the context of the first call decides the
		// accent color for that key. Every caller of one color gets its own Drawable instance
		// built from the cached one.
		if (sCachedRipples.containsKey(color)) {
			return sCachedRipples.get(color).getConstantState().newDrawable(context.getResources()).mutate();
		}

		Drawable rippleDrawable;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// API 21 and above: RippleDrawable
			rippleDrawable = new RippleDrawable(
					ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccent_alpha26)),
					null, getRippleMask(color));
		} else {
			// API < 21: StateListDrawable
			rippleDrawable = getStateListDrawable(context.getResources().getColor(R.color.colorAccent_alpha26));
		}

		if (!sCachedRipples.containsKey(color)) {
			sCachedRipples.put(color, rippleDrawable);
		}

		return sCachedRipples.get(color).getConstantState().newDrawable(context.getResources()).mutate();
	}

	private static Drawable getRippleMask(int color) {
		float[] outerRadius = new float[8];
		// 4 is the radius of the corners
		Arrays.fill(outerRadius, 4);

		RoundRectShape r = new RoundRectShape(outerRadius, null, null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(r);
		shapeDrawable.getPaint().setColor(color);
		return shapeDrawable;
	}

	private static StateListDrawable getStateListDrawable(int color) {
		StateListDrawable backgroundDrawable = new StateListDrawable();
		// Pressed, focused and activated all show the same flat color; any other state shows
		// nothing.
		backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
		backgroundDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(color));
		backgroundDrawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(color));
		return backgroundDrawable;
	}
}
