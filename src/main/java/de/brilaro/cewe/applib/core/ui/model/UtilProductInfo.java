/*
 * Turns catalog articles from an ArticleProvider into display text and SubProductInfo entries for
 * product tiles. It works out lowest prices, shipping-day ranges, paper titles and subtitles,
 * print-size names, minimum page counts and video-addon support. Prices come from each Article's
 * base and discount Price lists and are turned into Money with the provider's currency, then
 * formatted by Formatter. Shipping helpers build on getFromToShippingTime: it gives a per-article
 * day string, which the shortest and longest helpers split and the list helpers reduce across
 * articles. The SubProductInfo builders group articles by paper or cover/paper, take the cheapest
 * article per group, and fill in title, price and delivery from it.
 */
package de.brilaro.cewe.applib.core.ui.model;

import android.content.Context;

import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.ShippingTime;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.Callable;
import std.Err;
import std.Result;

/**
 * Class to generate single {@link SubProductInfo} or {@link List<SubProductInfo>}s.
 */
public class UtilProductInfo {
   /**
    * Returns a formatted string with the lowest price from a list of products.<br>
    * Includes discounts prices.
    */
   public static String getLowestPrice(List<Integer> articles, ArticleProvider provider, Context context) {
      // Delegates with withCents set to true, so the formatted price always shows cents.
      return getLowestPrice(articles, provider, context, true);
   }

   /**
    * Delegates with inclOtherInputSources set to false, so only prices whose input source matches
    * the provider's own input source are considered.
    */
   public static String getLowestPrice(List<Integer> articles, ArticleProvider provider, Context context, boolean withCents) {
      return getLowestPrice(articles, provider, context, withCents, false);
   }

   /**
    * Scans base and discount prices of every listed article and formats the smallest one. Any
    * failure along the way, including formatting, is logged and yields an empty string instead of
    * an exception.
    */
   public static String getLowestPrice(List<Integer> articles, ArticleProvider provider, Context context, boolean withCents, boolean inclOtherInputSources) {
      try {
         // Integer.MAX_VALUE marks "no price seen yet"; it is checked again after the loop to
         // detect that nothing usable was found.
         int lowestPrice = Integer.MAX_VALUE;
         boolean containsDiscountPrices = false;

         // Unknown ids are logged and skipped, so one missing article does not stop the others
         // from contributing a price.
         for (int articleId : articles) {
            Article article;
            try {
               article = provider.getArticleById(articleId);
            } catch (EntityNotFoundException e) {
               LoggerFactory.getLogger(UtilProductInfo.class).error("getLowestPrice: could not find the article id: " + articleId);
               continue;
            }

            for (Price price : article.getBasePrices().getPrices()) {
               // When other input sources are excluded, a price whose input source id differs from
               // the provider's is ignored. For example, with provider source 2, a price of source
               // 1 is skipped even if it is lower.
               if (!inclOtherInputSources) {
                  if (price.getInputSource() != provider.getInputSource().getId())
                     continue;
               }
               // getPriceNullable guards getPrice, so entries without a price value never take
               // part in the minimum.
               if (price.getPriceNullable() != null && price.getPrice() < lowestPrice) {
                  lowestPrice = price.getPrice();
               }
            }

            // Discount prices are optional on an article; a null list simply means there is
            // nothing to add.
            if (article.getDiscountPrices() != null) {
               for (Price price : article.getDiscountPrices().getPrices()) {
                  if (!inclOtherInputSources) {
                     if (price.getInputSource() != provider.getInputSource().getId())
                        continue;
                  }

                  if (price.getPriceNullable() != null && price.getPrice() < lowestPrice) {
                     lowestPrice = price.getPrice();
                  }
               }
               // The flag is set as soon as an article has a discount list, even if every entry in
               // it was filtered out or had no price. The flag only affects which formatter is
               // chosen.
               containsDiscountPrices = true;
            }
         }
         // Either every id was unknown or no price passed the filters. The method then logs the
         // ids and returns an empty string.
         if (lowestPrice == Integer.MAX_VALUE) {
            LoggerFactory.getLogger(UtilProductInfo.class).error("getLowestPrice: could not find the lowest price for article ids: " + articles);
            return "";
         }
         Money price = Money.moneyOf(provider.getCurrency(), lowestPrice);
         // A single article without discount prices is formatted with formatMoney. Several
         // articles, or any discount list, switch to formatMoneyOf. Example: ids [10, 11] with
         // prices 1299 and 999 give 999, formatted via formatMoneyOf because the list size is 2.
         return (containsDiscountPrices || articles.size() > 1) ? Formatter.formatMoneyOf(context, price, Asterisks.LEVEL_ONE, false, withCents) : Formatter.formatMoney(
               context, price, Asterisks.LEVEL_ONE, false, withCents);
      } catch (Throwable t) {
         // Catching Throwable covers provider, currency and formatter failures alike, so callers
         // always get a string.
         LoggerFactory.getLogger(UtilProductInfo.class).warn("failed to retrieve lowest price for " + articles, t);
         return "";
      }
   }

   public static String getLowestPrice(Article article, ArticleProvider provider, Context context, boolean inclDiscountPrices) {
      return getLowestPrice(article, provider, context, inclDiscountPrices, false);
   }

