/*
 * Lets a background thread start an activity and block until its result arrives: the launch is
 * posted to the main thread, onActivityResult stores a matching result and signals the waiter, and
 * onDestroy wakes it so it throws InterruptedException.
 */
package de.brilaro.android.core.fragment;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.SimpleCondition;

import std.annotations.NotInMain;

public class ActivityLaunchFragment extends Fragment {
	Intent mData;
	int mResultCode;
	int mRequestCode;
	boolean mIsInterruptOnDestroy = false;
	SimpleCondition mActivityReturned = new SimpleCondition();

	public ActivityLaunchFragment() {
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == mRequestCode) {
			mResultCode = resultCode;
			mData = data;
			mActivityReturned.signal();
		}
	}

	/**
	 * Must run off the main thread, because the launch is only posted and blocking the main thread
	 * here would keep it from ever running.
	 */
	@NotInMain
	public Intent waitForActivityResult(Intent intent, int requestCode) throws InterruptedException, ActivityLaunchFailedException {
		mRequestCode = requestCode;

		main.run(() -> {
			startActivityForResult(intent, requestCode);
		});

		mActivityReturned.await();

		if(mIsInterruptOnDestroy) throw new InterruptedException();

		if(mResultCode != Activity.RESULT_OK) {
			throw new ActivityLaunchFailedException(mResultCode, mData);
		}
		return mData;
	}

	@Override
	public void onDestroy() {
		mIsInterruptOnDestroy = true;
		mActivityReturned.signal();
		super.onDestroy();
	}
}
