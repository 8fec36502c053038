/*
 * Converts Money amounts into euros using fixed per-currency multipliers. convertCurrency returns
 * the source unchanged when it is already in the target currency. Otherwise it accepts only EUR as
 * a target, picks the multiplier for the source currency and builds a new Money from the scaled
 * value. Any other target, or an unlisted source currency, raises NotYetImplementedException.
 */
package de.brilaro.core.i18n;

import de.brilaro.core.lang.NotYetImplementedException;

/**
 * This class is used for easy conversion from multiple currencies to Euro.
 */
public class CurrencyConverter {

	/**
	 * Each rate multiplies an amount in the source currency to give the euro amount in the same
	 * unit count, so one US dollar yields 0.9614 euros.
	 */
	private static final double US_DOLLAR_TO_EURO = 0.9614;

	private static final double BRITAIN_POUND_TO_EURO = 1.39116632;

	private static final double SWISS_FRANC_TO_EURO = 0.964811594;

	private static final double CZECH_KRONE_TO_EURO = 0.0364435243;

	private static final double NORWEGIAN_KRONE_TO_EURO = 0.117952611;

	private static final double POLISH_ZLOTY_TO_EURO = 0.249596503;

	private static final double BRAZILIAN_REAL_TO_EURO = 0.309395905;

	private static final double DANISH_KRONE_TO_EURO = 0.134041868;

	private static final double SWEDISH_KRONE_TO_EURO = 0.106920635;

	private static final double CROATIC_KUNA_TO_EURO = 0.131469473;

	private static final double SERBIC_DINAR_TO_EURO =  0.00827944988;

	private static final double ROMANIAN_LEU_TO_EURO = 0.226410858;

	private static final double HUNGARIAN_FORINT_TO_EURO = 0.00332827237;

	private static final double TURKISH_LIRA_TO_EURO = 0.340125144;

	private static final double CAD_DOLLAR_TO_EURO = 0.719;

	public static Money convertMoneyToEuro(Money m) {
		return convertCurrency(m, CurrencyCode.EUR);
	}

	public static Money convertCurrency(Money source, CurrencyCode to) {
		// Identity comparison is enough for enum constants; it lets USD to USD succeed without
		// reaching the switch, and the very same instance is returned.
		if (source.currency == to) {
			return source; // no conversion needed
		}

		double multiplicator;
		switch (to) {
		case EUR:
		{
			switch (source.currency) {
            case USD:
                multiplicator = US_DOLLAR_TO_EURO;
                break;
            case GBP:
                multiplicator = BRITAIN_POUND_TO_EURO;
                break;
            case CHF:
                multiplicator = SWISS_FRANC_TO_EURO;
                break;
            case CZK:
                multiplicator = CZECH_KRONE_TO_EURO;
                break;
            case NOK:
                multiplicator = NORWEGIAN_KRONE_TO_EURO;
                break;
            case PLN:
                multiplicator = POLISH_ZLOTY_TO_EURO;
                break;
            case BRL:
                multiplicator = BRAZILIAN_REAL_TO_EURO;
                break;
            case DKK:
                multiplicator = DANISH_KRONE_TO_EURO;
                break;
            case SEK:
                multiplicator = SWEDISH_KRONE_TO_EURO;
                break;
            case HRK:
                multiplicator = CROATIC_KUNA_TO_EURO;
                break;
            case CAD:
                multiplicator = CAD_DOLLAR_TO_EURO;
                break;
            case RSD:
                multiplicator = SERBIC_DINAR_TO_EURO;
                break;
            case RON:
                multiplicator = ROMANIAN_LEU_TO_EURO;
                break;
            case HUF:
                multiplicator = HUNGARIAN_FORINT_TO_EURO;
                break;
            case TRY:
                multiplicator = TURKISH_LIRA_TO_EURO;
				break;
            // EUR never arrives here because of the early return, so only UNKOWN reaches this
            // branch.
            default:
                throw new NotYetImplementedException("conversion from " + source.currency + " to EUR supported");
            }

			// The int cast truncates toward zero, so 1000 USD cents gives 1000 * 0.9614 = 961.4
			// and then 961 euro cents. moneyOf always tags the result as CENT, whatever subunit
			// the source had.
			return Money.moneyOf(to, (int)(source.getValue() * multiplicator));

		}
		default:
			// only conversion to EUR is supported
			throw new NotYetImplementedException("only conversion to "+CurrencyCode.EUR + " is implemented yet");
		}
	}

	
}
