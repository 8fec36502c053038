/*
 * Chooses and formats the localized price notice shown with prices, based on where it appears,
 * whether prices exclude VAT, whether the country uses sales tax and whether the article provider
 * offers point-of-sales delivery. The central getPriceDisclaimer takes all of these as arguments;
 * the two UIController overloads read the provider and the sales-tax flag from the app modules and
 * delegate to it. Every text is built with Formatter.formatString and one asterisk level:
 * LEVEL_ONE when asterisks are requested, otherwise LEVEL_NONE. createPricedisclaimerFootnoteView
 * wraps the result in a styled, optionally clickable HtmlTextView.
 */
package de.brilaro.cewe.applib.core.ui.model;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.lang.NotYetImplementedException;

/**
 * Darstellung der Preishinweise
 */
public class PriceDisclaimer {

    /**
     * Where a notice is shown; NONE yields an empty string in both lookup methods, and the other
     * values select among the string resources used below.
     */
    public static enum DisclaimerType {
        NONE, PORTO, NORMAL, CART, CHECKOUT, PRICELIST, PRODUCT_DETAILS;
    }

    /**
     * Resolves the notice in three stages: the sales-tax block, then the point-of-sales check for
     * PORTO and NORMAL, then a generic table. Example: salesTaxEnabled true, isPricesExcludingVAT
     * true and type CART gives c_price_tax_excluded_plus_porto, while the same call with type
     * NORMAL matches nothing in the first stage and continues below.
     */
    public static String getPriceDisclaimer(ArticleProvider provider, Context ctx,
            DisclaimerType type, boolean printAsterisks, boolean isPricesExcludingVAT,
            boolean salesTaxEnabled) {
        if (type == DisclaimerType.NONE) {
            return "";
        }

        // With sales tax and net prices, only PRICELIST, CHECKOUT, CART and PRODUCT_DETAILS get an
        // excluding-VAT text; PORTO and NORMAL leave this block and reach the checks after it.
        if (salesTaxEnabled) {
            if (isPricesExcludingVAT) {
                if (type == DisclaimerType.PRICELIST || type == DisclaimerType.CHECKOUT) {
                    return Formatter.formatString(ctx,
                            R.string.c_price_tax_excluded,
                            (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
                } else if (type == DisclaimerType.CART) {
                    return Formatter.formatString(ctx,
                            R.string.c_price_tax_excluded_plus_porto,
                            (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
                } else if (type == DisclaimerType.PRODUCT_DETAILS) {
                    return Formatter.formatString(ctx,
                            R.string.c_plus_porto_excl_vat,
                            (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
                }
            } else {
                // With sales tax and gross prices, only CHECKOUT, CART and PRODUCT_DETAILS are
                // handled; PORTO, NORMAL and PRICELIST throw here instead of reaching the generic
                // table.
                if (type == DisclaimerType.CHECKOUT) {//return prices incl tax
                    String priceStringBaseFormat = Formatter.formatString(ctx,
                            R.string.c_price_tax_included,
                            (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
                    return priceStringBaseFormat;
                } else if (type == DisclaimerType.CART) {
                    return Formatter.formatString(ctx,
                            R.string.c_price_tax_included_plus_porto,
                            (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
                } else if (type == DisclaimerType.PRODUCT_DETAILS) {
                    return Formatter.formatString(ctx, R.string.c_plus_porto,
                            printAsterisks ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
                } else {
                    throw new NotYetImplementedException("This disclaimer type is not yet supported!");
                }
            }
        }
        // Reached when sales tax is off, or with net prices for PORTO and NORMAL. If the provider
        // lists no POINT_OF_SALES delivery type, these two types get their no-point-of-sales
        // variants; every other type goes on to the table below.
        try {
            if (!provider.getDeliveryTypes().contains(DeliveryType.POINT_OF_SALES)) {
                if(type == DisclaimerType.PORTO){
                    return Formatter.formatString(ctx, R.string.c_price_vat_included_porto_no_point_of_sales,
                            (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
                }
                else if(type == DisclaimerType.NORMAL) {
                    return Formatter.formatString(ctx, R.string.c_price_vat_included_no_point_of_sales,
                            (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
                }
            }
        } catch (EntityNotFoundException e) {
            // A failed delivery-type lookup is only printed, and the method still returns the
            // generic text for the type.
            e.printStackTrace();
        }
        // Generic texts, where CHECKOUT and PRICELIST share c_price_tax_included. Every current
        // enum value is matched before the final else, because NONE already returned at the start.
        if (type == DisclaimerType.CART) {
            return Formatter.formatString(ctx, R.string.c_price_tax_included_plus_porto,
                    (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
        } else if (type == DisclaimerType.PRODUCT_DETAILS) {
            return Formatter.formatString(ctx, R.string.c_plus_porto,
                    printAsterisks ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
        } else if (type == DisclaimerType.CHECKOUT) {//return prices incl tax

            return Formatter.formatString(ctx, R.string.c_price_tax_included,
                    (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);

        } else if (type == DisclaimerType.PRICELIST) {//return prices incl tax

            return Formatter.formatString(ctx,
                    R.string.c_price_tax_included,
                    (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);

        } else if (type == DisclaimerType.PORTO) {

            return Formatter.formatString(ctx, R.string.c_price_vat_included_porto,
                    (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);

        } else if (type == DisclaimerType.NORMAL) {
            return Formatter.formatString(ctx, R.string.c_price_vat_included,
                    (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
        } else {
            throw new NotYetImplementedException("This disclaimer type is not yet supported!");
        }
    }

    /**
     * Shorter variant with no provider or tax checks. Only NONE, NORMAL and CHECKOUT are
     * supported, and any other type throws NotYetImplementedException.
     */
    public static String getShortDisclaimer( Context ctx,DisclaimerType disclaimerType, boolean printAsterisks) {
        DisclaimerType type = disclaimerType;
        if (type == DisclaimerType.NONE) {
            return "";
        }else if (type == DisclaimerType.NORMAL) {
            return Formatter.formatString(ctx, R.string.c_plus_porto,
                    (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);
        } else if (type == DisclaimerType.CHECKOUT) {//return prices incl tax

            return Formatter.formatString(ctx, R.string.c_price_tax_included,
                    (printAsterisks) ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE);

        } else {
            throw new NotYetImplementedException("Implement me!");
        }
    }

    /**
     * Fixes isPricesExcludingVAT to true, so the net-price texts are used when sales tax is
     * enabled.
     */
    public static String getPriceDisclaimer(UIController uiController, DisclaimerType type, boolean printAsterisks) {
        ArticleProvider provider = uiController.getCEWE()
                .getModule(CWMResources.class).getFactory().getArticleProvider();

        // The flag is true only when the ordering details report a sales-tax value of exactly 1.
        // Any other value gives false, and so does an XTCIException, an XTCIServiceException or a
        // null anywhere in the call chain; each of these is logged and otherwise ignored.
        boolean salesTaxEnabled = false;
        try {
            salesTaxEnabled =
                    uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI()
                            .getOrderingDetails().getContent().getSalesTax().getValue() == 1 ? true : false;
        } catch (XTCIException e) {
            Log.i(PriceDisclaimer.class.getSimpleName(), "SalesTax not supported by country");
        } catch (XTCIServiceException e){
            Log.i(PriceDisclaimer.class.getSimpleName(), "SalesTax not supported by country");
        } catch (NullPointerException e){
            Log.i(PriceDisclaimer.class.getSimpleName(), "SalesTax not supported by country");
        }

        return getPriceDisclaimer(provider,uiController.getContext(), type, printAsterisks, true, salesTaxEnabled);

    }


    public static String getPriceDisclaimer(UIController uiController, DisclaimerType type, boolean printAsterisks, boolean isPricesExcludingVAT) {
        ArticleProvider provider = uiController.getCEWE()
                .getModule(CWMResources.class).getFactory().getArticleProvider();

        // Same sales-tax lookup as the overload above; only the caller-supplied
        // isPricesExcludingVAT differs.
        boolean salesTaxEnabled = false;
        try {
            salesTaxEnabled =
                    uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI()
                            .getOrderingDetails().getContent().getSalesTax().getValue() == 1 ? true : false;
        } catch (XTCIException e) {
            Log.i(PriceDisclaimer.class.getSimpleName(), "SalesTax not supported by country");
        } catch (XTCIServiceException e){
            Log.i(PriceDisclaimer.class.getSimpleName(), "SalesTax not supported by country");
        } catch (NullPointerException e){
            Log.i(PriceDisclaimer.class.getSimpleName(), "SalesTax not supported by country");
        }

        return getPriceDisclaimer(provider,uiController.getContext(), type, printAsterisks, isPricesExcludingVAT, salesTaxEnabled);

    }


    public static View createPricedisclaimerFootnoteView(final Context ctx,
            final ArticleCategory priceListCategory) {
        // Defaults to the NORMAL disclaimer type.
        return createPricedisclaimerFootnoteView(ctx, priceListCategory, DisclaimerType.NORMAL);
    }

    public static View createPricedisclaimerFootnoteView(final Context ctx,
            final ArticleCategory priceListCategory, DisclaimerType type) {
        final HtmlTextView t = new HtmlTextView(ctx);
        t.setId(1234);

        // Text comes from the three-argument UIController overload with asterisks always on, so
        // net-price texts apply whenever sales tax is enabled.
        t.setText(getPriceDisclaimer(UIController.getInstance(ctx), type, true));

        // Centered in landscape and left-aligned otherwise, with padding taken from dimension
        // resources.
        if (UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(ctx))) {
            t.setGravity(Gravity.CENTER);
        } else {
            t.setGravity(Gravity.LEFT);
        }
        final int padd = ctx.getResources().getDimensionPixelSize(R.dimen.disclaimer_padding_horizontal);
        final int paddVertical = ctx.getResources().getDimensionPixelSize(R.dimen.disclaimer_padding_vertical);
        t.setPadding(padd, paddVertical, padd, paddVertical);
        // The text appearance is applied first, so the explicit black color and the pixel text
        // size set next override whatever the style defines.
        t.setTextAppearance(ctx, R.style.TextAppearance_Footnote_Gray);
        t.setTextColor(Color.BLACK);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ctx.getResources().getDimensionPixelSize(R.dimen.text_size_footnote));

        t.setBackgroundColor(ctx.getResources().getColor(R.color.disclaimer_background_light));

        // The footnote becomes clickable only when a category is given; a click moves forward to
        // the price list screen with all price-list categories and this category.
        if (priceListCategory != null) {
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward,
                            UIController.getInstance(ctx),"Coming from common", PriceListCategories.allCategories(), priceListCategory, null);
                }
            });
        }
        return t;
    }


}
