/*
 * Answers per-day holiday questions (names, types, weekend flag, image name) by expanding holiday
 * templates into a year, month and day cache the first time a year is asked for. The static
 * factories build an instance from a built-in country list or from a file, and fall back to an
 * empty instance when a built-in list cannot be read. Every query first calls initialize(year).
 * That call computes Easter for the year and for the year before, places each template against
 * both, and stores only the days that fall inside the requested year. The year is marked as built
 * only after every template has been stored. clear and addAll change the template collection and
 * replace the cache, so later queries rebuild each year from the new templates.
 */
package de.torviria.xsvg.calendar.holiday;

import de.torviria.xsvg.calendar.holiday.HolidayTemplate.Type;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holiday lookup by date, built from holiday templates (some relative to Easter) and cached per year.
 */
public class Holidays {

    /**
     * Only templates of these types are returned by getCustomAndImageHolidayTemplates; templates
     * of any other type are skipped there.
     */
    private static final EnumSet<Type> CUSTOMIZABLE_EVENTS = EnumSet.of(Type.CUSTOM, Type.IMAGE);
    /**
     * Created once when the class loads and holds the moment of loading. It is passed as the
     * Easter argument where only the month and day of the resulting date are compared.
     */
    private static final Calendar DUMMY_EASTER = Calendar.getInstance();

    /**
     * Uses the first built-in list for the locale's country whose isCountryHolidays is true. With
     * a null locale or no such list, holidayList stays null and the overload returns an empty
     * instance.
     */
    public static Holidays getBuiltInHolidays(Locale locale) {
        BuildInHolidays holidayList = null;
        if (locale != null) {
            // just try to use the country variant and not the language variant
            String country = locale.getCountry();
            for (BuildInHolidays internalHolidays : BuildInHolidays.getHolidaysForCountry(country)) {
                if (internalHolidays.isCountryHolidays()) {
                    holidayList = internalHolidays;
                    break;
                }
            }
        }
        return getBuiltInHolidays(locale, holidayList);
    }

    /**
     * Unlike the built-in path, IO and parse errors reach the caller here.
     */
    public static Holidays parseHolidays(File holidaysFile, Locale locale) throws IOException, ParseException {
        Collection<HolidayTemplate> holidays = HolidayFileParser.parseHolidays(holidaysFile);
        return new Holidays(holidays, locale);
    }

    /**
     * A read or parse error is printed and swallowed, giving the same result as a null list or
     * null locale: an empty instance carrying the given locale.
     */
    public static Holidays getBuiltInHolidays(Locale locale, BuildInHolidays holidayList) {
        Collection<HolidayTemplate> holidays = null;
        if (locale != null && holidayList != null) {
            try {
                holidays = HolidayFileParser.parseBuildInHolidays(holidayList);
            } catch (IOException e) {
                e.printStackTrace();
                // if there is a file problem -> we show no holidays
            } catch (ParseException e) {
                e.printStackTrace();
                // if there is a parsing problem -> we show no holidays
            }
        }
        if (holidays == null) {
            return getEmptyHolidays(locale);
        }
        return new Holidays(holidays, locale);

    }

    /**
     * The list is mutable, so templates can still be added later through addAll.
     */
    public static Holidays getEmptyHolidays(Locale locale) {
        return new Holidays(new ArrayList<HolidayTemplate>(), locale);
    }

    /**
     * Held as passed to the constructor, so clear and addAll change that same collection in place.
     */
    private Collection<HolidayTemplate> templates;
    private Locale locale;
    /**
     * Filled lazily by initialize and replaced whenever the templates change, so years built
     * earlier are recomputed.
     */
    private YearCache cache = new YearCache();

    public void clear() {
        templates.clear();
        cache = new YearCache();
    }

    public void addAll(Holidays other) {
        // The other instance's locale replaces this one and is used by every later Easter
        // computation.
        this.locale = other.locale;
        templates.addAll(other.templates);
        cache = new YearCache();
    }

    public Holidays(Collection<HolidayTemplate> templates, Locale locale) {
        this.templates = templates;
        this.locale = locale;

    }

    /**
     * Returns null for a day without holidays, while getHolidayTypes returns an empty array. IMAGE
     * templates never appear here because DayCache keeps them apart.
     */
    public String[] getHolidayNames(int year, int month, int day) {
        initialize(year);
        return cache.getHolidayNames(year, month, day);
    }

    public Type[] getHolidayTypes(int year, int month, int day) {
        initialize(year);
        return cache.getHolidayTypes(year, month, day);
    }

