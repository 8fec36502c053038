/*
 * Builds the base layout filter for photoscreen articles. It reads the project's article id, asks
 * the resources module's article provider for that article's categories, and limits layouts to the
 * first photoscreen category found. If the lookup throws EntityNotFoundException, the base class
 * filter is used instead.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photoscreen;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterLayoutFilterDataProviderBase;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class LayoutFilterDataProviderPhotoscreen extends LayoutFilterLayoutFilterDataProviderBase {

	public LayoutFilterDataProviderPhotoscreen(BarControllerPhotoscreen absBarController) {
		super(absBarController);
	}

	@Override
	public List<LayoutProvider.Filter> createBaseFilter() {
		int articleId = ((ProjectDocument) absBarController.getEditor().getProject().getModel().get()).getArticleIdAsInt();

		try {
			List<ArticleCategory> allArticleCategories = absBarController.getEditor().getCEWE().getModule(CWMResources.class)
					.getFactory().getArticleProvider().getArticleCategories(articleId);

			ArticleCategory category = null;
			// Categories are checked in the order the provider returns them. The break inside the
			// switch only leaves the switch, so the null check below is what ends the loop at the
			// first match.
			for (ArticleCategory cat : allArticleCategories) {
				switch (cat) {
				case Photoscreen1to2:
				case Photoscreen2to3:
				case Photoscreen3to4:
				case PH_SCREEN20x60:
				case PH_SCREEN20x80:
				case PH_SCREEN30x90:
				case PhotoscreenQuadratic:
				case PhotoscreenSpecial:
					category = cat;
					break;
				}

				if (category != null) {
					break;
				}
			}

			List<LayoutProvider.Filter> filter = new ArrayList<LayoutProvider.Filter>();
			// The single filter keys on ArticleCategory and holds the matched category's id as a
			// decimal string.
			filter.add(new LayoutProvider.Filter(FilterEnum.ArticleCategory, "" + category.getId()));

			return filter;
		} catch (EntityNotFoundException e) {
			return super.createBaseFilter();
		}
	}
}
