/*
 * Shows a fragment inside a dialog's content area. createContentView creates a FrameLayout with a
 * generated ID. onBeforeShow then creates the fragment from the factory, if needed, and adds it to
 * that container through the activity's FragmentManager. onDestroy removes the fragment and
 * applies the removal at once. createContentView must run before onBeforeShow, and the dialog's
 * context must be an Activity, because it is cast to one.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.fragment.IFragmentDialog;
import de.brilaro.android.core.fragment.IFragmentDialogContent;
import de.brilaro.cewe.applib.core.utils.Compat;

import javax.annotation.Nullable;

import std.Callable;
import std.concurrent.Exec;

class WdyFragmentWrapper implements IFragmentDialogContent {
	private final Callable<Fragment>		mFragmentFactory;
	private View							mContainer;
	private Fragment						mFragment;
	private IFragmentDialog					mDialog;

	public WdyFragmentWrapper(Callable<Fragment> fragmentFactory) {
		mFragmentFactory = fragmentFactory;
	}

	@Override
	public void onCreate(IFragmentDialog dialog) {
		mDialog = dialog;
	}

	@Override
	public void onDestroy(IFragmentDialog dialog) {
		// remove the fragment from the fragment manager state completely
		mDialog = null;
		if (mFragment != null) {
			FragmentManager fm = ((Activity) dialog.getContext()).getFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			trans.remove(mFragment);
			trans.commit();
			// get rid of the fragment immediately
			fm.executePendingTransactions();
			// Cleared so the next onBeforeShow builds a new fragment from the factory.
			mFragment = null;
		}
	}

	@Override
	public View createContentView(IFragmentDialog dialog) {
		mDialog = dialog;
		mContainer = new FrameLayout(dialog.getContext());
		// A unique ID lets the fragment transaction find this container.
		mContainer.setId(Compat.generateViewId());
		return mContainer;
	}

	@Override
	public void onBeforeShow(IFragmentDialog dialog) {
		Exec.assertMainThread();
		// The fragment is created once and reused across shows until onDestroy clears it.
		if (mFragment == null) {
			mFragment = mFragmentFactory.call();
		}
		FragmentManager fm = ((Activity) dialog.getContext()).getFragmentManager();
		// Applying pending transactions first makes isAdded reflect earlier commits, so the same
		// fragment is not added twice.
		fm.executePendingTransactions();
		if (!mFragment.isAdded()) {
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(mContainer.getId(), mFragment);
			trans.commit();
		}

	}

	@Override
	public void onBeforeDismiss(IFragmentDialog dialog) {

	}

	@Override
	public void onAfterDismiss(IFragmentDialog dialog) {

	}

	@Override
	public void onDismissRequested(IFragmentDialog dialog) {

	}

	@Nullable
	public IFragmentDialog getDialog() {
		return mDialog;
	}

}
