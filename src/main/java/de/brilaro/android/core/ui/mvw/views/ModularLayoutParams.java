/*
 * Margin layout params that also carry a viewType tag for a child; constructors that take no
 * viewType leave it at 0.
 */
package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ModularLayoutParams extends ViewGroup.MarginLayoutParams {
	/**
	 * Package-private, so only code in this package reads or sets it directly.
	 */
	int viewType;

	public ModularLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	public ModularLayoutParams(int w, int h) {
		super(w, h);
	}
	
	public ModularLayoutParams(int w, int h, int viewType) {
		super(w, h);
		this.viewType = viewType;
	}

	public ModularLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}
}