   /**
    * Decides whether the price is shown as a "lowest of several" figure and formats the minimum
    * from the Money overload. When asteriskLevelIfOne is true, the min-price branch uses
    * Asterisks.LEVEL_NONE instead of LEVEL_ONE.
    */
   public static String getLowestPrice(Article article, ArticleProvider provider, Context context, boolean inclDiscountPrices, boolean asteriskLevelIfOne) {
      // Base prices differ if any entry's getPrice is not equal to the first entry's. Example:
      // [499, 499] keeps false, while [499, 599] sets true and stops at the second entry.
      boolean basePricesDiffer = false;
      List<Price> basePrices = article.getBasePrices().getPrices();
      if (basePrices.size() > 0) {
         int price = basePrices.get(0).getPrice();
         for (Price basePrice : basePrices) {
            if (basePrice.getPrice() != price) {
               basePricesDiffer = true;
               break;
            }
         }
      }

      // The min-price form is also used when discounts are included and the article has more than
      // one discount price, even if all base prices are equal.
      boolean showMinPrice = basePricesDiffer || (inclDiscountPrices && article.getDiscountPrices() != null
                                                        && article.getDiscountPrices().getPrices().size() > 1);

      // Unlike the list overload, this path does not filter prices by input source.
      Money price = getLowestPrice(article, provider, inclDiscountPrices);

      // A null Money means no price was found or Money creation failed; both cases are already
      // logged there, so only an empty string is returned.
      if (price == null)
         return "";

      try {
         // The plain branch always uses LEVEL_NONE, so a single uniform price is shown without an
         // asterisk.
         return (showMinPrice) ? Formatter.formatMoneyOf(context, price,
                                                         asteriskLevelIfOne ? Asterisks.LEVEL_NONE : Asterisks.LEVEL_ONE)
                                               : Formatter.formatMoney(context, price, Asterisks.LEVEL_NONE);
      } catch (Throwable t) {
         LoggerFactory.getLogger(UtilProductInfo.class).warn("failed to retrieve lowest price for " + article.getId(), t);
         return "";
      }
   }

   /**
    * Returns the minimum base price, and optionally the minimum discount price, of one article as
    * Money in the provider's currency. It returns null when no entry has a price or when Money
    * creation throws. Entries whose getPriceNullable is null are skipped, as in the other
    * overloads.
    */
   @Nullable
   public static Money getLowestPrice(Article article, ArticleProvider provider, boolean inclDiscountPrices) {
      int lowestPrice = Integer.MAX_VALUE;

      for (Price price : article.getBasePrices().getPrices()) {
         if (price.getPriceNullable() != null && price.getPrice() < lowestPrice) {
            lowestPrice = price.getPrice();
         }
      }

      // Discount prices are only read when requested and present. A lower discount price then
      // replaces the base minimum, for example base 1999 and discount 1499 give 1499.
      if (inclDiscountPrices && article.getDiscountPrices() != null) {
         for (Price price : article.getDiscountPrices().getPrices()) {
            if (price.getPriceNullable() != null && price.getPrice() < lowestPrice) {
               lowestPrice = price.getPrice();
            }
         }
      }

      Money price = null;

      // The sentinel still being Integer.MAX_VALUE means no priced entry existed, so only an error
      // is logged and null stays the result.
      if (lowestPrice == Integer.MAX_VALUE) {
         LoggerFactory.getLogger(UtilProductInfo.class).error("getLowestPrice: could not find the lowest price for article ids: " + article.getId());
      } else {
         try {
            // Failures while creating Money are logged and leave the result null rather than
            // propagating.
            price = Money.moneyOf(provider.getCurrency(), lowestPrice);
         } catch (Throwable t) {
            LoggerFactory.getLogger(UtilProductInfo.class).warn("failed to retrieve lowest price for " + article.getId(), t);
         }
      }

      return price;
   }

   public static String getLowestPrice(Article article, ArticleProvider provider, Context context) {
      // Shortcut that includes discount prices in both the shown minimum and the min-price
      // decision.
      return getLowestPrice(article, provider, context, true);
   }

   /**
    * Maps the five premium poster papers to their localized description strings; papers are
    * compared by identity.
    */
   public static String getSubtitleForPaperType(ArticlePaper paper, Context context) {
      if (paper == ArticlePaper.PPremiumMatt) {
         return context.getString(R.string.st_tile_paper_premium_matt_description);
      } else if (paper == ArticlePaper.PPremiumGlossy) {
         return context.getString(R.string.st_tile_paper_premium_glossy_description);
      } else if (paper == ArticlePaper.PSilkRaster) {
         return context.getString(R.string.st_tile_paper_premium_silk_description);
      } else if (paper == ArticlePaper.PFineArtMatt) {
         return context.getString(R.string.st_tile_paper_premium_fine_art_description);
      } else if (paper == ArticlePaper.PPremiumPerlmut) {
         return context.getString(R.string.st_tile_paper_premium_pearl_description);
      }

      // Any other paper falls through to a fixed non-localized text rather than null, so callers
      // can always set it as a subtitle.
      return "TODO Text for Papertype does not exist";
   }

