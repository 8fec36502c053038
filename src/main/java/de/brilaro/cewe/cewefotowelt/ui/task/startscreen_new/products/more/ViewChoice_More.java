/*
 * Choice page for the "more" section that builds its tiles off the main thread. It shows a waiting
 * indicator, loads the selection states, hides the indicator, then creates one tile per state.
 * Creating the indicator views and changing their visibility are handed to the main thread, while
 * getStates and tile creation run on the calling thread.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.core.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import std.annotations.NotInMain;

public class ViewChoice_More extends ViewSelStateChoicePage implements
		IActionBarConfigurable
{
	public ViewChoice_More(ViewContext viewContext, ISelectionState selState)
	{
		super(viewContext, selState);
	}

	/**
	 * Blocks on a future that is filled from main.run, so this is marked to stay off the main
	 * thread.
	 */
	@Override
	@NotInMain
	protected List<View> initTileViewsOnContent()
			throws InterruptedException, ExecutionException
	{
		// mAddedTiles is cleared first so that the returned list holds only tiles from this pass.
		mAddedTiles.clear();

		// Show PleaseWait
		SettableFuture<View> settableFuture = SettableFuture.create();
		main.run(() -> {
			FrameLayout frameLayout = new FrameLayout(getContext());
			ViewPleaseWait wait = new ViewPleaseWait(getContext());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, UIProperties.dipToPix(25), 0, 0);
			frameLayout.addView(wait, lp);
			settableFuture.set(frameLayout);
		});
		// Waits until the main thread has built the wrapper, because addTileViewsToContent needs
		// the actual view.
		View pleaseWaitView = settableFuture.get();
		addTileViewsToContent(pleaseWaitView);

		// The indicator stays visible while getStates runs.
		List<ISelectionState> states = getStates();

		// Hide PleaseWait
		main.run(() -> pleaseWaitView.setVisibility(View.GONE));
		// The indicator is dropped from mAddedTiles so it is not returned as a tile; here it is
		// only hidden, not removed from the layout.
		mAddedTiles.remove(pleaseWaitView);

		List<View> viewList = new ArrayList<>();
		for (ISelectionState state : states)
		{
			View v = initTileView(state);
			// Each tile is tagged with its state so the state can be read back from the view.
			v.setTag(state);
			viewList.add(v);
		}
		addTileViewsToContent(viewList.toArray(new View[viewList.size()]));

		return mAddedTiles;
	}

	/**
	 * Every tile spans the full width and wraps its height; the flag is ignored.
	 */
	@Override
	protected ViewGroup.MarginLayoutParams getTileLayoutParams(boolean b)
	{
		return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}


	/**
	 * Routes every varargs add through the two-argument overload with false.
	 */
	@Override protected void addTileViewsToContent(View... v) throws InterruptedException
	{
		addTileViewsToContent(false, v);
	}

	/**
	 * Action mode has no effect on this page.
	 */
	@Override
	public void enterActionMode()
	{
	}

	@Override
	public void exitActionMode()
	{
	}
}
