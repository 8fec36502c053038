package de.brilaro.cewe.applib.core.ui;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;

import java.util.concurrent.TimeUnit;

/**
 * Formats prices, times and delivery information as human readable strings,
 * e.g. a formatter for {@link Money}.
 */
public class Formatter {
    private Formatter() {
    }

    /**
     * Prefixes the message with the marker for the level, separated by a space.
     */
    public static String formatString(Context context, String msg, Asterisks level) {
        String asterisks = getAsterisk(context, level);
        // With no marker, the message is returned unchanged, avoiding a leading space.
        if (asterisks.length() == 0) {
            return msg;
        }
        return asterisks + " " + msg;
    }

    public static String formatString(Context context, int stringResId, Asterisks level) {
        String msg = context.getResources().getString((stringResId));
        return formatString(context, msg, level);
    }

    private static String getAsterisk(Context context, Asterisks level) {
        switch (level) {
            case LEVEL_NONE:
                return "";
            case LEVEL_ONE:
                return context.getString(R.string.c_price_asterisk_1);
            case LEVEL_TWO:
                return context.getString(R.string.c_price_asterisk_2);
            case LEVEL_THREE:
                return context.getString(R.string.c_price_asterisk_3);
            case LEVEL_FOUR:
                return context.getString(R.string.c_price_asterisk_4);
        }
        // Only reached if a constant is added to Asterisks without a case here; yields a visible
        // placeholder instead of failing.
        return context.getResources().getString(R.string.other_unknown) + " " + level;
    }

    public static String formatMoney(Context context, Money price) {
        return formatMoney(context, price, Asterisks.LEVEL_NONE, false);
    }

    public static String formatMoney(Context context, Money price, Asterisks level) {
        return formatMoney(context, price, level, false);
    }

    /**
     * Defaults to a plain, non-bold price.
     */
    public static String formatMoney(Context context, Money price, Asterisks level, boolean addPlusSign) {
        return formatMoney(context, price, level, addPlusSign, false);
    }

    /**
     * Creates a String which combines the price based on a specified {@link Money} object and the relevant {@link Asterisks}
     *
     * @param context       to load string resources
     * @param price         the price you want to show
     * @param level         of the {@link Asterisks}
     * @param addPlusSign   add a "+" sign before the price
     * @param setTextBold   price is shown bold
     * @return the formatted price string
     */
    public static String formatMoney(Context context, Money price, Asterisks level, boolean addPlusSign, boolean setTextBold) {
        CWMConfiguration cwmConfiguration = UIController.getInstance(context).getCEWE().getModule(CWMConfiguration.class);
        // When the configuration hides prices, every caller gets an empty string, so layouts must
        // tolerate empty text.
        if (cwmConfiguration.getPhotoworldConfiguration().arePricesHidden()) {
            return "";
        }
        String currency;
        String priceString = preFormatMoney(context, price);
        CurrencyCode currencyCode = price.getCurrency();
        // The plus sign is added before bolding, so it ends up inside the bold tags.
        if (addPlusSign) {
            priceString =  "+" + priceString;
        }

        // A missing currency shows as "?" rather than failing.
        if (currencyCode == null) {
            currency = "?";
        } else {
            currency = currencyCode.getSymbol();
        }

        String asterisks = getAsterisk(context, level);

        if (setTextBold) {
            // Wraps in HTML bold tags; the result only renders bold in a view that interprets
            // HTML.
            priceString = String.format("<b>%s</b>", priceString);
            currency = String.format("<b>%s</b>", currency);

        }

        // The resource string decides the order of price, currency symbol and marker.
        return context.getString(R.string.c_price_string, priceString, currency, asterisks);
    }

    /** Creates a String which combines the price based on a specified {@link Money} object and the relevant {@link Asterisks}
     * for prices which have "ab //price//" text before the price
     * @param context       to load string resources
     * @param price         the price you want to show
     * @return the formatted price string
     */
    public static String formatMoneyOf(Context context, Money price) {
        return formatMoneyOf(context, price, Asterisks.LEVEL_NONE);
    }

    /** Creates a String which combines the price based on a specified {@link Money} object and the relevant {@link Asterisks}
     * for prices which have "ab //price//" text before the price
     *@param context       to load string resources
     * @param price         the price you want to show
     * @param pLevel        of the {@link Asterisks}
     * @return the formatted price string
     */
    public static String formatMoneyOf(Context context, Money price, Asterisks pLevel) {
        return formatMoneyOf(context, price, pLevel, false, false);
    }

    /** Creates a String which combines the price based on a specified {@link Money} object and the relevant {@link Asterisks}
     * for prices which have "ab //price//" text before the price
     * @param context       to load string resources
     * @param price         the price you want to show
     * @param level         of the {@link Asterisks}
     * @param addPlusSign   add a "+" sign before the price
     * @return the formatted price string
     */
    public static String formatMoneyOf(Context context, Money price, Asterisks level, boolean addPlusSign) {
        return formatMoneyOf(context, price, level, addPlusSign, false);
    }