   /**
    * Only the three print categories have a title; any other category gets the same fixed fallback
    * text as the paper subtitles.
    */
   public static String getTitleForPaper(ArticleCategory category, Context context) {
      if (category == ArticleCategory.NormalPrint) {
         return context.getString(R.string.as_paper_print);
      } else if (category == ArticleCategory.GlossyPrint) {
         return context.getString(R.string.as_paper_print_glossy);
      } else if (category == ArticleCategory.FotoPaperPrint) {
         return context.getString(R.string.as_paper_photopaper_glossy);
      }

      return "TODO Text for Papertype does not exist";
   }


   /**
    * Reuses the poster description strings for the print categories: normal print uses the matt
    * text, glossy print the glossy text and photo-paper print the silk text.
    */
   public static String getSubtitleForPaperType(ArticleCategory category, Context context) {
      if (category == ArticleCategory.NormalPrint) {
         return context.getString(R.string.st_tile_paper_premium_matt_description);
      } else if (category == ArticleCategory.GlossyPrint) {
         return context.getString(R.string.st_tile_paper_premium_glossy_description);
      } else if (category == ArticleCategory.FotoPaperPrint) {
         return context.getString(R.string.st_tile_paper_premium_silk_description);
      }

      return "TODO Text for Papertype does not exist";
   }

   /**
    * Only the first matching keyword is replaced, checked in the order hard, soft, tacked. Every
    * occurrence of that keyword is replaced with the localized cover name. A title without any
    * keyword is returned unchanged.
    */
   public static String replaceStringForCover(String title, Context context) {
      if (title.contains("hard")) {
         return title.replace("hard", context.getResources().getString(R.string.as_cover_hard));
      } else if (title.contains("soft")) {
         return title.replace("soft", context.getResources().getString(R.string.as_cover_soft));
      } else if (title.contains("tacked")) {
         return title.replace("tacked", context.getResources().getString(R.string.as_cover_booklet));
      }

      return title;
   }

   /**
    * Looks for the toString of each known paper inside the title and replaces the first one found
    * with its localized name. The branch order decides which paper wins when a title contains
    * several tokens.
    */
   public static String replaceStringForPaper(String title, Context context) {
      if (title.contains(ArticlePaper.BookPrintMatt.toString())) {
         return title.replace(ArticlePaper.BookPrintMatt.toString(), context.getString(R.string.as_paper_print));
      } else if (title.contains(ArticlePaper.BookPrintGlossy.toString())) {
         return title.replace(ArticlePaper.BookPrintGlossy.toString(), context.getString(R.string.as_paper_print_glossy));
      } else if (title.contains(ArticlePaper.BookPhotopaperMatt.toString())) {
         return title.replace(ArticlePaper.BookPhotopaperMatt.toString(), context.getString(R.string.as_paper_photopaper));
      } else if (title.contains(ArticlePaper.BookPhotopaperGlossy.toString()) ||
         title.equals(ArticlePaper.CalendarPhotopaperGlossy.toString())) {
         // This branch is also entered when the whole title equals the calendar glossy token. Both
         // glossy tokens are then replaced in sequence, so either form ends up as the same
         // localized photo-paper glossy text.
         return title.replace(ArticlePaper.BookPhotopaperGlossy.toString(), context.getString(R.string.as_paper_photopaper_glossy)).replace(
            ArticlePaper.CalendarPhotopaperGlossy.toString(), context.getString(R.string.as_paper_photopaper_glossy));
      } else if (title.contains(ArticlePaper.BookPrintPremiumMatt.toString())) {
         return title.replace(ArticlePaper.BookPrintPremiumMatt.toString(), context.getString(R.string.as_paper_print_premium));
      } else if (title.contains(ArticlePaper.PPremiumMatt.toString())) {
         return title.replace(ArticlePaper.PPremiumMatt.toString(), context.getString(R.string.pl_product_premium_poster_matte));
      } else if (title.contains(ArticlePaper.PPremiumPerlmut.toString())) {
         return title.replace(ArticlePaper.PPremiumPerlmut.toString(), context.getString(R.string.pl_product_premium_poster_pearl));
      } else if (title.contains(ArticlePaper.PPremiumGlossy.toString())) {
         return title.replace(ArticlePaper.PPremiumGlossy.toString(), context.getString(R.string.pl_product_premium_poster_glossy));
      } else if (title.contains(ArticlePaper.PSilkRaster.toString())) {
         return title.replace(ArticlePaper.PSilkRaster.toString(), context.getString(R.string.pl_product_premium_poster_silk));
      } else if (title.contains(ArticlePaper.PFineArtMatt.toString())) {
         return title.replace(ArticlePaper.PFineArtMatt.toString(), context.getString(R.string.pl_product_premium_poster_fine_art));
      }

      return title;
   }

   /**
    * Returns the name of the value of an ArticleId.<br>
    * If no article was found it returns an empty String.
    */
   public static String getReadablePrintSize(int articleId, ArticleProvider provider) {
      // The name comes straight from the provider. An unknown id is logged and turns into an empty
      // string, matching the other text helpers.
      try {
         return provider.getName(articleId);
      } catch (EntityNotFoundException e) {
         Log.e(UtilProductInfo.class, "Article not found : " + articleId);
         return "";
      }
   }

