/*
 * Supplies paper choices for a calendar view: a map from each paper to an integer, image and
 * string resource ids per paper, and a list of items taken from a controller.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;
import java.util.Map;

public interface IViewPaperResourceProvider {

	Map<ArticlePaper, Integer> getMapPapers(ArticleProvider provider, InfoAssistent info) throws EntityNotFoundException;

	int getImageResourceForPaper(ArticlePaper paper);

	int getStringForPaper(ArticlePaper paper);

	List<Item> getItems(UIController ctx) throws Exception;
}
