package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Computes the Easter Sunday date for a year with integer arithmetic.
 */
public final class EasterComputation {

    private EasterComputation() {

    }

    public static Calendar computeEaster(int year, Locale locale) {
        Calendar result = Calendar.getInstance(locale);
        // The arithmetic assumes Gregorian rules, so other calendar systems are refused.
        if (!(result instanceof GregorianCalendar)) {
            throw new IllegalStateException("Can not compute easter for a calendar that is no GregorianCalendar.");
        }

        // first we need the century
        int century = year / 100;

        // solar correction
        int solarCorrection = (3 * century + 3) / 4;

        // Epact (Mondalter)
        int term = solarCorrection + 15 - (8 * century + 13) / 25;
        int lunarCycle = year % 19;
        int epact = (19 * lunarCycle + term) % 30;

        // day of the paschal full moon, counted from the 1st of march
        int correction = epact / 29;
        int outerTerm = epact + 21 - (correction + (epact / 28 - correction) * (lunarCycle / 11));

        // first sunday in march
        int firstSunday = 7 - (year / 4 + year + (2 - solarCorrection)) % 7;

        // distance from the full moon to the following sunday
        int easterWeekday = 7 - (outerTerm - firstSunday) % 7;

        // compute the easter date in the default calendar
        result.set(year, Calendar.MARCH, outerTerm + easterWeekday);

        return result;
    }

    /**
     * Prints the Easter dates from 2001 to 2020, formatted as day.month.year.
     */
    public static void printDebugOutput() {
        for (int year = 2001; year < 2021; year++) {
            Calendar cal = computeEaster(year, Locale.GERMANY);
            System.out.printf("%d.%d.%d%n", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.YEAR));
        }
    }

}