   /**
    * Returns a Readable String for the given {@link ArticleCategory}
    */
   public static String getReadablePrintSize(Context context, ArticleCategory articleCategory, ArticleProvider provider) {
      // The P-formats use fixed localized strings. The C-formats take the provider name of the
      // first article in that category. Every other category, or a C-format with no articles, ends
      // in the empty string below.
      switch (articleCategory) {
         case P9er:
            return context.getResources().getString(R.string.creative_photos_format_9);
         case P10er:
            return context.getResources().getString(R.string.creative_photos_format_10);
         case P11er:
            return context.getResources().getString(R.string.creative_photos_format_11);
         case P13er:
            return context.getResources().getString(R.string.creative_photos_format_13);
         case C9er:
         case C10er:
         case C11er:
         case C13er:
         case C15er:
         case C20er:
            try {
               List<Integer> articles = provider.getArticles(articleCategory);

               // Only the first article is consulted. A null or empty list falls through to the
               // empty string without an error log.
               if (articles != null && articles.size() > 0) {
                  return provider.getName(articles.get(0));
               }
            } catch (EntityNotFoundException e) {
               Log.e(UtilProductInfo.class, "Article not found for category: " + articleCategory);
            }
            break;
         default:
            break;
      }

      return "";
   }

   /**
    * Returns a {@link String} with the value of the given {@link Article} in the given
    * {@link String} format.
    * <p/>
    * If no {@link Article} was found it returns an empty {@link String}
    */
   public static String getPrice(int articleId, boolean withMoneyOf, Context context, ArticleProvider provider, boolean inclCents) {
      // Uses the provider's stored base price for the article, not a minimum over the Price lists.
      // An unknown id prints the stack trace and returns an empty string.
      try {
         Money money = provider.getArticleBasePrice(articleId);
         if (withMoneyOf) {
            return Formatter.formatMoneyOf(context, money, Asterisks.LEVEL_ONE, false, inclCents);
         } else {
            // The plain format call has no cents argument, so inclCents only takes effect when
            // withMoneyOf is true.
            return Formatter.formatMoney(context, money, Asterisks.LEVEL_ONE, false);
         }
      } catch (EntityNotFoundException e) {
         e.printStackTrace();
         return "";
      }
   }

   /**
    * Returns the the shortest delivery time of an {@link Article} in days<br>
    * The number of days is given by a number e.g. 5<br>
    * If the shipping times are not present it returns null.
    */
   @Nullable
   public static String getShortestShippingTime(final Article article, DeliveryType deliveryType) {
      // Keeps the part before the dash of a range: "5-7" becomes "5". A single value such as "5",
      // or null, is passed through unchanged.
      String shortestDays = getFromToShippingTime(article, deliveryType);
      return shortestDays != null && shortestDays.contains("-") ? shortestDays.substring(0, shortestDays.indexOf('-')) : shortestDays;
   }

   /**
    * Returns the shortest delivery time of a list of {@link Article} in days<br>
    * The number of days is given by a number e.g. 5<br>
    * If the shipping times are not present it returns null.
    */
   @Nullable
   public static String getShortestShippingTime(final List<Integer> articleIds, ArticleProvider provider, DeliveryType deliveryType) {
      // Returns the smallest per-article shortest day count over the ids, as a string. An empty
      // list returns null, and an unknown id ends the scan with the value found so far.
      String shortestDays = null;
      try {
         if (articleIds.size() > 0) {
            // The first article seeds the result before the loop; the loop then visits that same
            // id again, which leaves the minimum unchanged.
            shortestDays = getShortestShippingTime(provider.getArticleById(articleIds.get(0)), deliveryType);
         }

         for (int articleId : articleIds) {
            String days = getShortestShippingTime(provider.getArticleById(articleId), deliveryType);
            // A null current value is replaced by whatever the next article yields, so articles
            // without shipping times do not block later ones. Values are compared as integers:
            // with "5" and "3", the result is "3".
            if (shortestDays == null || (days != null && Integer.valueOf(days) < Integer.valueOf(shortestDays))) {
               shortestDays = days;
            }
         }
      } catch (EntityNotFoundException e) {
         e.printStackTrace();
      }

      return shortestDays;
   }

   /**
    * Returns the longest delivery time of a list of {@link Article} in days<br>
    * The number of days is given by a number e.g. 9<br>
    * If the shipping times are not present it returns null.
    */
   @Nullable
   public static String getLongestShippingTime(final List<Integer> articleIds, ArticleProvider provider, DeliveryType deliveryType) {
      // Mirror of the shortest-time list variant: it keeps the largest per-article longest day
      // count, with the same seeding, null handling and behaviour on an unknown id.
      String longestDays = null;
      try {
         if (articleIds.size() > 0) {
            longestDays = getLongestShippingTime(provider.getArticleById(articleIds.get(0)), deliveryType);
         }

         for (int articleId : articleIds) {
            String days = getLongestShippingTime(provider.getArticleById(articleId), deliveryType);
            // Example: articles giving "7" and "9" end with "9". A null days value never replaces
            // a non-null result.
            if (longestDays == null || (days != null && Integer.valueOf(days) > Integer.valueOf(longestDays))) {
               longestDays = days;
            }
         }
      } catch (EntityNotFoundException e) {
         e.printStackTrace();
      }

      return longestDays;
   }

