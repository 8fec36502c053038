/*
 * Supplies the layout filter defaults. The base filter restricts templates to the product type of
 * the project's article. The single "default" option names no known layout collection, and the
 * first option serves as preselection. COUNT_ALL_COUNTS is put at the front of the special photo
 * counts.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.LayoutProvider.Filter;
import de.brilaro.cewe.resources.LayoutProvider.LayoutFilterRef;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayoutFilterLayoutFilterDataProviderBase implements LayoutFilterDataProvider {
	protected AbsBarController absBarController;

	public LayoutFilterLayoutFilterDataProviderBase(final AbsBarController absBarController) {
		this.absBarController = absBarController;
	}

	@Override
	public LayoutProvider getLayoutProvider() {
		// The provider is looked up through the editor on each call rather than stored.
		CWMResources cwmResources = absBarController.getEditor().getController().getCEWE().getModule(CWMResources.class);
		return cwmResources.getFactory().getLayoutProvider();
	}

	@Override
	public List<FilterOption> getOptions() throws InterruptedException {
		FilterOption fo = new FilterOption() {
			// Loads filter data as soon as the option is created, that is on each getOptions call.
			LayoutFilterRef filterRef = LayoutFilterLayoutFilterDataProviderBase.this.getLayoutProvider().loadLayoutFilters();

			@Override
			public String[] getLayoutCollections() {
				//here I currently do not know the collections
				return new String[]{null};
			}

			@Override
			public void addAdditionalFilters(final List<Filter> additionalFilters) {

			}

			@Override
			public boolean equals(final FilterOption fo) {
				return false;
			}

			@Override
			public String getDisplayName() {
				return "default";
			}

			@Override
			public boolean needsRedefineAfterGroupChange() {
				return false;
			}

			@Override
			public FilterOption redefineAfterGroupChange() {
				return this;
			}
		};
		return Arrays.asList(fo,fo);
	}

	@Override
	public List<Filter> createBaseFilter() {
		try {
			// Reads the article id from the project model and filters on that article's type.
			int artId = ((ProjectDocument)absBarController.getEditor().getProject().getModel().get()).getArticleIdAsInt();
			Article article = absBarController.getEditor().getCEWE().getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory().getArticleProvider().getArticleById(artId);
			List<Filter> filtersO = new ArrayList<>();
			filtersO.add(new Filter(FilterEnum.Product, article.getType()));
			return filtersO;
		} catch (EntityNotFoundException e) {
			// When the article cannot be found the error is logged and an empty list is returned,
			// so the query then runs without a product restriction.
			Log.e(getClass(), e);
			return new ArrayList<>();
		}
	}

	@Override
	public FilterOption getPreSelectedOption(final List<FilterOption> options) throws InterruptedException {
		// Returns null on an empty list, which makes LayoutCtl.loadLayouts fall back to the first
		// option.
		if (options.isEmpty()) {
			return null;
		}
		return options.get(0);
	}

	@Override
	public void addSpecialPhotocounts(final FilterOption option, final List<Integer> photocounts) throws InterruptedException {
		// Inserts at index 0 so the all-counts entry comes before any counts already in the list.
		photocounts.add(0,LayoutCtl.COUNT_ALL_COUNTS);
	}

	@Override
	public String getDialogInfoString() {
		return null;
	}
}
