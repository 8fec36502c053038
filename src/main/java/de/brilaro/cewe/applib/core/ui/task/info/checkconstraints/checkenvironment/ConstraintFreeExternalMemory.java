/*
 * Checks whether external storage is usable and has at least a given number of free megabytes. It
 * returns FATAL when the storage is not usable, PROBLEM when there is too little space, and OK
 * otherwise. Each outcome sets its own description string during check().
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkenvironment;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableStringBuilder;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;

import java.io.File;

public class ConstraintFreeExternalMemory implements CheckConstraint {
	private int mMinimum;
	private String mDescription;
	private Context mContext;

	public ConstraintFreeExternalMemory(Context context, int minimum) {
		mMinimum = minimum;
		mContext = context;
	}

	/**
	 * Storage counts as available only when its state is MEDIA_MOUNTED and the app's external
	 * cache directory is non-null. A mounted card without a cache directory still counts as
	 * unavailable.
	 */
	public boolean externalMemoryAvailable() {
		boolean isAvailable = false;
		String extStorageState = Environment.getExternalStorageState();
		File cache = mContext.getExternalCacheDir();
		if (extStorageState.equals(Environment.MEDIA_MOUNTED) && cache != null) {
			isAvailable = true;
		}
		return isAvailable;
	}

	@Override
	public CheckResult check() {
		if (externalMemoryAvailable()) {
			File environment = Environment.getExternalStorageDirectory();

			StatFs stat = new StatFs(environment.getPath());
			long blockSize = stat.getBlockSize();
			long avaiableBlocks = stat.getAvailableBlocks();
			// Block size times free blocks is computed in long, then truncated to whole megabytes.
			// For example, 4096 × 131072 = 536870912 bytes, which is 512 MB and passes a 256 MB
			// minimum.
			long megaByteAvailable = blockSize * avaiableBlocks / (1024l * 1024l);

			mDescription = mContext.getResources().getString(R.string.constraint_description_memory_external, mMinimum);
			if (megaByteAvailable >= mMinimum) {
				return CheckResult.OK;
			} else {
				return CheckResult.PROBLEM;
			}
		}
		// Unavailable storage yields FATAL with a description that carries no minimum value.
		mDescription = mContext.getResources().getString(R.string.constraint_description_memory_not_available);
		return CheckResult.FATAL;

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