   /**
    * Returns the the longest delivery time of an {@link Article} in days<br>
    * The number of days is given by a number e.g. 5<br>
    * If the shipping times are not present it returns null.
    */
   @Nullable
   public static String getLongestShippingTime(final Article article, DeliveryType deliveryType) {
      // Keeps the part after the dash: "5-7" becomes "7". Values without a dash, and null, are
      // returned as they are.
      String shortestDays = getFromToShippingTime(article, deliveryType);
      return shortestDays != null && shortestDays.contains("-") ?
            shortestDays.substring(shortestDays.indexOf('-') + 1, shortestDays.length()) : shortestDays;
   }

   /**
    * Returns the shipping time of an {@link Article} in days<br>
    * The number of days is given by a number e.g. 5<br>
    * If there is a range of days it will be returned in this format e.g. 5-7.<br>
    * If the shipping times are not present it returns null.
    */
   @Nullable
   public static String getFromToShippingTime(final Article article, DeliveryType deliveryType) {
      // Reads the day string of the article's non-express shipping time for the given delivery
      // type. It returns null when the article, its shipping-time container or its list is null,
      // or when no entry matches.
      String days = null;
      if (article != null && article.getShippingTimes() != null && article.getShippingTimes().getShippingTimes() != null) {
         for (ShippingTime shippingTime : article.getShippingTimes().getShippingTimes()) {
            // Only entries whose delivery type id matches and whose express value is 0 are used.
            if (shippingTime.getDeliveryType() == deliveryType.getId() && shippingTime.getExpress() == 0) {
               // There is no break, so when several entries match, the last one in the list
               // decides the result.
               days = String.valueOf(shippingTime.getDays());
            }
         }
      }
      // if the day range is eg. 3-3 only take the first number
      return days != null && days.contains("-") ? days.substring(0, days.indexOf('-')).equals(
            days.substring(days.indexOf('-') + 1, days.length())) ? days.substring(0, days.indexOf('-')) : days : days;
   }

   /**
    * Combines the category-wide shortest and longest times into one display string, using the same
    * rules as the list overload.
    */
   public static String getLongestAndShortestShippingTime(ArticleCategory category, ArticleProvider provider, DeliveryType deliveryType) {

      String longestTime = getLongestShippingTimeForCategory(category, provider, deliveryType);
      String shortestTime = getShortestShippingTimeForCategory(category, provider, deliveryType);

      // Null means no article in the category had a matching shipping time. If only one side is
      // known, that side is returned on its own.
      if (longestTime == null && shortestTime == null)
         return null;
      if (longestTime == null)
         return shortestTime;
      if (shortestTime == null)
         return longestTime;
      if (shortestTime.equals(longestTime))
         return shortestTime;

      // Example: shortest "3" and longest "7" give "3-7". Equal values were already reduced to a
      // single number above.
      String longestAndShortestShippingTime = shortestTime + "-" + longestTime;
      return longestAndShortestShippingTime;
   }

   /**
    * Wraps the single id in a one-element list, so the shortest part comes from the start of the
    * article's range and the longest part from its end.
    */
   public static String getLongestAndShortestShippingTime(Integer articleId, ArticleProvider provider, DeliveryType deliveryType) {
      List<Integer> articleIdList = new ArrayList<Integer>();
      articleIdList.add(articleId);
      return getLongestAndShortestShippingTime(articleIdList, provider, deliveryType);
   }

   /**
    * Builds the overall range over the ids from the smallest shortest time and the largest longest
    * time.
    */
   public static String getLongestAndShortestShippingTime(List<Integer> articleIdList, ArticleProvider provider, DeliveryType deliveryType) {

      String longestTime = getLongestShippingTime(articleIdList, provider, deliveryType);
      String shortestTime = getShortestShippingTime(articleIdList, provider, deliveryType);

      if (longestTime == null && shortestTime == null)
         return null;
      if (longestTime == null)
         return shortestTime;
      if (shortestTime == null)
         return longestTime;
      if (shortestTime.equals(longestTime))
         return shortestTime;

      // Example: ids whose ranges are "2-4" and "3-6" give shortest "2" and longest "6", so the
      // result is "2-6".
      return shortestTime + "-" + longestTime;
   }

   /**
    * Returns the shortest shipping time of the articles of the given category in days<br>
    * The number of days is given by a number e.g. 5<br>
    * If the shipping times are not present it returns null.
    */
   public static String getShortestShippingTimeForCategory(ArticleCategory category, ArticleProvider provider, DeliveryType deliveryType) {
      // Runs the list variant on the provider's article ids for the category.
      return getShortestShippingTime(provider.getArticles(category), provider, deliveryType);
   }

   /**
    * Returns the longest shipping time of the articles of the given category in days<br>
    * The number of days is given by a number e.g. 5<br>
    * If the shipping times are not present it returns null.
    */
   public static String getLongestShippingTimeForCategory(ArticleCategory category, ArticleProvider provider, DeliveryType deliveryType) {
      // Same as the shortest-time variant, but keeps the largest day count.
      return getLongestShippingTime(provider.getArticles(category), provider, deliveryType);
   }

