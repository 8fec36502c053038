/*
 * Fills an SVG calendar laid out as a block grid for one month, choosing what to write from each
 * element's id. It uses a BlockCalendar for the year, month, weekday columns, day cells and week
 * rows, and setupCalculatedValues moves that grid to the target month. update writes text, an
 * image reference or a class attribute, and ids ending in "_style" go to updateStyle. getClickDay
 * turns a day-cell id back into a Date.
 */
package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.HolidayTemplate;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Updates a SVG calendar according to a pre-set format.
 */
public class BlockCalendarUpdater extends AbstractCalendarUpdater {

    private final BlockCalendar cal;

    public BlockCalendarUpdater(Locale locale, String prefix,
                                ResourceProvider properties,
                                CalendarSetupHandler setupHandler,
                                Holidays holidays) {
        super(locale, prefix, properties, setupHandler, holidays);

        // The grid starts on the current month and shows another month only after
        // setupCalculatedValues.
        cal = new BlockCalendar(locale);
    }

    @Override
    public void setupCalculatedValues(int year, int month) {
        cal.setup(year, month, getLocale());
    }

    @Override
    public void update(Element element, String id) {

        // The branches are tested in order and the first match wins, so longer prefixes come
        // first. "dayname_short_uc" is checked before "dayname_uc", "dayname_short", "dayname",
        // "day2d" and "day", and "weekcaption" before "week". Example: "day21_style" is handled as
        // style id "day21". An id that matches no branch leaves the element unchanged.
        if (id.endsWith(STYLE_SUFFIX)) {
            updateStyle(element,
                    id.substring(0, id.length() - STYLE_LENGTH));

        } else if (id.equals("year_short")) {

            // A four-digit year keeps its last two digits.
            String year = Integer.toString(cal.getYear());
            CalendarUpdater.setText(element, year.substring(year.length() - 2));

        } else if (id.equals("year")) {

            CalendarUpdater.setText(element, Integer.toString(cal.getYear()));

        } else if (id.equals("month_full_uc")) {

            // Month keys use the zero-based month, so the first month reads "month.long.0".
            CalendarUpdater.setText(element,
                    getValue("month.long." + cal.getMonth()).toUpperCase());

        } else if (id.equals("month_full")) {

            CalendarUpdater.setText(element, getValue("month.long." + cal.getMonth()));

        } else if (id.equals("month_short_uc")) {

            CalendarUpdater.setText(element,
                    getValue("month.short." + cal.getMonth()).toUpperCase());

        } else if (id.equals("month_short")) {

            CalendarUpdater.setText(element, getValue("month.short." + cal.getMonth()));

        } else if (id.equals("month_number2d")) {

            // The month is shifted to one-based and padded, so month index 2 gives "03".
            int month = cal.getMonth() + 1;
            String str = Integer.toString(month);
            CalendarUpdater.setText(element, month < 10 ? "0" + str : str);

        } else if (id.equals("month_number")) {

            CalendarUpdater.setText(element, Integer.toString(cal.getMonth() + 1));

        } else if (id.startsWith("dayname_short_uc")) {

            // The index at the end of the id selects a grid column. The key uses that column's
            // Calendar weekday constant, e.g. "weekday.short.1" for a Sunday column.
            int dayIndex = CalendarUpdater.lastAsInt(id);
            CalendarUpdater.setText(element, getValue(
                    "weekday.short." + cal.getDayOfWeek(dayIndex)).toUpperCase());

        } else if (id.startsWith("dayname_uc")) {

            int dayIndex = CalendarUpdater.lastAsInt(id);
            CalendarUpdater.setText(element, getValue(
                    "weekday.long." + cal.getDayOfWeek(dayIndex)).toUpperCase());

        } else if (id.startsWith("dayname_short")) {

            int dayIndex = CalendarUpdater.lastAsInt(id);
            CalendarUpdater.setText(element,
                    getValue("weekday.short." + cal.getDayOfWeek(dayIndex)));

        } else if (id.startsWith("dayname")) {

            int dayIndex = CalendarUpdater.lastAsInt(id);
            CalendarUpdater.setText(element,
                    getValue("weekday.long." + cal.getDayOfWeek(dayIndex)));

        } else if (id.startsWith("day2d")) {

            // The column comes from the end of the id, and the week row from the id with its last
            // character removed.
            int dayIndex = CalendarUpdater.lastAsInt(id);
            int weekIndex = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));

