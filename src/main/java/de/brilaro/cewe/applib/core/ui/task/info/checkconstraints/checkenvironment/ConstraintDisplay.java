/*
 * Checks the screen size of the default display against a minimum width and height given to the
 * constructor, and reports PROBLEM or OK. check() also fills in the description that
 * getDescription() returns, so the validator calls check() first for each constraint.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkenvironment;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.view.Display;
import android.view.WindowManager;

import de.brilaro.android.core.api.API;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;

public class ConstraintDisplay implements CheckConstraint {

	private Context mContext;
	private int mMinWidth;
	private int mMinHeight;

	private String mDescription;

	public ConstraintDisplay(Context context, int minWidth, int minHeight) {
		mContext = context;
		mMinWidth = minWidth;
		mMinHeight = minHeight;

	}

	@Override
	public CheckResult check() {
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width;
		int height;

		// Display.getSize fills a Point from HONEYCOMB_MR2 on; older levels read the separate
		// width and height getters instead.
		if (API.SDK_CURRENT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}

		mDescription = mContext.getResources().getString(R.string.constraint_description_display, mMinWidth, mMinHeight);
		// The result is PROBLEM only when both sides are below their minimums. For example,
		// 400x800 against 480x320 has only the width too small, so it yields OK.
		if (width < mMinWidth && height < mMinHeight) {
			return CheckResult.PROBLEM;
		}
		return CheckResult.OK;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public SpannableStringBuilder getDescription() {
		return new SpannableStringBuilder(mDescription);
	}
}