   /**
    * Groups the articles of the given categories by their paper-and-print category. TreeMap orders
    * the keys by the enum's natural order, which is its declaration order.
    */
   public static TreeMap<ArticleCategory, List<Article>> getMatchingArticlesWithPaper(
         ArticleProvider articleProvider, ArticleCategory... categories1) {
      // The result is ordered by the defined enum ordering.
      if (categories1 == null) {
         // A null varargs array is rejected up front. An empty array is passed on to the provider
         // unchanged.
         throw new IllegalArgumentException();
      }

      List<Integer> matchinArticles = articleProvider.getArticlesByCategories(categories1);
      TreeMap<ArticleCategory, List<Article>> result = new TreeMap<>();

      for (int articleId : matchinArticles) {
         try {
            ArticleCategory paperCategory = null;

            // The article goes into the group of the first of its categories that is a
            // paper-and-print category; the search stops there.
            for (ArticleCategory articleCategory : articleProvider.getArticleCategories(articleId)) {
               if (ArticleCategory.isPaperAndPrintCategory(articleCategory)) {
                  paperCategory = articleCategory;
                  break;
               }
            }

            // Articles without any paper-and-print category are left out of the result.
            if (paperCategory != null) {
               List<Article> articles = result.get(paperCategory);

               if (articles == null) {
                  articles = new ArrayList<Article>();
                  result.put(paperCategory, articles);
               }

               // Lists are created lazily per key, so only categories that really have articles
               // appear as map entries.
               articles.add(articleProvider.getArticleById(articleId));
            }
         } catch (EntityNotFoundException unexpectedError) {
            // An id returned by the provider that then cannot be resolved is wrapped in a
            // RuntimeException instead of being skipped.
            throw new RuntimeException(unexpectedError);
         }
      }

      return result;
   }

   /**
    * Generate a {@link List} of {@link SubProductInfo}s containing the information for the
    * possible {@link Article} of the given {@link ArticleCategory}.
    */
   public static List<SubProductInfo> getSubProductInfos(ArticleProvider provider, Context context, boolean splitByCover,
                                                         boolean splitByPaper, boolean withPrice, boolean withDelivery, boolean withSubTitle,
                                                         ArticleCategory... categories) {
      // Creates one SubProductInfo per paper-and-print group, in the map's key order.
      List<SubProductInfo> subProducts = new ArrayList<>();

      for (Map.Entry<ArticleCategory, List<Article>> entry : getMatchingArticlesWithPaper(provider, categories)
            .entrySet()) {
         SubProductInfo subProductInfo = new SubProductInfo();

         // Find the cheapest product
         Article cheapestArticle = null;
         int lowestPrice = Integer.MAX_VALUE;

         // Selects the article owning the single lowest base price in the group. Because the
         // comparison is strict, an equal price found later does not replace an earlier article.
         // Entries without a price are ignored.
         for (Article article : entry.getValue()) {
            for (Price price : article.getBasePrices().getPrices()) {
               if (price.getPriceNullable() != null && price.getPrice() < lowestPrice) {
                  lowestPrice = price.getPrice();
                  cheapestArticle = article;
               }
            }
         }

         if (withDelivery) {
            if (cheapestArticle.getShippingTimes() != null) {
               // The delivery days come from the cheapest article, using the mail-order delivery
               // type or the first one available for it.
               String days = getShortestShippingTime(cheapestArticle, UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(provider,
                                                                                                                            cheapestArticle.getId()));
               subProductInfo.setDeliveryInDays(days);
            }
         }

         // Title and subtitle depend only on the group's category, not on the selected article.
         subProductInfo.setTitle(getTitleForPaper(entry.getKey(), context));
         subProductInfo.setPaperAndPrintCategory(entry.getKey());

         if (withSubTitle) {
            subProductInfo.setSubTitle(getSubtitleForPaperType(entry.getKey(), context));
         }
         if (withPrice) {
            try {
               // The displayed price is the provider's base price for the cheapest article. It is
               // stored both formatted and as Money; the Money is what getSortedSubProductInfos
               // compares.
               Money money = provider.getArticleBasePrice(cheapestArticle.getId());
               subProductInfo.setPrice(Formatter.formatMoneyOf(context, money,
                                                               Asterisks.LEVEL_ONE));
               subProductInfo.setMoney(money);
            } catch (EntityNotFoundException e) {
               // A missing price only logs at debug level, and the entry is still added without a
               // price.
               Log.d(UtilProductInfo.class, "Could not get SubProductInfo for article: " + cheapestArticle.getId());
            }
         }
         subProducts.add(subProductInfo);
      }
      return subProducts;
   }

