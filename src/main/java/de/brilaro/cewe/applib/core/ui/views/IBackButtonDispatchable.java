package de.brilaro.cewe.applib.core.ui.views;

/**
 * A view with its own back navigation (sub pages).
 */
public interface IBackButtonDispatchable {
	/**
	 * @return true if the view handled the back button
	 */
	boolean dispatchBackButtonClick();

	/**
	 * @return what "up" does in the view now; null if it has nothing to go up to
	 */
	Runnable getHierarchyUpAction();
}
