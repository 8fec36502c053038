package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkenvironment;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableStringBuilder;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;

import java.io.File;

/**
 * Checks free space on the data partition against a minimum in megabytes and reports OK or
 * PROBLEM. Unlike the external check, it has no availability step, so it never returns FATAL.
 */
public class ConstraintFreeInternalMemory implements CheckConstraint {

	private int mMinimum;

	private Context mContext;

	private String mDescription;

	public ConstraintFreeInternalMemory(Context context, int minimum) {
		mMinimum = minimum;
		mContext = context;
	}

	@Override
	public CheckResult check() {
		File systemfile = Environment.getDataDirectory();

		StatFs stat = new StatFs(systemfile.getPath());
		long blockSize = stat.getBlockSize();
		long avaiableBlocks = stat.getAvailableBlocks();
		// Whole megabytes are rounded down. For example, 4096 × 6000 = 24576000 bytes is 23 MB,
		// which is below 32 and so yields PROBLEM.
		long megaByteAvailable = blockSize * avaiableBlocks / (1024l * 1024l);
		mDescription = mContext.getResources().getString(R.string.constraint_description_memory_internal, mMinimum);
		if (megaByteAvailable >= mMinimum) {
			return CheckResult.OK;
		} else {
			return CheckResult.PROBLEM;
		}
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
