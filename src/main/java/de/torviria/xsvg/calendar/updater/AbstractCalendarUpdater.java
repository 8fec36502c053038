/*
 * Base for partial calendar updaters that keeps the locale, a style prefix, a resource provider,
 * holiday data and a setup handler for its subclasses. It lists a month's holidays without the
 * MINOR ones and can join that list into one string. It also derives a holiday style class for a
 * day and looks up localized strings, showing a visible marker when a key is missing. setup passes
 * the year, the month and this updater to the setup handler.
 */
package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.HolidayTemplate;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base calendar updater
 */
public abstract class AbstractCalendarUpdater implements PartialCalendarUpdater {
    public static final String CAL_ATTRIBUTE = "cal";
    public static final String CEWE_NS = "http://www.torviria.de/xsvg/1.0";

    public static final String CLASS_BANK_HOLIDAY = "bank_holiday";
    public static final String CLASS_CUSTOM_EVENT = "custom_event";
    public static final String CLASS_NO_EVENT = "no_event";
    public static final String CLASS_OTHER_EVENT = "other_event";
    public static final String STYLE_SUFFIX = "_style";
    /**
     * Length of "_style" (six characters), used by subclasses to cut the suffix off element ids.
     */
    static final int STYLE_LENGTH = STYLE_SUFFIX.length();
    private final CalendarSetupHandler setupHandler;
    private final Locale locale;
    private final String prefix;
    private final ResourceProvider properties;
    private final Holidays holidays;

    Locale getLocale() {
        return locale;
    }

    Holidays getHolidays() {
        return holidays;
    }

    ResourceProvider getProperties() {
        return properties;
    }

    public AbstractCalendarUpdater(Locale locale, String prefix,
                                   ResourceProvider properties,
                                   CalendarSetupHandler setupHandler,
                                   Holidays holidays) {
        this.setupHandler = setupHandler;
        this.locale = locale;
        // A null prefix becomes empty, so style names built as prefix plus name never contain
        // "null".
        this.prefix = prefix == null ? "" : prefix;
        this.properties = properties;
        this.holidays = holidays;
    }

    /**
     * Probes days 1 to 31 for every month. A holiday name is kept when the type at the same index
     * is not MINOR, and a name with no matching type entry is kept with a null type. Example:
     * names [A, B] with types [MINOR] yield only B, with type null.
     */
    protected List<MonthHoliday> collectHolidaysOfMonth(int year, int month) {
        List<MonthHoliday> result = new ArrayList<MonthHoliday>();

        for (int day = 1; day < 32; day++) {
            if (holidays.hasHolidays(year, month, day)) {
                HolidayTemplate.Type[] types
                        = holidays.getHolidayTypes(year, month, day);
                String[] names
                        = holidays.getHolidayNames(year, month, day);
                for (int counter = 0; counter < names.length; counter++) {
                    if (counter >= types.length
                            || types[counter] != HolidayTemplate.Type.MINOR) {

                        MonthHoliday holiday = new MonthHoliday();
                        holiday.day = day;
                        holiday.name = names[counter];
                        holiday.type
                                = counter < types.length ? types[counter] : null;
                        result.add(holiday);
                    }
                }
            }
        }

        return (result);
    }

    /**
     * Each holiday is rendered through format, with the day as the first argument and the name as
     * the second, and the results are joined with the separator. Example: "%d: %s" and " - " give
     * "3: A - 25: B". A month without holidays gives an empty string.
     */
    protected String collectHolidaysOfMonth(int year, int month,
                                            String format, String separator) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;

        for (MonthHoliday holiday : collectHolidaysOfMonth(year, month)) {
            if (first) {
                first = false;
            } else {
                builder.append(separator);
            }
            builder.append(
                    String.format(format, Integer.valueOf(holiday.day),
                            holiday.name));
        }

        return (builder.toString());
    }

    /**
     * A day without holidays keeps defaultName. A holiday on a weekend day switches to the prefix
     * plus sundayStyle, and every holiday gets "holiday " put in front. Example with prefix "p_":
     * "p_cal_weekday" on a weekend holiday becomes "holiday p_cal_sunday".
     */
    protected String getHolidayStyle(String defaultName, int year, int month,
                                     int day, String sundayStyle) {
        if (holidays.hasHolidays(year, month, day)) {
            if (holidays.isWeekendDay(year, month, day)) {
                defaultName = prefix + sundayStyle;
            }
            defaultName = "holiday " + defaultName;
        }
        return defaultName;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    protected String getValue(String key) {
        String result = properties.getString(key);

        // A missing key shows up in the output instead of failing. Example: locale de_DE and key
        // "month.long.0" give "de_DE?month.long.0?".
        return (result == null ? (locale + "?" + key + "?") : result);
    }

    @Override
    public void setup(int year, int month) {
        setupHandler.setup(year, month, this);
    }

    /**
     * One non-minor holiday of a month: its day number, name and type, where the type may be null.
     * toString renders it as "day: name type".
     */
    static class MonthHoliday {
        private int day;
        private String name;
        private HolidayTemplate.Type type;

        @Override
        public String toString() {
            return (String.format("%d: %s %s", Integer.valueOf(day), name, type));
        }
    }
}
