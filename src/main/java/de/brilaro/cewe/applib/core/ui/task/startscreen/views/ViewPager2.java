/*
 * ViewPager subclass that adds no behaviour of its own.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the start screen and the print editor.
 */
public class ViewPager2 extends ViewPager {
	public ViewPager2(Context context) {
		super(context);
	}

	/**
	 * The constructor used when the pager is inflated from a layout file.
	 */
	public ViewPager2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
