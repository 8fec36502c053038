/*
 * Supplies poster-specific paper data for the paper choice screens: display strings and product
 * images per ArticlePaper, the cheapest-paper map for an assistant's category, and the paper items
 * from the decoded assistant configuration. It implements the calendar package's paper provider
 * interface for posters.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.IViewPaperResourceProvider;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.List;
import java.util.Map;

public class ViewPaperResourceProviderPoster implements IViewPaperResourceProvider
{
	@Override
	public int getStringForPaper(ArticlePaper paper)
	{
		// Text lookup has a fallback: any paper other than these five shows the generic default
		// paper string.
		switch(paper)
		{
			case PFineArtMatt:
				return R.string.pl_product_premium_poster_fine_art;
			case PPremiumGlossy:
				return R.string.pl_product_premium_poster_glossy;
			case PPremiumMatt:
				return R.string.pl_product_premium_poster_matte;
			case PSilkRaster:
				return R.string.pl_product_premium_poster_silk;
			case PPremiumPerlmut:
				return R.string.pl_product_premium_poster_pearl;
			default:
				return R.string.as_paper_default;
		}
	}

	@Override
	public int getImageResourceForPaper(ArticlePaper paper)
	{
		// Image lookup has no fallback: a paper outside these five throws
		// NotYetImplementedException, so any poster paper that can reach the screen needs a case
		// here.
		switch(paper)
		{
			case PPremiumGlossy:
				return R.drawable.prod_wb_prem_poster_glanz_01;
			case PPremiumMatt:
				return R.drawable.prod_wb_prem_poster_matt_01;
			case PPremiumPerlmut:
				return R.drawable.prod_wb_prem_poster_perlmutt_01;
			case PFineArtMatt:
				return R.drawable.prod_wb_prem_poster_fineart_01;
			case PSilkRaster:
				return R.drawable.prod_wb_prem_poster_seidenmatt_01;
			default:
				throw new NotYetImplementedException();
		}
	}

	@Override
	public Map<ArticlePaper, Integer> getMapPapers(ArticleProvider provider, InfoAssistent infoAssistent) throws EntityNotFoundException
	{
		// An empty map is turned into a RuntimeException naming the category, so callers never
		// receive an empty paper map from this method.
		Map<ArticlePaper, Integer> papers = provider.getCheapestPapers(infoAssistent.getCategory());
		if (papers.size() == 0)
		{
			throw new RuntimeException("There are no Papers for " + infoAssistent.getCategory());
		}
		return papers;
	}

	@Override
	public List<Item> getItems(UIController uiController) throws Exception
	{
		// Reads the paper items from the poster section of the decoded assistant configuration;
		// failures propagate to the caller as the declared Exception.
		return uiController.decodeMPSAssistentConfiguration().getPoster().getPaper().getItems();
	}
}
