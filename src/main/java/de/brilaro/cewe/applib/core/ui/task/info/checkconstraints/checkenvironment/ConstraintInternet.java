package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkenvironment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableStringBuilder;

import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;

/**
 * Reports whether the active network is connected. A missing or disconnected network is only a
 * WARNING, never PROBLEM or FATAL, and the title is null like in the other environment checks.
 */
public class ConstraintInternet implements CheckConstraint {

	private Context mContext;

	/**
	 * Nothing in this class assigns mDescription, so the description is always empty.
	 */
	private String mDescription;

	public ConstraintInternet(Context context) {
		mContext = context;
	}

	@Override
	public CheckResult check() {
		ConnectivityManager conManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo can return null when no network is active, so the null test must
		// come before isConnected().
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return CheckResult.OK;
		}

		return CheckResult.WARNING;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public SpannableStringBuilder getDescription() {
		return mDescription == null ? new SpannableStringBuilder() : new SpannableStringBuilder(mDescription);
	}

}
