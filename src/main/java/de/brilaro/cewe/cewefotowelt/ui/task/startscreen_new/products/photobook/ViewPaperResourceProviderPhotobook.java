/*
 * Supplies the photobook assistant's paper step with labels, preview images, the available papers
 * and the configured paper items. The string and image lookups are separate chains over
 * ArticlePaper: the string lookup has a default, but the image lookup throws for any paper it does
 * not list. Papers come from the provider's cheapest-paper map for the category, which must not be
 * empty. The paper items come from the decoded assistant configuration.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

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

public class ViewPaperResourceProviderPhotobook implements IViewPaperResourceProvider {
    @Override
    public int getStringForPaper(ArticlePaper paper) {
        return getPaperString(paper);
    }

    public static int getPaperString(ArticlePaper paper) {
        int article;
        if (paper == ArticlePaper.BookPrintMatt) {
            article = R.string.as_paper_print;
        } else if (paper == ArticlePaper.BookPrintGlossy) {
            article = R.string.as_paper_print_glossy;
        } else if (paper == ArticlePaper.BookPhotopaperMatt) {
            article = R.string.as_paper_photopaper;
        } else if (paper == ArticlePaper.BookPhotopaperGlossy || paper == ArticlePaper.CalendarPhotopaperGlossy) {
            article = R.string.as_paper_photopaper_glossy;
        } else if (paper == ArticlePaper.BookPrintPremiumMatt) {
            article = R.string.as_paper_print_premium;
        } else {
            article = R.string.as_paper_default;
        }
        return article;
    }

    /**
     * Only the five book papers have images. CalendarPhotopaperGlossy, null and any other value
     * reach the NotYetImplementedException, so callers must pass papers from this group.
     */
    @Override
    public int getImageResourceForPaper(ArticlePaper paper) {
        if (paper == ArticlePaper.BookPrintMatt) {
            return R.drawable.prod_fb_paper_digi_matt_01;
        } else if (paper == ArticlePaper.BookPrintGlossy) {
            return R.drawable.prod_fb_paper_digi_glanz_01;
        } else if (paper == ArticlePaper.BookPhotopaperGlossy) {
            return R.drawable.prod_fb_paper_fp_glanz_01;
        } else if (paper == ArticlePaper.BookPhotopaperMatt) {
            return R.drawable.prod_fb_paper_fp_matt_01;
        } else if (paper == ArticlePaper.BookPrintPremiumMatt) {
            return R.drawable.prod_fb_paper_digi_prem_matt_01;
        }

        throw new NotYetImplementedException();
    }

    @Override
    public Map<ArticlePaper, Integer> getMapPapers(ArticleProvider articleProvider, InfoAssistent info) throws EntityNotFoundException {
        // The value per paper is returned unchanged. An empty map is treated as a configuration
        // error and raised as an unchecked exception, not returned.
        Map<ArticlePaper, Integer> cheapestPaper = articleProvider.getCheapestPapers(info.getCategory());
        if (cheapestPaper.size() == 0) {
            throw new RuntimeException("There are no Papers for " + info.getCategory());
        }

        return cheapestPaper;
    }

    @Override
    public List<Item> getItems(UIController uic) throws Exception {
        return uic.decodeMPSAssistentConfiguration().getPhotobook().getPaper().getItems();
    }
}
