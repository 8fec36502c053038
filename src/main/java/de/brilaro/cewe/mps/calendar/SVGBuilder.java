/*
 * Walks an SVG DOM template depth-first and rewrites the text of every element that carries a cal
 * placeholder key, using a Context that precomputes the month's locale data once per call.
 * buildSVG resolves the locale and the holiday table and hands the root to fill. fill calls apply
 * on each keyed element; apply writes either a fixed value or splits the key into kind and number,
 * and setDay writes day numbers and appends weekend and holiday classes. The template is changed
 * in place, so filling the same document twice appends the classes again.
 */
package de.brilaro.cewe.mps.calendar;

import de.brilaro.cewe.ppm.CalendarSVGUtils;
import de.torviria.xsvg.calendar.holiday.Holidays;
import de.torviria.xsvg.calendar.updater.AbstractCalendarUpdater;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills a calendarium template (SVG) for one month. Text placeholders are elements with a
 * cewe:cal attribute; their text content is replaced:
 * <ul>
 * <li>year, cov_start_year: the year; cov_end_year: the year of the 12th month from the start</li>
 * <li>month: the month name, month_short: the short name, month_number: 1..12</li>
 * <li>weekday_N (N = 1..7): short weekday names in the locale's week order</li>
 * <li>day_N (N = 1..42): a 6x7 month grid starting on the locale's first day of the week; cells
 * outside the month become empty</li>
 * <li>date_N (N = 1..31): day N of a list layout, wday_N its short weekday name; days past the end
 * of the month become empty</li>
 * </ul>
 * Filled day elements get the class cal_saturday / cal_sunday appended, and with the holidays flag
 * bank_holiday on days with a holiday of type weekend ("red"), as the calendar updater marks them.
 */
public class SVGBuilder {

    /**
     * Local name of the placeholder attribute, looked up through
     * CalendarSVGUtils.getCeweAttribute.
     */
    public static final String ATTR_CAL = "cal";

    /** Holidays to mark; null: the built-in ones of the locale's country. */
    @Nullable
    private final Holidays holidayTable;

    public SVGBuilder() {
        this(null);
    }

    public SVGBuilder(@Nullable Holidays holidays) {
        this.holidayTable = holidays;
    }

    /**
     * Fills the template in place.
     *
     * @param template the SVG
     * @param locale   language of month and weekday names and first day of the week
     * @param year     the year
     * @param month    0..11
     * @param holidays whether holidays should be marked
     * @return the template
     */
    public Document buildSVG(Document template, Locale locale, int year, int month, boolean holidays) {
        // A null locale falls back to the JVM default, which then also decides the names and the
        // week start.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // With holidays off the table is null, so setDay never adds bank_holiday; otherwise the
        // table passed to the constructor takes precedence over the locale's built-in one.
        fill(template.getDocumentElement(), new Context(locale, year, month,
                !holidays ? null : holidayTable != null ? holidayTable : Holidays.getBuiltInHolidays(locale)));
        return template;
    }

    /**
     * Values shared by all placeholders of one call, computed once so the DOM walk does no
     * calendar setup per element.
     */
    private static final class Context {
        final Locale locale;
        final int year;
        final int month;
        final DateFormatSymbols symbols;
        final int firstDayOfWeek;
        final int daysInMonth;
        /** Weekday (Calendar.SUNDAY..) of the 1st. */
        final int weekdayOfFirst;
        @Nullable
        final Holidays holidays;

        Context(Locale locale, int year, int month, @Nullable Holidays holidays) {
            this.locale = locale;
            this.holidays = holidays;
            this.year = year;
            this.month = month;
            this.symbols = DateFormatSymbols.getInstance(locale);
            // clear() drops the current time fields so the calendar holds exactly the 1st of the
            // given month; the locale constructor supplies the first day of the week.
            GregorianCalendar c = new GregorianCalendar(locale);
            c.clear();
            c.set(year, month, 1);
            this.firstDayOfWeek = c.getFirstDayOfWeek();
            this.daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            this.weekdayOfFirst = c.get(Calendar.DAY_OF_WEEK);
        }

        /**
         * Rotates the weekday of the 1st forward by day - 1 within 1..7. Example: the 1st is a
         * Wednesday (4) and day is 5, so (3 + 4) % 7 + 1 = 1, Sunday. Callers pass only
         * 1..daysInMonth.
         */
        int weekdayOf(int day) {
            return (weekdayOfFirst - 1 + day - 1) % 7 + 1;
        }
    }

