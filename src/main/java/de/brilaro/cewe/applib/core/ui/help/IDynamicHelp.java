/*
 * Paged help overlay: callers move through pages with the switch and set methods and read the
 * current page with getActivePage. The two listeners report each page change and the closing of
 * the help.
 */
package de.brilaro.cewe.applib.core.ui.help;

import android.view.View;

/**
 * A help overlay with pages the user can step through.
 */
public interface IDynamicHelp {
	void setOnDismissListener(OnHelpDismissListener dismissListener);

	void setOnPageChangeListener(OnHelpPageChangeListener changeListener);

	View getView();

	int getActivePage();

	void setActivePage(int pageNumber);

	void switchToNextPages();

	void switchToPreviousPages();

	boolean hasNextPages();
}
