/*
 * Sets margins on views stacked in a column so that neighbours sit itemMargin apart, the outer
 * ends get no margin, and every view gets the side margin on its left and right.
 */
package de.brilaro.cewe.applib.core.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Spacing of views in a row or column.
 */
public final class UtilViewGroup {
	private UtilViewGroup() {
	}

	/**
	 * Gives the views the margin between each other and the side margin at both ends (left and
	 * right of each view).
	 */
	public static void setMargins(int itemMargin, int sideMargin, View... views) {
		for (int i = 0; i < views.length; i++) {
			View v = views[i];
			// Null views and views without margin params are skipped but keep their index, so the
			// view after a skipped first one still gets a top half-margin.
			if (v == null || !(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
				continue;
			}
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			lp.leftMargin = sideMargin;
			lp.rightMargin = sideMargin;
			// Each inner gap is made of two halves; e.g. itemMargin 16 over three views gives
			// top/bottom 0/8, 8/8 and 8/0. An odd margin loses a pixel: 15 gives 7 + 7.
			lp.topMargin = i == 0 ? 0 : itemMargin / 2;
			lp.bottomMargin = i == views.length - 1 ? 0 : itemMargin / 2;
			// Setting the params again makes the view request a new layout.
			v.setLayoutParams(lp);
		}
	}
}
