/*
 * Caches one drawable per resource id in a static map and hands out a mutated copy from its
 * constant state, so callers can change their copy without touching the cached one. A drawable
 * without a constant state is returned shared.
 */
package de.brilaro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class StaticResourceCache {

	@SuppressLint("UseSparseArrays")
	private static Map<Integer, Drawable> mCache = new HashMap<>();

	@Nullable
	public static Drawable getDrawable(Context context, @DrawableRes int resId) {
		Drawable cachedDrawable = mCache.get(resId);
		// A null load is stored too, so later calls for that id try loading again.
		if (cachedDrawable == null) {
			cachedDrawable = ContextCompat.getDrawable(context, resId);
			mCache.put(resId, cachedDrawable);
		}
		if (cachedDrawable != null && cachedDrawable.getConstantState() != null) {
			return cachedDrawable.getConstantState().newDrawable().mutate();
		} else {
			return cachedDrawable;
		}
	}
}
