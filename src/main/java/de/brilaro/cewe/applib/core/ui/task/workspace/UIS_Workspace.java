/*
 * Hosts a single workspace view that fills this UI state, puts that view into action mode and sets
 * the background and the analytics screen name once, in the constructor. Measurement, layout and
 * resume/pause events are passed straight on to the view.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;

public class UIS_Workspace extends AbsUIS {
	private final ViewWorkspace mViewWorkspace;

	public UIS_Workspace(UIController uiController, ServiceProjects serviceProjects) throws SwitchingException {
		super(uiController, "workspace");
		// The view's own back-up callback goes up via goBackUpAction and reports the event as
		// handled; the hardware back button instead goes to the prior UI state.
		mViewWorkspace = new ViewWorkspace(uiController, serviceProjects, () -> {
			goBackUpAction();
			return true;
		});
		addView(mViewWorkspace);
		mViewWorkspace.enterActionMode();
		setBackgroundColor(getContext().getResources().getColor(R.color.background), false);
		uiController.getActionbarConfigurator().setRespectInLayout(true);
		uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(), uiController.getActivity());
	}

	@Override
	public String getName() {
		return "workspace";
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);

		// The child is forced to exactly the given sizes whatever the incoming modes, so a
		// 1080x1920 spec yields a 1080x1920 view.
		mViewWorkspace.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The view is placed at x 0 rather than at left, keeping only the top offset.
		mViewWorkspace.layout(0, top, 0 + mViewWorkspace.getMeasuredWidth(), top + mViewWorkspace.getMeasuredHeight());
	}

	@Override
	protected boolean releasePriorStateChange(Runnable doAfterRelease) {
		return false;
	}

	@Override
	public void activityOnResume() {
		mViewWorkspace.activityOnResume();
	}

	@Override
	public void activityOnPause() {
		mViewWorkspace.activityOnPause();
	}


	@Override
	public boolean dispatchBackButtonClick() {
		goBackToPriorUIState();
		return true;
	}
}
