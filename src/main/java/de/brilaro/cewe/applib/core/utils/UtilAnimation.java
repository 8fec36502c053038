/*
 * Starts 250 ms alpha animations on views and returns them, so callers can add listeners or cancel
 * them.
 */
package de.brilaro.cewe.applib.core.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fade in and fade out of views.
 */
public final class UtilAnimation {
	private static final long DURATION_MS = 250;

	private UtilAnimation() {
	}

	/**
	 * Fades the view in (from transparent) and makes it visible.
	 */
	public static Animator animateAppearance(View view) {
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		ObjectAnimator a = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
		a.setDuration(DURATION_MS);
		a.start();
		return a;
	}

	/**
	 * Fades the view out; the caller decides what happens when it ends.
	 */
	public static Animator animateDisappearance(View view) {
		// Starts from the current alpha, so a fade that interrupts another continues from where it
		// is; visibility is left as it was.
		ObjectAnimator a = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
		a.setDuration(DURATION_MS);
		a.start();
		return a;
	}
}