    /**
     * True only when at least one non-IMAGE template covers the day.
     */
    public boolean hasHolidays(int year, int month, int day) {
        initialize(year);
        return cache.hasHolidays(year, month, day);
    }

    private void initialize(int year) {
        // The unsynchronized check avoids the lock for years already built, and the second check
        // inside the lock keeps two threads from building the same year. With no templates nothing
        // is cached, so every query answers as for a day without holidays.
        if (!templates.isEmpty() && !cache.containsYear(year)) {
            synchronized (this) {
                if (cache.containsYear(year)) {
                    return;
                }
                Calendar easter = EasterComputation.computeEaster(year, locale);
                // A holiday that starts late in the previous year can run into this one. Its
                // instance is walked by putDays, which keeps only the days in the requested year.
                Calendar previousEaster = EasterComputation.computeEaster(year - 1, locale);

                for (HolidayTemplate template : templates) {

                    // A null instance means the template yields no date for this Easter, and it is
                    // skipped for this year.
                    Calendar date = template.getInstance(easter);
                    if (date != null) {
                        int tyear = date.get(Calendar.YEAR);
                        // A template must land in the requested year; its start date is checked,
                        // so a multi-day holiday may still run past the year end, and only its
                        // days inside the requested year are stored.
                        if (tyear != year) {
                            throw new IllegalStateException(String.format("date of holiday '%s' in the wrong year: was %d, expected %d", template.getName(), tyear, year));
                        }
                        // A holiday of length n fills n consecutive days, e.g. length 3 from 30
                        // December stores 30 and 31 December here and 1 January under the next
                        // year, taken from the previous year's instance below.
                        putDays(year, template, date);
                    }
                    // An instance lying entirely in the previous year adds nothing, because
                    // putDays filters by year.
                    Calendar previous = template.getInstance(previousEaster);
                    if (previous != null) {
                        putDays(year, template, previous);
                    }
                }
                // If the wrong-year exception above is thrown, this line is not reached, so the
                // next query for that year runs the loop again.
                cache.setYearInitialized(year);
            }
        }
    }