            int day = cal.getDayOfMonth(weekIndex, dayIndex);
            // An empty cell (-1) gets no text, and day 7 is written as "07".
            CalendarUpdater.setText(element, day > 0 ? String.format("%02d", Integer.valueOf(day)) : "");

        } else if (id.startsWith("day")) {

            int dayIndex = CalendarUpdater.lastAsInt(id);
            int weekIndex = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));

            int day = cal.getDayOfMonth(weekIndex, dayIndex);
            CalendarUpdater.setText(element, day > 0 ? Integer.toString(day) : "");

        } else if (id.equals("holidays")) {

            // Lists every non-minor holiday of the month, e.g. "1: A - 6: B".
            CalendarUpdater.setText(element,
                    collectHolidaysOfMonth(cal.getYear(), cal.getMonth(),
                            "%d: %s", " - "));

        } else if (id.startsWith("holiday")) {

            // Three trailing indexes are read by dropping one more character each time. The third
            // from the end is passed first to getDayOfMonth, the second from the end second, and
            // the last selects which of that day's holiday names to show.
            int colIndex = CalendarUpdater.lastAsInt(id);
            int rowIndex = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));
            int dayIndex = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 2));

            String result = "";
            int day = cal.getDayOfMonth(dayIndex, rowIndex);
            if (day > 0 && getHolidays().hasHolidays(cal.getYear(),
                    cal.getMonth(), day)) {
                String[] names = getHolidays().getHolidayNames(cal.getYear(), cal.getMonth(),
                        day);
                // Uses all names of the day, including MINOR ones. An index past the last name
                // leaves the text empty.
                if (colIndex < names.length) {
                    result = names[colIndex];
                }
            }

            CalendarUpdater.setText(element, result);

        } else if (id.startsWith("imageholiday")) {

            int dayIndex = CalendarUpdater.lastAsInt(id);
            int weekIndex = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));

            int day = cal.getDayOfMonth(weekIndex, dayIndex);
            // An empty cell gets an empty image reference; otherwise the reference comes from the
            // day's holiday image.
            CalendarUpdater.setImage(element,
                    day > 0 ? CalendarUpdater.getURLPartOfImage(getHolidays().getHolidayImage(
                            cal.getYear(), cal.getMonth(), day)) : "");

        } else if (id.equals("weekcaption_short")) {

            CalendarUpdater.setText(element, getValue("weekOfYear.short"));

        } else if (id.equals("weekcaption")) {

            CalendarUpdater.setText(element, getValue("weekOfYear.long"));

        } else if (id.startsWith("week")) {

            // A week row with no days in the month (-1) gets no text.
            int rowIndex = CalendarUpdater.lastAsInt(id);
            int weekNumber = cal.getWeekOfYear(rowIndex);
            CalendarUpdater.setText(element, weekNumber > 0 ? Integer.toString(weekNumber) : "");
        }
    }

    private void updateStyle(Element element, String id) {

        if (id.startsWith("day")) {

            // Reads the column from the end of the id and the week row from the id minus its last
            // character.
            int dayIndex = CalendarUpdater.lastAsInt(id);
            int rowIndex = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));

            String defaultName;
            int day = cal.getDayOfWeek(dayIndex);
            // The base class follows the column's weekday, whatever the cell's date. Only Sunday
            // and Saturday columns get their own names.
            switch (day) {
                case Calendar.SUNDAY:
                    defaultName = getPrefix() + "cal_sunday";
                    break;
                case Calendar.SATURDAY:
                    defaultName = getPrefix() + "cal_saturday";
                    break;
                default:
                    defaultName = getPrefix() + "cal_weekday";
            }

            day = cal.getDayOfMonth(rowIndex, dayIndex);
            // On a holiday the class becomes "holiday " plus either the same name or, on a weekend
            // day, prefix plus "cal_sunday".
            defaultName = getHolidayStyle(defaultName, cal.getYear(), cal.getMonth(), day,
                    "cal_sunday");

            // The row number is appended after any holiday part. Example with prefix "p_": a
            // filled Saturday cell in row 2 gives "p_cal_saturday2", a weekday holiday in row 1
            // gives "holiday p_cal_weekday1", and an empty cell gives "p_cal_saturday_empty".
            if (day > 0) {
                element.setAttribute("class", defaultName + rowIndex);
            } else {
                element.setAttribute("class", defaultName + "_empty");
            }

        } else if (id.startsWith("holiday")) {

            int colIndex = CalendarUpdater.lastAsInt(id);
            int rowIndex = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));
            int dayIndex = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 2));
            String clazz;
            int day = cal.getDayOfMonth(dayIndex, rowIndex);
            // A class is picked only when the cell has a day, that day has holidays and the name
            // index exists. Otherwise the class is "no_event".
            if (day > 0
                    && getHolidays().hasHolidays(cal.getYear(), cal.getMonth(), day)
                    && getHolidays().getHolidayNames(cal.getYear(), cal.getMonth(), day).length
                    > colIndex) {
                HolidayTemplate.Type[] list = getHolidays().getHolidayTypes(cal.getYear(),
                        cal.getMonth(), day);
                // Maps the type at the same index: null to "other_event", CUSTOM to
                // "custom_event", WEEKEND to "bank_holiday", IMAGE to an empty class and any other
                // type to "no_event". A name without a type entry also gets "no_event".
                if (colIndex < list.length) {
                    if (list[colIndex] == null) {
                        clazz = CLASS_OTHER_EVENT;
                    } else {
                        switch (list[colIndex]) {
                            case CUSTOM:
                                clazz = CLASS_CUSTOM_EVENT;
                                break;
                            case WEEKEND:
                                clazz = CLASS_BANK_HOLIDAY;
                                break;
                            case IMAGE:
                                clazz = "";
                                break;
                            default:
                                clazz = CLASS_NO_EVENT;
                        }
                    }
                } else {
                    clazz = CLASS_NO_EVENT;
                }
            } else {
                clazz = CLASS_NO_EVENT;
            }
            element.setAttribute("class", clazz);
        } else if (id.startsWith("week")) {

            int rowIndex = CalendarUpdater.lastAsInt(id);
            String defaultName = getPrefix() + "cal_week";
            int weekOfYear = cal.getWeekOfYear(rowIndex);
            // Rows with a week number get "cal_week" plus the row index; rows with -1 get
            // "cal_week_empty", both after the prefix.
            if (weekOfYear > 0) {
                element.setAttribute("class", defaultName + rowIndex);
            } else {
                element.setAttribute("class", defaultName + "_empty");
            }
        }
    }

    @Override
    public Date getClickDay(String id) {

        // Uses the same id layout as the day cells: the column at the end, the week row before it.
        int dayIndex = CalendarUpdater.lastAsInt(id);
        int weekIndex = CalendarUpdater.lastAsInt(id.substring(0, id.length() - 1));

        int day = cal.getDayOfMonth(weekIndex, dayIndex);
        if (day > 0) {
            // Only year, month and day are set, so the time of day stays that of the current
            // moment in the default time zone. This local calendar hides the grid field, which is
            // why the grid is reached through this.cal. An empty cell returns null.
            Calendar cal = Calendar.getInstance();
            cal.set(this.cal.getYear(), this.cal.getMonth(), day);
            return cal.getTime();
        }
        return null;
    }
}
