/*
 * A horizontal row with a fixed 24 dp search icon, 8 dp margin on each side, followed by the given
 * child, which takes all the remaining width.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * A search icon in front of a child view (the search field).
 */
public class ViewIconBox<T extends View> extends LinearLayout {
	private final T mChild;

	public ViewIconBox(Context context, T child) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int size = UIProperties.dipToPix(24);
		int pad = UIProperties.dipToPix(8);
		ImageView icon = new ImageView(context);
		icon.setImageResource(R.drawable.global_ic_action_search);
		LayoutParams lp = new LayoutParams(size, size);
		lp.setMargins(pad, 0, pad, 0);
		addView(icon, lp);
		mChild = child;
		// Width 0 with weight 1 makes the child fill whatever width the icon and its margins
		// leave.
		addView(child, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public T getChild() {
		return mChild;
	}
}
