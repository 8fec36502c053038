/*
 * A UI state that hosts a single ViewDesignChooser filling its whole area. The constructor sets a
 * background colour, tells the action bar not to be taken into account in layout, creates the
 * chooser with a back callback that goes up one level, and adds it. Measuring and layout hand the
 * full specs and bounds straight to the chooser. Before the state changes, the action bar setting
 * is switched back. Back presses are forwarded to the chooser.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser;

import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.dlp.DLCManager;

/**
 * This UIState presents the designChooser via a viewDesignChooser which is always positioned in full size and without gaps.
 */
public class UIS_DesignChooser<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {
	ViewDesignChooser mViewDesignChooser;

	public UIS_DesignChooser(UICtrl controller, String caption, DesignCategory category, int formatId, ArticleProvider articleProvider, DLCManager dlpManager, boolean sourceShowAllItems, ViewDesignChooser.IProjectDataProvider projectDataProvider,View... views) throws SwitchingException {
		super(controller,caption,views);
		setBackgroundColor(0xff646464,false);
		// Paired with the reset in releasePriorStateChange; without that the action bar would stay
		// ignored after leaving this state.
		controller.getActionbarConfigurator().setRespectInLayout(false).apply();

		mViewDesignChooser = new ViewDesignChooser(controller, category,formatId,articleProvider,dlpManager,sourceShowAllItems,() -> {
			// The chooser's back callback leaves this state and reports the event as handled.
			goBackUpAction();
			return true;
		},projectDataProvider);
		addView(mViewDesignChooser);
	}

	@Override
	public void onLayout(boolean doAnimate, int l, int t, int r, int b) {
		// The chooser gets the whole bounds with no insets.
		mViewDesignChooser.layout(l,t,r,b);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mViewDesignChooser.measure(widthMeasureSpec,heightMeasureSpec);
	}

	@Override
	protected boolean releasePriorStateChange(Runnable runnable) {
		getController().getActionbarConfigurator().setRespectInLayout(true).apply();
		// False is returned after restoring the action bar setting.
		return false;
	}

	@Override
	protected void release() {
		super.release();
	}


	@Override
	public boolean dispatchBackButtonClick() {
		if( mViewDesignChooser.dispatchBackButtonClick() ) {
			//TODO resourcify if required...
		}
		// The back press always counts as handled, whatever the chooser returned.
		return true;
	}
}
