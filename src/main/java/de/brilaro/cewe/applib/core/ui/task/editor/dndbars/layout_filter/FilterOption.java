/*
 * One selectable style of the layout filter. It contributes collections and extra filters to the
 * layout query, and it can replace itself with a rebuilt option when the page group changes.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import java.util.List;

import de.brilaro.cewe.resources.LayoutProvider;

/**
 * One entry of the layout filter's style list: which layout collections it offers and which
 * filters it adds to the layout query.
 */
public interface FilterOption {
	String[] getLayoutCollections();

	void addAdditionalFilters(List<LayoutProvider.Filter> additionalFilters);

	/**
	 * An overload, not an override of Object.equals: lists and maps still compare options with
	 * Object.equals.
	 */
	boolean equals(FilterOption filterOption);

	String getDisplayName();

	/**
	 * @return true if the option depends on the current page and must be rebuilt when it changes
	 */
	boolean needsRedefineAfterGroupChange();

	/**
	 * Returns the option to use from then on; it may block, so it can throw InterruptedException.
	 */
	FilterOption redefineAfterGroupChange() throws InterruptedException;
}
