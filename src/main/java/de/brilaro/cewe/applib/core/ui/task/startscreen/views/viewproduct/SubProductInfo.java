/*
 * Holds the data for one product option row and builds lists of such rows from an ArticleProvider.
 * A row has a title, subtitle, page count, delivery days, formatted price and Money value, plus
 * the cover, paper and category it stands for. getSubProductInfos makes either one row per cover
 * and paper pair of a category, or one row per paper. In the per-paper case it uses the article
 * with the lowest base price for price and delivery. getSubProductInfo wraps the same call in a
 * Callable, and AdapterSubProductInfo turns the resulting rows into list views.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import std.Callable;
import std.Err;
import std.Result;

public class SubProductInfo
{

   String        title;
   String        subTitle;
   /**
    * A value of 0 means there is no page count. Only the cover-and-paper branch sets it, and the
    * adapter treats 0 as absent.
    */
   int           maxPages;
   /**
    * Kept as text; the adapter turns it into a number with Integer.valueOf.
    */
   String        deliveryInDays;
   /**
    * Display text from UtilProductInfo.getPrice; money holds the addon price value for the same
    * article.
    */
   String        price;
   Money         money;
   ArticleCover  cover;
   ArticlePaper  paper;
   ArticleCategory paperAndPrintCategory;

   public String getTitle()
   {
      return title;
   }

   public void setTitle(String title)
   {
      this.title = title;
   }

   public String getSubTitle()
   {
      return subTitle;
   }

   public void setSubTitle(String subTitle)
   {
      this.subTitle = subTitle;
   }

   public int getMaxPages()
   {
      return maxPages;
   }

   public void setMaxPages(int maxPages)
   {
      this.maxPages = maxPages;
   }

   public String getDeliveryInDays()
   {
      return deliveryInDays;
   }

   public ArticleCategory getPaperAndPrintCategory()
   {
      return paperAndPrintCategory;
   }

   public void setPaperAndPrintCategory(ArticleCategory paperAndPrintCategory)
   {
      this.paperAndPrintCategory = paperAndPrintCategory;
   }

   public void setDeliveryInDays(String deliveryInDays)
   {
      this.deliveryInDays = deliveryInDays;
   }

   public String getPrice()
   {
      return price;
   }

   public void setPrice(String price)
   {
      this.price = price;
   }

   public void setCover(ArticleCover cover)
   {
      this.cover = cover;
   }

   public void setPaper(ArticlePaper paper)
   {
      this.paper = paper;
   }

   public ArticlePaper getPaper()
   {
      return paper;
   }

   public ArticleCover getCover()
   {
      return cover;
   }

   public Money getMoney()
   {
      return money;
   }

   public void setMoney(Money money)
   {
      this.money = money;
   }

   /**
    * The Callable only ever wraps the list in Result.ok, so a missing entity yields a shorter list
    * rather than an error result.
    */
   public static Callable<Result<List<SubProductInfo>, ? extends Err<?>>>getSubProductInfo(Context context, ArticleProvider articleProvider, ArticleCategory articleCategory, boolean coverAndPaper, boolean onlyCover, boolean price, boolean deliveryInDays, boolean subTitle)
   {
      return () ->
      {
         return Result.ok(getSubProductInfos(context, articleProvider, articleCategory, coverAndPaper, onlyCover, price, deliveryInDays, subTitle));
      };
   }


   /**
    * The flags choose what is filled in. price sets price and money, and subTitle sets the paper
    * subtitle. deliveryInDays is checked only in the per-paper branch. coverAndPaper and onlyCover
    * must both be true to take the per-pair branch.
    */
   public static List<SubProductInfo> getSubProductInfos(Context context, ArticleProvider articleProvider, ArticleCategory articleCategory, boolean coverAndPaper, boolean onlyCover, boolean price, boolean deliveryInDays, boolean subTitle)
   {
      List<SubProductInfo> subProductInfos = new ArrayList<>();
      try
      {
         if (coverAndPaper && onlyCover)
         {
            // The nested loops give one row per cover and paper pair, in the iteration order of
            // the provider's key sets.
            for (ArticleCover cover : articleProvider.getCovers(articleCategory).keySet())
            {
               for (ArticlePaper paper : articleProvider.getPapers(articleCategory, cover).keySet())
               {
                  Article article = articleProvider.getArticle(articleCategory, cover, paper);
                  SubProductInfo subProductInfo = new SubProductInfo();
                  // The title joins the article's cover and the paper's name with an en dash.
                  subProductInfo.setTitle(article.getCover() + " – " + paper.name());
                  subProductInfo.setMaxPages(article.getMaxPages());
                  if (price)
                  {
                     subProductInfo.setPrice(UtilProductInfo.getPrice(article.getId(), true, context, articleProvider, false));
                     subProductInfo.setMoney(articleProvider.getAddonPrice(article.getId(), 1, -1, 1, UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(articleProvider, article.getId())));
                  }
                  if (subTitle)
                  {
                     subProductInfo.setSubTitle(UtilProductInfo.getSubtitleForPaperType(paper, context));
                  }
                  // This branch sets delivery days whenever shipping times exist, whatever the
                  // deliveryInDays flag says.
                  if (article.getShippingTimes() != null)
                  {
                     subProductInfo.setDeliveryInDays(UtilProductInfo.getShortestShippingTime(article, UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(articleProvider, article.getId())));
                  }
                  subProductInfo.setCover(cover);
                  subProductInfo.setPaper(paper);
                  subProductInfos.add(subProductInfo);
                  Log.d(SubProductInfo.class, "SubProduct-Cover: " + article.getCover() + ", Paper: " + paper.name() + ", MaxPages: " + article.getMaxPages() + "");
               }
            }
         }
         else
         {
            // Each entry maps a paper to the ids of its articles; one row is made per paper.
            for (Map.Entry<ArticlePaper, List<Integer>> entry : articleProvider.getPapers(articleCategory).entrySet())
            {
               SubProductInfo subProductInfo = new SubProductInfo();
               Article mostExpensiveArticle = null;
               // Starting at Integer.MAX_VALUE lets the first non-null price win; the strict <
               // keeps the earlier article on ties.
               int minValue = Integer.MAX_VALUE;
               for (Integer articleId : entry.getValue())
               {
                  Article article = articleProvider.getArticleById(articleId);
                  for (Price p : article.getBasePrices().getPrices())
                  {
                     // Example: article A with prices 1299 and 999 and article B with 1099 end the
                     // scan with minValue 999 and A selected.
                     if (p.getPriceNullable() != null && p.getPrice() < minValue)
                     {
                        minValue = p.getPrice();
                        mostExpensiveArticle = article;
                     }
                  }
               }
               // If no article has a non-null price, no article is chosen, and the price and
               // delivery steps below are skipped for this row.
               if (deliveryInDays && mostExpensiveArticle != null && mostExpensiveArticle.getShippingTimes() != null)
               {
                  subProductInfo.setDeliveryInDays(UtilProductInfo.getShortestShippingTime(mostExpensiveArticle, UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(articleProvider, mostExpensiveArticle.getId())));
               }
               // maxPages is never set in this branch, so the adapter shows delivery or subtitle
               // text for these rows.
               subProductInfo.setTitle(entry.getKey().name());
               subProductInfo.setPaper(entry.getKey());
               if (subTitle)
               {
                  subProductInfo.setSubTitle(UtilProductInfo.getSubtitleForPaperType(entry.getKey(), context));
               }
               if (price && mostExpensiveArticle != null)
               {
                  subProductInfo.setPrice(UtilProductInfo.getPrice(mostExpensiveArticle.getId(), true, context, articleProvider, false));
                  subProductInfo.setMoney(articleProvider.getAddonPrice(mostExpensiveArticle.getId(), 1, -1, 1, UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(articleProvider, mostExpensiveArticle.getId())));
               }
               subProductInfos.add(subProductInfo);
            }
         }
      }
      catch (EntityNotFoundException e)
      {
         // One missing entity ends the whole scan; rows built before it are still returned.
         Log.d(SubProductInfo.class, "Could not get SubProductInfo for category: " + articleCategory);
      }
      // Never null; the list is empty when the category has no entries or the first lookup fails.
      return subProductInfos;
   }
}
