/*
 * Maps calendar paper choices to string and drawable resource ids, and supplies the paper options
 * and configured paper items for the calendar assistant. The instance methods implement the
 * provider interface and are keyed by ArticlePaper. The static overloads are keyed by
 * ArticleCategory and return the same three images. Both image lookups throw
 * NotYetImplementedException for any input they do not map. The ArticlePaper string lookup falls
 * back to a default label instead of throwing.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.List;
import java.util.Map;

public class ViewPaperResourceProviderCalendar implements IViewPaperResourceProvider
{


    /**
     * Each comparison is by identity, so a null paper matches nothing and gets as_paper_default,
     * as does any unlisted paper. Book and calendar glossy photo paper share one label.
     */
    @Override
    public int getStringForPaper(ArticlePaper paper)
    {
        if (paper == ArticlePaper.BookPrintMatt)
        {
            return R.string.as_paper_print;
        }
        else if (paper == ArticlePaper.BookPrintGlossy)
        {
            return R.string.as_paper_print_glossy;
        }
        else if (paper == ArticlePaper.BookPhotopaperMatt)
        {
            return R.string.as_paper_photopaper;
        }
        else if (paper == ArticlePaper.BookPhotopaperGlossy || paper == ArticlePaper.CalendarPhotopaperGlossy)
        {
            return R.string.as_paper_photopaper_glossy;
        }
        else if (paper == ArticlePaper.BookPrintPremiumMatt)
        {
            return R.string.as_paper_print_premium;
        }
        else
        {
            return R.string.as_paper_default;
        }
    }

    /**
     * Only three categories are mapped; FotoPaperPrint gets the same glossy photo paper label as
     * CalendarPhotopaperGlossy in the instance method. Any other category, null included, throws
     * NotYetImplementedException.
     */
    @StringRes
    public static int getStringForPaper(ArticleCategory papercat)
    {
        if (papercat == ArticleCategory.NormalPrint)
        {
            return R.string.as_paper_print;
        }
        else if (papercat == ArticleCategory.GlossyPrint)
        {
            return R.string.as_paper_print_glossy;
        }
        else if (papercat == ArticleCategory.FotoPaperPrint)
        {
            return R.string.as_paper_photopaper_glossy;
        }
        else
        {
            throw new NotYetImplementedException();
        }
    }

    /**
     * Pairs with the instance overload: NormalPrint, GlossyPrint and FotoPaperPrint give the same
     * drawables as BookPrintMatt, BookPrintGlossy and CalendarPhotopaperGlossy.
     */
    @DrawableRes
    public static int getImageResourceForPaper(ArticleCategory papercat)
    {
        if (papercat == ArticleCategory.NormalPrint)
        {
            return R.drawable.prod_kal_paper_digi_matt_01;
        }
        else if (papercat == ArticleCategory.GlossyPrint)
        {
            return R.drawable.prod_kal_paper_digi_glanz_01;
        }
        else if (papercat == ArticleCategory.FotoPaperPrint)
        {
            return R.drawable.prod_kal_paper_fp_glanz_01;
        }
        else
        {
            throw new NotYetImplementedException();
        }
    }

    /**
     * Only three papers have an image. BookPhotopaperMatt, BookPhotopaperGlossy and
     * BookPrintPremiumMatt throw here, even though getStringForPaper returns a label for each of
     * them.
     */
    @Override
    public int getImageResourceForPaper(ArticlePaper paper)
    {
        if (paper == ArticlePaper.BookPrintMatt)
        {
            return R.drawable.prod_kal_paper_digi_matt_01;
        }
        else if (paper == ArticlePaper.BookPrintGlossy)
        {
            return R.drawable.prod_kal_paper_digi_glanz_01;
        }
        else if (paper == ArticlePaper.CalendarPhotopaperGlossy)
        {
            return R.drawable.prod_kal_paper_fp_glanz_01;
        }
        else
        {
            throw new NotYetImplementedException();
        }
    }

    /**
     * The result is whatever getCheapestPapers returns for the assistant's category. An empty map
     * becomes a RuntimeException naming the category, and EntityNotFoundException from the
     * provider propagates unchanged.
     */
    @Override
    public Map<ArticlePaper, Integer> getMapPapers(ArticleProvider ap, InfoAssistent info) throws EntityNotFoundException
    {
        Map<ArticlePaper, Integer> out = ap.getCheapestPapers(info.getCategory());
        if (out.size() == 0)
        {
            throw new RuntimeException("There are no Papers for " + info.getCategory());
        }
        return out;
    }

    /**
     * Reads the paper section of the photo calendar part of the decoded MPS assistant
     * configuration. Any failure while decoding or navigating reaches the caller as an Exception.
     */
    @Override
    public List<Item> getItems(UIController uic) throws Exception
    {
        return uic.decodeMPSAssistentConfiguration().getPhotoCalendar().getPaper().getItems();
    }



}