   /**
    * Generate a {@link List} of {@link SubProductInfo}s containing the information for the
    * possible {@link Article} of the given {@link ArticleCategory}.
    */
   public static List<SubProductInfo> getSubProductInfos(ArticleProvider provider, Context context, ArticleCategory category, boolean splitByCover,
                                                         boolean splitByPaper, boolean withPrice, boolean withDelivery, boolean withSubTitle) {
      // With both split flags set, it builds one entry per cover/paper pair. Otherwise it builds
      // one entry per paper, based on that paper's cheapest article. An EntityNotFoundException
      // anywhere stops all further building, and the entries created so far are returned.
      List<SubProductInfo> subProducts = new ArrayList<>();

      try {
         if (splitByCover && splitByPaper) {
            // Covers come from the provider's map for the category, and papers from its map for
            // each cover. Each pair resolves to exactly one article through getArticle.
            for (ArticleCover cover : provider.getCovers(category).keySet()) {
               for (ArticlePaper paper : provider.getPapers(category, cover).keySet()) {
                  Article article = provider.getArticle(category, cover, paper);
                  SubProductInfo subProductInfo = new SubProductInfo();
                  // The title joins the article's cover and the paper enum name with an en dash.
                  // The sorting comparator later searches these titles for the paper name.
                  subProductInfo.setTitle(article.getCover() + " \u2013 " + paper.name());
                  subProductInfo.setMaxPages(article.getMaxPages());
                  if (withPrice) {
                     Money money = provider.getArticleBasePrice(article.getId());
                     subProductInfo.setPrice(Formatter.formatMoneyOf(context, money,
                                                                     Asterisks.LEVEL_ONE));
                     subProductInfo.setMoney(money);
                  }
                  if (withSubTitle) {
                     String subTitle = getSubtitleForPaperType(paper, context);
                     subProductInfo.setSubTitle(subTitle);
                  }
                  // In this branch the delivery days are set whenever the article has shipping
                  // times, independent of withDelivery.
                  if (article.getShippingTimes() != null) {
                     String days = getShortestShippingTime(article, UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(provider, article.getId()));
                     subProductInfo.setDeliveryInDays(days);
                  }
                  subProductInfo.setCover(cover);
                  subProductInfo.setPaper(paper);
                  subProducts.add(subProductInfo);
                  Log.d(UtilProductInfo.class, "SubProduct-Cover: " + article.getCover() + ", Paper: " + paper.name() + ", MaxPages: " + String.valueOf(
                        article.getMaxPages()));
               }
            }
         } else {
            // Maps each paper to the article ids offered with it in this category. One entry is
            // built per map entry.
            Map<ArticlePaper, List<Integer>> allArticles = provider.getPapers(category);
            for (Map.Entry<ArticlePaper, List<Integer>> entry : allArticles.entrySet()) {
               SubProductInfo subProductInfo = new SubProductInfo();
               // Find the cheapest product
               Article cheapestArticle = null;
               Article article = null;
               int lowestPrice = Integer.MAX_VALUE;

               // Looks up every id of the paper and keeps the one with the strictly lowest priced
               // base entry, as in the varargs overload.
               for (Integer articleId : entry.getValue()) {
                  article = provider.getArticleById(articleId);
                  for (Price price : article.getBasePrices().getPrices()) {
                     if (price.getPriceNullable() != null && price.getPrice() < lowestPrice) {
                        lowestPrice = price.getPrice();
                        cheapestArticle = article;
                     }
                  }
               }

               if (withDelivery) {
                  if (cheapestArticle.getShippingTimes() != null) {
                     String days = getShortestShippingTime(cheapestArticle, UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(provider,
                                                                                                                                  cheapestArticle.getId()));
                     subProductInfo.setDeliveryInDays(days);
                  }
               }

               // Here the title is just the paper enum name, so the name search in the sorting
               // comparator still finds it.
               subProductInfo.setTitle(entry.getKey()
                                            .name());
               subProductInfo.setPaper(entry.getKey());

               if (withSubTitle) {
                  String subTitle = getSubtitleForPaperType(entry.getKey(), context);
                  subProductInfo.setSubTitle(subTitle);
               }

               if (withPrice) {
                  // The price shown for the paper is the provider's base price of its cheapest
                  // article.
                  Money money = provider.getArticleBasePrice(cheapestArticle.getId());
                  subProductInfo.setPrice(Formatter.formatMoneyOf(context, money,
                                                                  Asterisks.LEVEL_ONE));
                  subProductInfo.setMoney(money);
               }
               subProducts.add(subProductInfo);
            }
         }
      } catch (EntityNotFoundException e) {
         // Reached for an unknown category, cover/paper pair or article id. Only a debug line is
         // logged, and the partial list is returned.
         Log.d(UtilProductInfo.class, "Could not get SubProductInfo for category: " + category);
      }

      return subProducts;
   }


   /**
    * Defers the work: nothing is looked up until call() runs. Every call builds a fresh list and
    * wraps it in Result.ok.
    */
   public static Callable<Result<List<SubProductInfo>, ? extends Err<?>>> getSubProductInfo(final ArticleProvider provider, final Context context, final ArticleCategory category, final boolean splitByCover, final boolean splitByPaper, final boolean withPrice, final boolean withDelivery, final boolean withSubTitle) {

      return new Callable<Result<List<SubProductInfo>, ? extends Err<?>>>() {
         @Override
         public Result<List<SubProductInfo>, ? extends Err<?>> call() {
            return Result.ok(getSubProductInfoInternal(provider, context, category, splitByCover, splitByPaper, withPrice, withDelivery, withSubTitle));
         }
      };
   }