    /**
     * The element's own key is applied before its children are read, so children that
     * setTextContent has already replaced are never visited.
     */
    private void fill(Element e, Context ctx) {
        String key = CalendarSVGUtils.getCeweAttribute(e, ATTR_CAL);
        if (key != null) {
            apply(e, key, ctx);
        }
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element) {
                fill((Element) n, ctx);
            }
        }
    }

    private void apply(Element e, String key, Context ctx) {
        // Fixed keys are handled first. Keys that contain an underscore, such as cov_start_year,
        // must be listed here, or the numeric-suffix parse below would drop them.
        switch (key) {
            case "year":
            case "cov_start_year":
                e.setTextContent(Integer.toString(ctx.year));
                return;
            case "cov_end_year":
                // (month + 11) / 12 is 0 for January and 1 for any later month. Example: start
                // month 3 in year Y gives Y + 14 / 12 = Y + 1.
                e.setTextContent(Integer.toString(ctx.year + (ctx.month + 11) / 12));
                return;
            case "month":
                // getMonths() is indexed 0..11 like Calendar months, matching the month argument.
                e.setTextContent(ctx.symbols.getMonths()[ctx.month]);
                return;
            case "month_short":
                e.setTextContent(ctx.symbols.getShortMonths()[ctx.month]);
                return;
            case "month_number":
                e.setTextContent(Integer.toString(ctx.month + 1));
                return;
            default:
                break;
        }
        // Numbered keys are split at the last underscore, so "day_17" gives kind "day" and n 17.
        // No underscore, a leading underscore (sep <= 0) or a non-numeric suffix leaves the
        // element untouched.
        int sep = key.lastIndexOf('_');
        if (sep <= 0) {
            return;
        }
        int n;
        try {
            n = Integer.parseInt(key.substring(sep + 1));
        } catch (NumberFormatException ex) {
            return;
        }
        String kind = key.substring(0, sep);
        switch (kind) {
            case "weekday": {
                if (n < 1 || n > 7) {
                    return;
                }
                // Same rotation as weekdayOf, but starting at the week's first day. Example: in a
                // Monday-first week (2), n = 7 gives (1 + 6) % 7 + 1 = 1, Sunday.
                // getShortWeekdays() is indexed by these Calendar constants.
                int wd = (ctx.firstDayOfWeek - 1 + n - 1) % 7 + 1;
                e.setTextContent(ctx.symbols.getShortWeekdays()[wd]);
                return;
            }
            case "day": {
                if (n < 1 || n > 42) {
                    return;
                }
                // Counts the empty cells before the 1st; + 7 keeps the difference non-negative.
                // Example: the 1st is a Wednesday (4) in a Monday-first week, so (4 - 2 + 7) % 7 =
                // 2; day_3 shows 1, while day_1 and day_2 are blanked.
                int offset = (ctx.weekdayOfFirst - ctx.firstDayOfWeek + 7) % 7;
                int day = n - offset;
                setDay(e, day, ctx);
                return;
            }
            case "date":
                // No range check here because setDay blanks any n outside 1..daysInMonth.
                setDay(e, n, ctx);
                return;
            case "wday":
                // Days past the month's end, for example wday_31 in a 30-day month, become empty,
                // matching date_N.
                e.setTextContent(n >= 1 && n <= ctx.daysInMonth ? ctx.symbols.getShortWeekdays()[ctx.weekdayOf(n)] : "");
                return;
            default:
                break;
        }
    }

    private void setDay(Element e, int day, Context ctx) {
        // Out-of-month cells are set to empty text, so no template text is left in them.
        if (day < 1 || day > ctx.daysInMonth) {
            e.setTextContent("");
            return;
        }
        e.setTextContent(Integer.toString(day));
        int wd = ctx.weekdayOf(day);
        // The weekend classes follow Calendar's fixed Saturday and Sunday, not the locale's week
        // start.
        if (wd == Calendar.SUNDAY || wd == Calendar.SATURDAY) {
            addClass(e, wd == Calendar.SUNDAY ? "cal_sunday" : "cal_saturday");
        }
        // Checked independently of the weekend class, so one day can carry both classes.
        if (ctx.holidays != null && ctx.holidays.isWeekendDay(ctx.year, ctx.month, day)) {
            addClass(e, AbstractCalendarUpdater.CLASS_BANK_HOLIDAY);
        }
    }

    private static void addClass(Element e, String add) {
        String cls = e.getAttribute("class");
        // DOM getAttribute returns "" for a missing attribute. In that case the class is set
        // alone; otherwise it is appended after a space, with no check for duplicates.
        e.setAttribute("class", cls == null || cls.isEmpty() ? add : cls + " " + add);
    }
}
