package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkenvironment;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;

import de.brilaro.android.core.api.APIAbstractionLayer;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;

/**
 * Grades the per-app heap limit in megabytes, as reported by ActivityManager, against a minimum
 * and a medium threshold. The large-heap limit is used when that option is requested.
 */
public class ConstraintRAM implements CheckConstraint {

	private int mMinimum;

	private Context mContext;

	private String mDescription;

	private int mMedium;

	private boolean mIsLargeHeap;

	public ConstraintRAM(Context context, int minimum, int medium, boolean isLargeHeap) {
		mIsLargeHeap = isLargeHeap;
		mContext = context;
		mMinimum = minimum;
		mMedium = medium;
	}

	@Override
	public CheckResult check() {
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass;

		// The large memory class is read only when the flag is set and the level is at least
		// HONEYCOMB; otherwise the normal memory class is used.
		if (mIsLargeHeap && APIAbstractionLayer.SDK_CURRENT >= Build.VERSION_CODES.HONEYCOMB) {
			memoryClass = activityManager.getLargeMemoryClass();
		} else {
			memoryClass = activityManager.getMemoryClass();
		}
		mDescription = mContext.getResources().getString(R.string.constraint_description_memory, mMinimum);
		// Below the minimum yields PROBLEM, from the minimum up to but not including the medium
		// yields WARNING, and the medium or above yields OK. With 64 and 128, a class of 96 yields
		// WARNING. The description shows only the minimum.
		if (memoryClass < mMinimum) { // in mb
			return CheckResult.PROBLEM;
		} else if (memoryClass >= mMinimum && memoryClass < mMedium) { // in mb
			return CheckResult.WARNING;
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
