/*
 * Base for setup screens registered under the name "setup". The constructor paints the
 * controller's default background and adds one centred LayoutFrame that fills the screen; it also
 * sets a 240 dp side menu and the app-name title. Subclasses then call setContentView to swap what
 * that frame shows. Screen orientation follows the lock chosen by an AbsActivityCewe host and
 * otherwise falls back to the superclass.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.core.concurrent.FutureManager;

public abstract class AbsUISAppSetup<UICtrl extends UIController<?>, Activity extends WDYActivity>
		extends
		AbsUIS<UICtrl, Activity> {
	private LayoutFrame mViewContent;

	/**
	 * Passes true for both flags, so both switch animations stay enabled.
	 */
	public AbsUISAppSetup(UICtrl mController) throws SwitchingException {
		this(mController, true, true);
	}

	public AbsUISAppSetup(UICtrl mController, boolean animateAppear,
			boolean animateDisappear) throws SwitchingException {
		super(mController, "setup");
		if (!animateAppear) {
			disableSwitchAnimationsAppear();
		}
		if (!animateDisappear) {
			disableSwitchAnimationsDisappear();
		}
		setBackgroundColor(mController.getDefaultColorBackground(), false);
		mViewContent = new LayoutFrame(mController.getContext());
		mViewContent.setGravity(Gravity.CENTER);
		addView(mViewContent);

		getActionbarConfigurator()
				.setSideMenuWidth(UIProperties.dipToPix(240));

		getActionbarConfigurator().setTitleAppName();
	}

	/**
	 * Lays the content frame out from x 0 and the given top to the controller's width and height,
	 * so the l, r and b arguments are not used.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = mController.getWidth();
		int height = mController.getHeight();

		if (mViewContent != null) {
			mViewContent.layout(0, t, width, height);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (mViewContent != null) {
			mViewContent.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Replaces the frame's current child with mView, sized MATCH_PARENT in both directions;
	 * mViewContent is set in the constructor, so this works once construction has finished.
	 */
	public void setContentView(View mView) {
		mViewContent.switchView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), false);
	}

	@Override
	protected void release() {
		super.release();
	}

	public FutureManager getFutureManager() {
		return mController.getFutureManager();
	}

	@Override
	public int getScreenOrientation() {
		// A value other than -1 from the partner hook overrides everything; the hook as written
		// returns -1, so the activity lock decides.
		if (getScreenOrientationForSpecialPartners() != -1) {
			return getScreenOrientationForSpecialPartners();
		} else if (mController.getActivity() instanceof AbsActivityCewe) {
			if (((AbsActivityCewe) mController.getActivity())
					.getLockedOrientation() == AbsActivityCewe.LOCKED_ORIENTATION.LANDSCAPE) {
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			} else if (((AbsActivityCewe) mController.getActivity())
					.getLockedOrientation() == AbsActivityCewe.LOCKED_ORIENTATION.PORTRAIT) {
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}
		}
		return super.getScreenOrientation();
	}

	private int getScreenOrientationForSpecialPartners() {
		return -1;
	}

	@Override
	protected boolean releasePriorStateChange(final Runnable onCleared) {
		return false;
	}
}
