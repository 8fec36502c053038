package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullPager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class UtilSelectionState
{
	/**
	 * Collects the next choice of every option under this state's previous choice, which includes
	 * this state's own successor. Options without a next choice are skipped, and a state without a
	 * previous choice gives an empty list.
	 */
	public static List<ISelectionState> getSiblings(ViewContext viewContext, ISelectionState selstate)
	{
		List<ISelectionState> ret = new ArrayList<>();
		ISelectionState prevSelState = selstate.prevChoice();
		if(null != prevSelState)
		{
			for(ISelectionState sibling : prevSelState.getChoices(viewContext))
			{
				ISelectionState firstCousin = sibling.nextChoice();
				if(null != firstCousin)
				{
					ret.add(firstCousin);
				}
			}
		}
		return ret;
	}

	/**
	 * The saved state is keyed by "savedState" and scoped to UtilStartscreenNew, so it must use
	 * the same key and class as save and load or it removes nothing.
	 */
	public static void removeSavedSelectionState(Context context)
	{
		UIController uiController = UIController.getInstance(context);
		uiController.removeDataTransient("savedState",
				(Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class);
	}

	public static void saveSelectionState(Context context, ISelectionState selectionState)
	{
		UIController uiController = UIController.getInstance(context);
		uiController.saveDataTransient("savedState",
				(Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class, selectionState);
	}

	public static ISelectionState loadSelectionState(Context context)
	{
		UIController uiController = UIController.getInstance(context);
		try
		{
			// Blocks until the transient load completes. An interrupt or a failed load falls
			// through to null, so callers must handle null as "nothing saved".
			return (ISelectionState) uiController.loadDataTransient("savedState",
					(Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class).get();
		}
		catch(InterruptedException | ExecutionException e)
		{

		}
		return null;
	}

	/**
	 * Saves the selectionstate supplied as parameter and switches to its full view.
	 *
	 * @param viewContext  context
	 * @param selectionState selection state
	 * @return true if the operation was successful
	 */
	public static boolean switchToChoice(final ViewContext viewContext, ISelectionState selectionState)
	{
		if(null == selectionState)
		{
			return false;
		}
		// The state is saved before the view is built, so if createFullView throws, the saved
		// state already points at the new choice.
		UtilSelectionState.saveSelectionState(viewContext.getContext(), selectionState);
		View fullView = selectionState.createFullView(viewContext);
		viewContext.switchView(fullView);
		return true;
	}

	/**
	 * Opens the next choice of the selectionstate supplied as parameter.
	 *
	 * @param viewContext  context
	 * @param selectionState selection state
	 * @return true if the operation was successful
	 */
	public static boolean switchToNextChoice(ViewContext viewContext, ISelectionState selectionState)
	{
		if(null == selectionState)
		{
			return false;
		}
		return switchToChoice(viewContext, selectionState.nextChoice());
	}

	/**
	 * Opens the previous choice of the selectionstate supplied as parameter. Internally uses ISelectionState#prevChoice;
	 * if that fails, restores the last state popped from the current pager.
	 *
	 * @param viewContext  context
	 * @param selectionState selection state
	 * @return true if the operation was successful
	 */
	public static boolean switchToPrevChoice(ViewContext viewContext, ISelectionState selectionState)
	{
		if(null != selectionState)
		{
			// A missing or unusable previous choice is not an error here; it falls back to the
			// pager's own history.
			if(switchToChoice(viewContext, selectionState.prevChoice()))
			{
				return true;
			}
		}
		ViewSelStateFullPager pager = ViewSelStateFullPager.getCurrentPager();
		if(null != pager)
		{
			// Each successful fallback pops one saved hierarchy, so repeated back steps walk the
			// pager history until popState returns null.
			SparseArray<Parcelable> state = pager.popState();
			if(null != state)
			{
				pager.restoreHierarchyState(state);
				pager.invalidate();
				return true;
			}
		}
		return false;
	}
}
