/*
 * Declares a source of cover display data: a string resource id for each ArticleCover, and a list
 * of assistant items built from a controller, an article provider and assistant info.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.List;

public interface IViewCoverResourceProvider {

    public int getStringForCover(ArticleCover ac);

    public List<AbsUISAssistent.AssistentItem> getCovers(UIController controller, ArticleProvider articleProvider, InfoAssistent infoAssistent);
}
