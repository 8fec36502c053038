/*
 * Builds the rows of a photo price table for one article as two parallel lists, quantity labels
 * and price descriptions, from the article's discount prices. Only prices that match the selected
 * delivery type and the provider's current input source are used. The boolean checks report which
 * scheme applies. One is a base-package price plus a per-photo surcharge, handled by
 * addBaseArticle. The other is per-photo quantity tiers, handled by addNonBaseArticle. Each row
 * appends exactly one label and one description, so both lists grow in step.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.core.i18n.Money;

import java.util.List;

import org.slf4j.LoggerFactory;

class PriceCalculatorPhotos{

    /**
     * Used to resolve localized label and description strings and to format money.
     */
    private Context mContext;
    /**
     * Supplies the currency and the current input source used to filter every price.
     */
    private ArticleProvider mArticleProvider;

    PriceCalculatorPhotos(ArticleProvider articleProvider, Context context){
        this.mArticleProvider = articleProvider;
        this.mContext = context;
    }

    /**
     * True only when the article has a PHOTO_BASE_PRICE entry, the first selected category is
     * Photoprint, and a base package size of zero or more exists for this delivery and input
     * source. A failed size lookup is logged and yields false. Only selectedCategory[0] is read,
     * so an empty array throws ArrayIndexOutOfBoundsException.
     */
    boolean handlesAddingBasePrice(DeliveryType selectedDelivery, Article first, ArticleCategory[] selectedCategory){
        if(first.getDiscountPricesOfType(DiscountType.PHOTO_BASE_PRICE.getId(), 1).size() > 0){
            try{
                int basePackageQuantityOrNull = ImplArticleProvider.getBasePackageSize(first.getDiscountPrices(), selectedDelivery, mArticleProvider.getInputSource().getId());
                if(ArticleCategory.Photoprint.equals(selectedCategory[0]) && basePackageQuantityOrNull >= 0){
                    return true;
                }
                return false;
            }catch(EntityNotFoundException e){
                LoggerFactory.getLogger(getClass()).error("Could not find basePackageSize: ", e);
                return false;
            }
        }
        return false;
    }

    /**
     * True when the first selected category is Photoprint and the article has at least one
     * QUANTITY discount price.
     */
    boolean handlesAddingPhotoBPrices(Article first, ArticleCategory[] selectedCategory){
        if(ArticleCategory.Photoprint.equals(selectedCategory[0]) && first.getDiscountPricesOfType(DiscountType.QUANTITY.getId(), null).size() > 0){
            return true;
        }
        return false;
    }

    /**
     * Any non-null discount price container counts, even one holding no prices.
     */
    boolean needsSpinner(Article first){
        if(first.getDiscountPrices() != null){
            return true;
        }
        return false;
    }

    /**
     * Each matching PHOTO_ADDITIONAL_PRICE entry becomes a row giving the base package price plus
     * the surcharge per additional photo. Other matching entries that are not PHOTO_BASE_PRICE
     * become "from N" rows with a per-photo price, and PHOTO_BASE_PRICE entries add no row. At
     * least one PHOTO_BASE_PRICE entry is expected, because get(0) is read for the base price.
     */
    void addBaseArticle(List<String> labelList, List<String> descriptionList, DeliveryType selectedDelivery, Article first) throws EntityNotFoundException{
        List<Price> discountPricesOfType = first.getDiscountPricesOfType(DiscountType.PHOTO_BASE_PRICE.getId());
        Money basePrice = Money.moneyOf(mArticleProvider.getCurrency(), discountPricesOfType.get(0).getPrice());
        int basePackageQuantity = ImplArticleProvider.getBasePackageSize(first.getDiscountPrices(), selectedDelivery, mArticleProvider.getInputSource().getId());
        boolean firstDiscount = true;
        for(Price price: first.getDiscountPrices().getPrices()){
            // Rows follow the order in which the article lists its prices, and only prices
            // matching both delivery type and input source count.
            if(price.getType().equals(DiscountType.PHOTO_ADDITIONAL_PRICE.getId()) && price.getDeliveryType() == selectedDelivery.getId() && price.getInputSource() == mArticleProvider.getInputSource().getId()){
                // Looks up prices starting above this tier. The first additional-price row gets an
                // upper bound: for a tier at 10 whose lookup returns a first price at 50, the
                // label is "till 49". Later rows read "from N", and a tier with nothing above it
                // gets an empty label.
                List<Price> discounts = first.getDiscountPricesWithMinQuantity(price.getQuantity() + 1);
                if(discounts.size() > 0){
                    if(firstDiscount){
                        labelList.add(mContext.getString(R.string.till) + " " + (discounts.get(0).getQuantity() - 1));
                        firstDiscount = false;
                    }else{
                        labelList.add(mContext.getString(R.string.from) + " " + price.getQuantity());
                    }
                }else{
                    labelList.add("");
                }
                Money quantityPrice = Money.moneyOf(mArticleProvider.getCurrency(), price.getPrice());
                // The base package text and the surcharge text are joined with an HTML line break.
                String info = mContext.getString(R.string.basic_price_x_photos_for, "" + basePackageQuantity, Formatter.formatMoney(mContext, basePrice, Asterisks.LEVEL_NONE));
                info += "<br>" + mContext.getString(R.string.each_additional_photo) + " " + Formatter.formatMoney(mContext, quantityPrice, Asterisks.LEVEL_NONE);

                descriptionList.add(info);
            }else if(!price.getType().equals(DiscountType.PHOTO_BASE_PRICE.getId()) && price.getDeliveryType() == selectedDelivery.getId() && price.getInputSource() == mArticleProvider.getInputSource().getId()){
                labelList.add(mContext.getString(R.string.from) + " " + price.getQuantity());
                Money quantityPrice = Money.moneyOf(mArticleProvider.getCurrency(), price.getPrice());
                String info = mContext.getString(R.string.every_photo_price, Formatter.formatMoney(mContext, quantityPrice, Asterisks.LEVEL_NONE));
                descriptionList.add(info);
            }
        }
    }

    /**
     * Opens with a "till" row priced from the article's base price for this input source and
     * delivery. Its bound is one below the quantity of the first price found for minimum quantity
     * 1, so 50 gives "till 49". It then adds a "from N" row per matching discount price. An empty
     * result for minimum quantity 1 makes get(0) throw IndexOutOfBoundsException.
     */
    void addNonBaseArticle(List<String> labelList, List<String> descriptionList, DeliveryType selectedDelivery, Article first) throws EntityNotFoundException{
        List<Price> priceList1 = first.getDiscountPricesWithMinQuantity(1);
        labelList.add(mContext.getString(R.string.till) + " " + (priceList1.get(0).getQuantity() - 1));
        Money basePrice = Money.moneyOf(mArticleProvider.getCurrency(),
                first.getBasePrices().getPrice(mArticleProvider.getInputSource().getId(), selectedDelivery.getId()).getPrice());
        descriptionList.add(mContext.getString(R.string.every_photo_price, Formatter.formatMoney(mContext, basePrice, Asterisks.LEVEL_NONE)));
        for(Price price: first.getDiscountPrices().getPrices()){
            if(price.getDeliveryType() == selectedDelivery.getId() && price.getInputSource() == mArticleProvider.getInputSource().getId()){
                labelList.add(mContext.getString(R.string.from) + " " + price.getQuantity());
                descriptionList.add(mContext.getString(R.string.every_photo_price, getPriceString(mContext, price, mArticleProvider, Asterisks.LEVEL_NONE)));
            }
        }
    }

    /**
     * Converts the raw price into money in the provider's currency and formats it at the given
     * asterisk level.
     */
    private String getPriceString(Context context, Price price, ArticleProvider articleProvider, Asterisks showAsterisks) throws EntityNotFoundException{
        Money money = Money.moneyOf(articleProvider.getCurrency(), price.getPrice());
        return Formatter.formatMoney(context, money, showAsterisks);
    }


}
