/*
 * Reads resource values the framework offers no direct getter for: a float stored in a dimen
 * resource, and a colour turned into HTML hex text with the alpha dropped. Both are static helpers
 * with no state.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;

/**
 * Reading resources the framework has no direct getter for.
 */
public final class UtilResources {
	private UtilResources() {
	}

	/**
	 * @return the float of a dimen resource declared as {@code <item type="dimen" format="float">}
	 */
	public static float getFloat(Context context, @DimenRes int id) {
		TypedValue value = new TypedValue();
		// The true flag follows references to the final value; getFloat only gives a meaningful
		// number when that value is of float type.
		context.getResources().getValue(id, value, true);
		return value.getFloat();
	}

	/**
	 * @return the colour as HTML colour text, e.g. "#1565C0"
	 */
	@SuppressWarnings("deprecation")
	public static String getHTMLColor(Resources resources, @ColorRes int id) {
		int color = resources.getColor(id);
		// Masking with 0xFFFFFF drops the alpha, so 0x801565C0 also gives "#1565C0"; %06X keeps
		// leading zeros, e.g. 0xFF0000FF gives "#0000FF".
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
