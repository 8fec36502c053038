/*
 * Represents one paper option for a photo format, holding its image, display name, formatted price
 * and ArticlePaper. getValidValues asks the poster paper resource provider for the papers of the
 * format's category. It turns them into assistant items through ViewPaper.getPapers and converts
 * each item back into a PhotoPaper, keeping that list's order. Fields are set in the constructor
 * and only read afterwards.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.util.Log;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.ViewPaper;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.ViewPaperResourceProviderPoster;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import std.annotations.NotInMain;

public class PhotoPaper {
    private int mImageId;
    private String mTitle;
    private String mPrice;
    private ArticlePaper mArticlePaper;

    PhotoPaper(int imageId, String title, String price, ArticlePaper articlePaper) {
        mImageId = imageId;
        mTitle = title;
        mPrice = price;
        mArticlePaper = articlePaper;
    }

    /**
     * Precondition: photoFormat is non-null, since its category is read at once.
     */
    @NotInMain
    public static List<PhotoPaper> getValidValues(ViewContext viewContext, PhotoFormat photoFormat) {
        UIController controller = UIController.getInstance(viewContext.getContext());
        ViewPaperResourceProviderPoster paperResources = new ViewPaperResourceProviderPoster();
        // Pairs the format's category with ArticleCategory.Poster; the same assistant serves both
        // the paper map lookup and getPapers.
        InfoAssistent infoAssistent =
            new InfoAssistent(photoFormat.getArticleCategory(), ArticleCategory.Poster);
        Map<ArticlePaper, Integer> papers;
        try {
            papers = paperResources.getMapPapers(viewContext.getArticleProvider(), infoAssistent);
        } catch (EntityNotFoundException | RuntimeException e) {
            // Any lookup failure, checked or unchecked, is logged under ViewPaper's simple name
            // and yields an empty list. The PAPER level of getChoices then offers nothing.
            Log.e(ViewPaper.class.getSimpleName(), "Could not find papers!", e);
            return new ArrayList<>();
        }
        List<AbsUISAssistent.AssistentItem> uiPapers =
            ViewPaper.getPapers(papers, controller, viewContext.getArticleProvider(), infoAssistent,
                paperResources);

        List<PhotoPaper> ret = new ArrayList<>();
        for (AbsUISAssistent.AssistentItem uiPaper : uiPapers) {
            // The item's id is mapped back to an ArticlePaper via fromWdyId, which selects the
            // image and name resources; the item's money is formatted with asterisk level one.
            PhotoPaper paper = new PhotoPaper(
                paperResources.getImageResourceForPaper(ArticlePaper.fromWdyId(uiPaper.getId())),
                viewContext.getContext().getString(
                    paperResources.getStringForPaper(ArticlePaper.fromWdyId(uiPaper.getId()))),
                Formatter.formatMoneyOf(viewContext.getContext(), uiPaper.getMoney(), Asterisks.LEVEL_ONE),
                ArticlePaper.fromWdyId(uiPaper.getId()));
            ret.add(paper);
        }
        return ret;
    }

    public ArticlePaper getArticlePaper() {
        return mArticlePaper;
    }

    public int getImageId() {
        return mImageId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * Equality rests on title, price and image id, where a null title or price equals only another
     * null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PhotoPaper other = (PhotoPaper) obj;
        if (mTitle == null) {
            if (other.mTitle != null) {
                return false;
            }
        } else if (!mTitle.equals(other.mTitle)) {
            return false;
        }
        if (mPrice == null) {
            if (other.mPrice != null) {
                return false;
            }
        } else if (!mPrice.equals(other.mPrice)) {
            return false;
        }
        if (getImageId() != other.getImageId()) {
            return false;
        }
        return true;
    }
}
