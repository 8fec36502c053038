/*
 * Builds the list of cover choices for the photobook assistant and maps covers to string resources
 * and article ids. getCovers asks the ArticleProvider for the covers valid for the chosen category
 * and paper, prices each one, and copies its selection and view order from the decoded assistant
 * configuration. selectedBestCandidate then marks one item as selected before the list is sorted
 * for display. findArticleId resolves the final article from the category, cover and paper held in
 * the InfoAssistent.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent.AssistentItem;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent.AssistentItemComparator;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ViewCoverResourceProviderPhotobook implements IViewCoverResourceProvider
{
    /**
     * The result may be partial: an exception thrown part-way through the loop is only printed,
     * and the covers added so far are still selected and sorted. The map value for each cover is
     * used as the article id whose base price is shown.
     */
    @Override
    public List<AssistentItem> getCovers(UIController uic, ArticleProvider articleProvider, InfoAssistent info)
    {
        ArrayList<AssistentItem> result = new ArrayList<AssistentItem>();
        try
        {
            List<Item> items = uic.decodeMPSAssistentConfiguration().getPhotobook().getBinding().getItems();
            Map<ArticleCover, Integer> articleMap = articleProvider.getCovers(info.getCategory(), info.getPaper());
            for (Map.Entry<ArticleCover, Integer> p : articleMap.entrySet())
            {
                ArticleCover a = p.getKey();
                AssistentItem item = new AssistentItem();
                item.setId(a.name());
                item.setMoney(articleProvider.getArticleBasePrice(p.getValue()));
                result.add(item);
                // Config item ids are compared with the lower-cased enum name, so a cover named
                // "Hard" matches a config item "hard". A cover with no matching config item keeps
                // whatever orders AssistentItem starts with.
                for (Item itemavs : items)
                {
                    if (itemavs.getId().equals(item.getId().toLowerCase()))
                    {
                        item.setSelectionOrder(itemavs.getSelectOrder());
                        item.setOrder(itemavs.getViewOrder());
                    }
                }
            }
        }
        catch (EntityNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        selectedBestCandidate(result, info);
        Collections.sort(result, new AssistentItemComparator());
        return result;
    }

    // to select the best cover
    protected void selectedBestCandidate(List<AssistentItem> covers, InfoAssistent info)
    {
        // The sort works on a copy, so the caller's list keeps its order, but the items are
        // shared, so setSelected changes the caller's items.
        List<AssistentItem> listPrio = new ArrayList<>(covers);
        Collections.sort(listPrio, (a1, a2) -> a1.getSelectionOrder() - a2.getSelectionOrder());
        for (int i = 0; i < listPrio.size(); i++)
        {
            AssistentItem item = listPrio.get(i);
            if (info.getCover() == null)
            {
                // we dont have any value selected
                return;
            }

            if (item.getId().equals(info.getCover().name()))
            {
                item.setSelected(true);
                return;
            }
            else if (i == listPrio.size() - 1)
            {
                // first element
                listPrio.get(0).setSelected(true);
            }
        }
    }

    /**
     * Any cover other than Hard, Soft or Booklet, including null, falls back to the default
     * string.
     */
    public static int getCoverString(ArticleCover cover)
    {
        int article = R.string.as_cover_default;
        if (cover == ArticleCover.Hard)
        {
            article = R.string.as_cover_hard;
        }
        else if (cover == ArticleCover.Soft)
        {
            article = R.string.as_cover_soft;
        }
        else if (cover == ArticleCover.Booklet)
        {
            article = R.string.as_cover_booklet;
        }
        return article;
    }

    @Override
    public int getStringForCover(ArticleCover cover)
    {
        return getCoverString(cover);
    }

    /**
     * EntityNotFoundException is rethrown unchecked, so callers get an exception instead of a
     * sentinel id when no article fits the combination.
     */
    public int findArticleId(ArticleProvider articleProvider, InfoAssistent info)
    {
        try
        {
            return articleProvider.getArticle(info.getCategory(), info.getCover(), info.getPaper()).getId();
        }
        catch (EntityNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
