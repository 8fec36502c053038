package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkenvironment;

import android.content.Context;
import android.text.SpannableStringBuilder;

import de.brilaro.android.core.api.API;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;

/**
 * Grades the platform API level into three bands and fills a description built from a fixed
 * version literal.
 */
public class ConstraintOS implements CheckConstraint {

	private String mDescription;

	private Context mContext;

	public ConstraintOS(Context context) {
		mContext = context;
	}

	@Override
	public CheckResult check() {
		mDescription = mContext.getResources().getString(R.string.constraint_description_os, "3.2");
		// Levels below 10 yield PROBLEM, levels 10 to 12 yield WARNING, and levels 13 and above
		// yield OK. These three bands cover every int value.
		if (API.SDK_CURRENT < 10) {
			return CheckResult.PROBLEM;
		} else if (API.SDK_CURRENT >= 10 && API.SDK_CURRENT < 13) {
			return CheckResult.WARNING;
		} else if (API.SDK_CURRENT >= 13) {
			return CheckResult.OK;
		}

		return null;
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