   /**
    * Generate a {@link List} of {@link SubProductInfo}s containing the information for the
    * possible {@link Article} of the given {@link ArticleCategory}.
    */
   private static List<SubProductInfo> getSubProductInfoInternal(ArticleProvider provider, Context context, ArticleCategory category, boolean splitByCover, boolean splitByPaper, boolean withPrice, boolean withDelivery, boolean withSubTitle) {
      // Delegates unchanged to the per-category getSubProductInfos.
      return getSubProductInfos(provider, context, category, splitByCover, splitByPaper, withPrice, withDelivery, withSubTitle);
   }

   /**
    * Return the minimum amount of pages  needed for a specific {@link ArticleCategory}. Returns -1 if something fails.
    */
   public static int getMinimumPages(ArticleProvider provider, ArticleCategory category) {
      // Reads the minimum page count from the first article of the category only; other articles
      // of the category are not compared.
      try {
         List<Integer> articles = provider.getArticles(category);

         if (articles.size() > 0)
            return provider.getArticleById(articles.get(0)).getMinPages();
      } catch (EntityNotFoundException e) {
         Log.d(UtilProductInfo.class, "Could not get SubProductInfo for category: " + category);
      }

      // -1 is returned both for a category without articles and for an unknown article id.
      return -1;
   }

   /**
    * Return True if Videos can be upload for the given {@link ArticleCategory} or False.
    */
   public static boolean getVideoSupport(ArticleProvider articleProvider, int... addonCategories) {
      // Collects, for each given id, the addon categories registered under the video-storage addon
      // key and merges them into one set. Video is supported when the merged set is non-empty; a
      // lookup failure leaves the result false.
      boolean showVideoAddon = false;

      try {
         // The first id starts the set. The later ids are merged into that same set object with
         // addAll, so duplicates collapse.
         Set<AddonCategory> videoAddons = articleProvider.getAddonCategories(addonCategories[0], PEE_Cewe.ADDONS_VIDEO_STORAGE);

         if (addonCategories.length > 1) {
            for (int i = 1; i < addonCategories.length; i++) {
               videoAddons.addAll(articleProvider.getAddonCategories(addonCategories[i], PEE_Cewe.ADDONS_VIDEO_STORAGE));
            }
         }
         showVideoAddon = videoAddons.size() > 0;
      } catch (EntityNotFoundException e1) {
         Log.d(UtilProductInfo.class, "Video-Addons not found" + e1.getStackTrace());
      }

      return showVideoAddon;
   }

   /**
    * Generate a {@link List} of {@link SubProductInfo}s containing the information for the
    * possible {@link Article} of the given {@link ArticleCategory}, sorted by paper and price.
    */
   public static List<SubProductInfo> getSortedSubProductInfos(ArticleProvider provider, Context context, ArticleCategory category, boolean splitByCover,
                                                               boolean splitByPaper, boolean withPrice, boolean withDelivery, boolean withSubTitle) {
      // Sorts the generated list in place, first by paper rank and then by ascending price.
      List<SubProductInfo> subProductInfos = getSubProductInfos(provider, context, category, splitByCover, splitByPaper, withPrice, withDelivery, withSubTitle);
      Collections.sort(subProductInfos, new Comparator<SubProductInfo>() {
         // Rank order of known papers: glossy, matt, pearl, silk, fine art. A title is ranked by
         // the first of these names it contains.
         ArticlePaper[] paperOrder = new ArticlePaper[]{ArticlePaper.PPremiumGlossy, ArticlePaper.PPremiumMatt, ArticlePaper.PPremiumPerlmut,
               ArticlePaper.PSilkRaster, ArticlePaper.PFineArtMatt};

         @Override
         public int compare(SubProductInfo lhs, SubProductInfo rhs) {
            // If either entry has no Money, the pair counts as equal, so entries built without a
            // price keep no defined place relative to the others.
            if (lhs.getMoney() == null || rhs.getMoney() == null)
               return 0;

            int lhsIndex = -1;
            int rhsIndex = -1;
            // Titles containing none of the ranked names keep index -1, which sorts them before
            // every ranked paper.
            for (int i = 0; i < paperOrder.length; i++) {
               if (lhs.getTitle().contains(paperOrder[i].name())) {
                  lhsIndex = i;
                  break;
               }
            }
            for (int i = 0; i < paperOrder.length; i++) {
               if (rhs.getTitle().contains(paperOrder[i].name())) {
                  rhsIndex = i;
                  break;
               }
            }

            // Example: a PPremiumMatt title has index 1 and a PPremiumGlossy title has index 0, so
            // the delta is 1 and the glossy entry comes first.
            int indexDelta = lhsIndex - rhsIndex;
            if (indexDelta != 0)
               return indexDelta;
            // Within the same paper rank, the cheaper Money value comes first, for example 19.99
            // before 24.99.
            if (lhs.getMoney().getValue() < rhs.getMoney().getValue())
               return -1;
            else
               return 1;
         }
      });
      // The list returned is the same instance built by getSubProductInfos, now reordered.
      return subProductInfos;
   }
}