    /**
     * Moves the passed Calendar forward one day per step, so afterwards it points to the day after
     * the holiday. A length of zero or less stores nothing.
     */
    private void putDays(int year, HolidayTemplate template, Calendar date) {
        for (int i = 0; i < template.getLength(); i++) {
            if (date.get(Calendar.YEAR) == year) {
                cache.put(year, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), template);
            }
            date.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * True only when a WEEKEND-type template covers the day; IMAGE templates are not counted.
     */
    public boolean isWeekendDay(int year, int month, int day) {
        initialize(year);
        return cache.isWeekendDay(year, month, day);
    }

    /**
     * Returns the name of the IMAGE template on that day, or null. A later image template for the
     * same day replaces the earlier one.
     */
    public String getHolidayImage(int year, int month, int day) {
        initialize(year);
        return cache.getHolidayImage(year, month, day);
    }

    /**
     * Ignores the year and matches only the Calendar month, counted from 0, and the day of month.
     */
    public List<HolidayTemplate> getCustomAndImageHolidayTemplates(int month, int day) {
        List<HolidayTemplate> names = new ArrayList<HolidayTemplate>();
        for (HolidayTemplate template : templates) {
            if (CUSTOMIZABLE_EVENTS.contains(template.getType())) {
                Calendar date = template.getInstance(DUMMY_EASTER);
                if (date.get(Calendar.MONTH) == month && date.get(Calendar.DAY_OF_MONTH) == day) {
                    names.add(template);
                }
            }

        }
        return names;
    }

    /**
     * Top of a three-level cache: year to MonthCache to DayCache.
     */
    private static class YearCache {

        private Map<Integer, MonthCache> holidays = new HashMap<Integer, MonthCache>();
        /**
         * A year is listed here even when it produced no entries, so empty years are not rebuilt.
         * The lookup scans this list linearly.
         */
        private Collection<Integer> holidaysInitialized = new ArrayList<Integer>();

        boolean containsYear(int year) {
            return holidaysInitialized.contains(year);
        }

        String[] getHolidayNames(int year, int month, int day) {
            if (hasHolidays(year, month, day)) {
                return holidays.get(year).getHolidayNames(month, day);
            }
            return null;
        }

        Type[] getHolidayTypes(int year, int month, int day) {
            if (hasHolidays(year, month, day)) {
                return holidays.get(year).getHolidayTypes(month, day);
            }
            return new Type[0];
        }

        boolean hasHolidays(int year, int month, int day) {
            return holidays.containsKey(year) && holidays.get(year).hasHolidays(month, day);
        }

        /**
         * Creates the MonthCache for a year the first time a day is stored in it.
         */
        void put(int year, int month, int day, HolidayTemplate template) {
            MonthCache holidays = this.holidays.get(year);
            if (holidays == null) {
                this.holidays.put(year, holidays = new MonthCache());
            }
            holidays.put(month, day, template);
        }

        public boolean isWeekendDay(int year, int month, int day) {
            if (this.holidays.containsKey(year)) {
                return this.holidays.get(year).isWeekendDay(month, day);
            }
            return false;
        }

        public String getHolidayImage(int year, int month, int day) {
            if (holidays.containsKey(year)) {
                return holidays.get(year).getHolidayImage(month, day);
            }
            return null;
        }

        public void setYearInitialized(int year) {
            holidaysInitialized.add(year);
        }
    }

    /**
     * Keys are Calendar month numbers, counted from 0.
     */
    private static class MonthCache {
        private Map<Integer, DayCache> holidays = new HashMap<Integer, DayCache>();

        String[] getHolidayNames(int month, int day) {
            if (hasHolidays(month, day)) {
                return holidays.get(month).getHolidayNames(day);
            } else {
                return null;
            }
        }

        Type[] getHolidayTypes(int month, int day) {
            if (hasHolidays(month, day)) {
                return holidays.get(month).getHolidayTypes(day);
            } else {
                return new Type[0];
            }
        }

        boolean hasHolidays(int month, int day) {
            return holidays.containsKey(month) && holidays.get(month).hasHolidays(day);
        }

        void put(int month, int day, HolidayTemplate template) {
            DayCache holidays = this.holidays.get(month);
            if (holidays == null) {
                this.holidays.put(month, holidays = new DayCache());
            }
            holidays.put(day, template);
        }

        public boolean isWeekendDay(int month, int day) {
            if (this.holidays.containsKey(month)) {
                return this.holidays.get(month).isWeekendDay(day);
            }
            return false;
        }

        public String getHolidayImage(int month, int day) {
            if (holidays.containsKey(month)) {
                return holidays.get(month).getHolidayImage(day);
            }
            return null;
        }

    }

    private static class DayCache {

        /**
         * Non-image templates per day, kept sorted. Image templates go only into holidayImage, at
         * most one per day.
         */
        private Map<Integer, List<HolidayTemplate>> holidays = new HashMap<Integer, List<HolidayTemplate>>();
        private Map<Integer, HolidayTemplate> holidayImage = new HashMap<Integer, HolidayTemplate>();

        String[] getHolidayNames(int day) {
            List<HolidayTemplate> templates = holidays.get(Integer.valueOf(day));
            if (templates != null) {
                String[] result = new String[templates.size()];
                int i = 0;
                Iterator<HolidayTemplate> iterator = templates.iterator();
                while (iterator.hasNext()) {
                    result[i++] = iterator.next().getName();
                }
                return result;
            }
            return null;
        }

        Type[] getHolidayTypes(int day) {
            List<HolidayTemplate> templates = holidays.get(Integer.valueOf(day));
            if (templates != null) {
                Type[] result = new Type[templates.size()];
                for (int i = 0; i < templates.size(); i++) {
                    result[i] = templates.get(i).getType();
                }
                return result;
            }
            return new Type[0];
        }

        boolean isWeekendDay(int day) {
            Type[] types = getHolidayTypes(day);
            for (Type type : types) {
                if (type == Type.WEEKEND) {
                    return true;
                }
            }
            return false;
        }

        boolean hasHolidays(int day) {
            return holidays.containsKey(day);
        }

        /**
         * The sort index is the arrival position before sorting; for example, the second template
         * for a day gets 1. The same template object is stored for every day and year it covers,
         * so each put overwrites that index before the list is sorted with HolidayTemplate's
         * ordering.
         */
        void put(int day, HolidayTemplate template) {
            if (template.getType() == Type.IMAGE) {
                holidayImage.put(day, template);
            } else {
                List<HolidayTemplate> templid = holidays.get(day);
                if (templid == null) {
                    holidays.put(day, templid = new ArrayList<HolidayTemplate>(1));
                }
                template.setSortIndex(templid.size());
                templid.add(template);
                Collections.sort(templid);
            }
        }

        public String getHolidayImage(int day) {
            HolidayTemplate template = holidayImage.get(day);
            String imageName = null;
            if (template != null) {
                imageName = template.getName();
            }
            return imageName;
        }
    }
}
