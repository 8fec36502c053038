/*
 * Product-side source the layout filter reads from: the layout provider, the base filters, the
 * style options with a preselected one, and extra photo counts. The methods that gather options or
 * counts can throw InterruptedException, so callers must handle interruption.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import java.util.List;

import de.brilaro.cewe.resources.LayoutProvider;

/**
 * What the layout filter of an editor's layout bar needs from the product: the layouts, the
 * style options and the base filters of the project.
 */
public interface LayoutFilterDataProvider {
	LayoutProvider getLayoutProvider();

	List<FilterOption> getOptions() throws InterruptedException;

	List<LayoutProvider.Filter> createBaseFilter();

	FilterOption getPreSelectedOption(List<FilterOption> options) throws InterruptedException;

	/**
	 * Adds photo counts the option offers beyond the ones found in its layouts.
	 */
	void addSpecialPhotocounts(FilterOption option, List<Integer> photocounts) throws InterruptedException;

	/**
	 * @return the explanation shown in the filter's info dialog
	 */
	String getDialogInfoString();
}