    /** Creates a String which combines the price based on a specified {@link Money} object and the relevant {@link Asterisks}
     * for prices which have "ab //price//" text before the price
     * @param context       to load string resources
     * @param price         the price you want to show
     * @param level         of the {@link Asterisks}
     * @param addPlusSign   add a "+" sign before the price
     * @param setTextBold   price is shown bold
     * @return the formatted price string
     */
    public static String formatMoneyOf(Context context, Money price, Asterisks level, boolean addPlusSign, boolean setTextBold) {
        // Same steps as formatMoney, but uses the "from" price template.
        CWMConfiguration cwmConfiguration = UIController.getInstance(context).getCEWE().getModule(CWMConfiguration.class);
        if (cwmConfiguration.getPhotoworldConfiguration().arePricesHidden()) {
            return "";
        }
        String currency;
        String priceString = preFormatMoney(context, price);
        CurrencyCode currencyCode = price.getCurrency();
        if (addPlusSign) {
            priceString =  "+" + priceString;
        }
        if (currencyCode == null) {
            currency = "?";
        } else {
            currency = currencyCode.getSymbol();
        }

        String asterisks = getAsterisk(context, level);

        if (setTextBold) {
            priceString = String.format("<b>%s</b>", priceString);
            currency = String.format("<b>%s</b>", currency);
        }

        // Differs from formatMoney only in this template resource.
        return context.getString(R.string.c_price_of_string, priceString, currency, asterisks);
    }

    /**
     * Splits a minor-unit amount into whole and cent parts, e.g. 1234 gives 12 and 34 and renders
     * as "12,34" with a comma decimal mark.
     */
    private static String preFormatMoney(Context context, Money priceMoney) {
        long priceLong = priceMoney.getValue();
        // Integer division truncates toward zero, so -50 gives a whole part of 0 and the minus
        // sign is added separately ("-0,50"); -150 gives "-1,50".
        int euro = (int) (priceLong / 100);
        // abs keeps the cents positive so the sign appears only on the whole part.
        int cent = (int) Math.abs(priceLong % 100);
        String sCent;
        // Pads to two digits, e.g. 5 cents becomes "05".
        sCent = cent < 10 ? "0" + cent : cent + "";

        return (priceLong < 0 && euro == 0 ? "-" : "") + euro + context.getString(R.string.c_price_decimalmark) + sCent;
    }

    /**
     * Formats as HH:MM:SS from one hour up, otherwise MM:SS; e.g. 3723000 ms gives "01:02:03" and
     * 65000 ms gives "01:05".
     */
    public static String formatMilliSecondsToReadableTime(long milliseconds) {
        String retval = "";

        // Each field subtracts the larger units, so minutes and seconds stay below 60.
        if (TimeUnit.MILLISECONDS.toHours(milliseconds) > 0) {
            retval += String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(milliseconds),
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
        } else {
            // Below one hour the minutes cannot reach 60, so two fields are enough.
            retval +=   String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
        }
        return retval;
    }

    /**
     * Creates from {@link DeliveryType} a human readable String
     * @return human readable String
     */
    public static String formatDeliveryType(Context context, CWResources cweResources, DeliveryType deliveryType) {
        String retval;
        try {
            // A null deliveryType throws here and is caught, returning an empty string.
            switch (deliveryType) {
                case ON_SITE:
                // ON_SITE and POINT_OF_SALES share one text that names the service provider
                // account.
                case POINT_OF_SALES:
                    retval = String.format(context.getString(R.string.delivery_format_point_of_sales), cweResources.getServiceProvider().getKeyaccountName());
                    break;
                case MAIL_ORDER:
                    retval = context.getString(R.string.delivery_format_mail_oder);
                    break;
                default:
                    // Unhandled types are logged and yield an empty string through the catch
                    // below.
                    throw new NotYetImplementedException("NOT )IMPLEMENTED(");

            }
        } catch (Exception e) {
            retval = "";
            Log.e(Formatter.class, e);
        }
        return retval;

    }

    /**
     * Creates from {@link ShipmentMethod} a human readable String
     * @return human readable String
     */
    public static String formatShipmentMethod(Context context, CWResources cweResources, ShipmentMethod shipmentMethod) {
        String retval;
        try {
            switch (shipmentMethod) {
                case STANDARD_DELIVERY:
                    retval = context.getString(R.string.delivery_format_mail_oder);
                    break;
                // Methods other than standard delivery take their names from the article provider.
                default: retval = cweResources.getArticleProvider().getNameForShipmentMethod(shipmentMethod);
                break;
            }
        } catch (Exception e) {
            retval = "";
            Log.e(Formatter.class, e);
        }
        return retval;
    }
}
