/*
 * Fills list-style calendar elements for one month. Text keys produce the year, month names, day
 * names, day numbers, holiday names and images, and week numbers; keys ending in '_style' set the
 * element's class attribute instead. Per-day keys end in a two-digit, zero-based day index read
 * with lastTwoAsInt, and cal supplies that day's weekday, week of year and week of month, with -1
 * for indexes past the month's end. setupCalculatedValues recomputes cal; before that it holds the
 * month current at construction. getClickDay turns a 'clickday' key back into a Date.
 */
package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.HolidayTemplate;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

public class ListCalendarUpdater extends AbstractCalendarUpdater {

	/**
	 * Recomputed in place on every setupCalculatedValues call and read by update, updateStyle and
	 * getClickDay.
	 */
	private final ListCalendar cal;

	public ListCalendarUpdater(final Locale locale, final String prefix,
			ResourceProvider resources, CalendarSetupHandler setupHandler,
			Holidays holidays) {
		super(locale, prefix, resources, setupHandler, holidays);
		cal = new ListCalendar(locale);
	}

	@Override
	public void setupCalculatedValues(int year, int month) {
		// ListCalendar.setup throws IllegalArgumentException for year 0.
		cal.setup(year, month, getLocale());
	}

	@Override
	public void update(final Element element, String key) {
		// Style keys are tested first, so 'day05_style' gets a class and not the text of 'day05'.
		if (key.endsWith("_style")) {
			key = key.substring(0, key.length() - STYLE_LENGTH);
			updateStyle(element, key);
		} else if (key.equals("year_short")) {
			String yearS = Integer.toString(cal.getYear());
			yearS = yearS.substring(yearS.length() - 2);
			CalendarUpdater.setText(element, yearS);
		} else if (key.equals("year")) {
			CalendarUpdater.setText(element,
					Integer.toString(cal.getYear()));
		} else if (key.equals("month_full_uc")) {
			CalendarUpdater.setText(
					element,
					getValue("month.long." + cal.getMonth()).toUpperCase());
		} else if (key.equals("month_full")) {
			CalendarUpdater.setText(element,
					getValue("month.long." + cal.getMonth()));
		} else if (key.equals("month_short_uc")) {
			CalendarUpdater.setText(
					element,
					getValue("month.short." + cal.getMonth()).toUpperCase());
		} else if (key.equals("month_short")) {
			CalendarUpdater.setText(element,
					getValue("month.short." + cal.getMonth()));
		} else if (key.equals("month_number2d")) {
			int n = cal.getMonth() + 1;
			String nS = Integer.toString(n);
			if (n < 10) {
				nS = "0" + nS;
			}
			CalendarUpdater.setText(element, nS);
		} else if (key.equals("month_number")) {
			CalendarUpdater.setText(element,
					Integer.toString(cal.getMonth() + 1));
		} else if (key.startsWith("dayname_short_uc")) {
			// 'dayname_short_uc05' gives index 5, the sixth day; an index past the month's end has
			// weekday -1 and yields empty text.
			final int day = CalendarUpdater.lastTwoAsInt(key);
			final int dayOfWeek = cal.getDayOfWeek(day);
			CalendarUpdater.setText(
					element,
					dayOfWeek > 0 ? getValue("weekday.short." + dayOfWeek)
							.toUpperCase() : "");
		} else if (key.startsWith("dayname_uc")) {
			final int day = CalendarUpdater.lastTwoAsInt(key);
			final int dayOfWeek = cal.getDayOfWeek(day);
			CalendarUpdater.setText(
					element,
					dayOfWeek > 0 ? getValue("weekday.long." + dayOfWeek)
							.toUpperCase() : "");
		} else if (key.startsWith("dayname_short")) {
			final int day = CalendarUpdater.lastTwoAsInt(key);
			final int dayOfWeek = cal.getDayOfWeek(day);
			CalendarUpdater.setText(
					element,
					dayOfWeek > 0 ? getValue("weekday.short." + dayOfWeek)
							: "");
		} else if (key.startsWith("dayname")) {
			final int day = CalendarUpdater.lastTwoAsInt(key);
			final int dayOfWeek = cal.getDayOfWeek(day);
			CalendarUpdater.setText(
					element,
					dayOfWeek > 0 ? getValue("weekday.long." + dayOfWeek) : "");
		} else if (key.startsWith("day2d")) {
			final int day = CalendarUpdater.lastTwoAsInt(key);
			// 'day2d05' gives '06'; a negative index such as 'day2d-1' yields empty text without
			// touching cal.
			CalendarUpdater.setText(element, day >= 0 ? String.format("%02d",
					day + 1) : "");
		} else if (key.startsWith("day")) {
			final int day = CalendarUpdater.lastTwoAsInt(key);
			CalendarUpdater.setText(element,
					day >= 0 ? Integer.toString(day + 1) : "");
		}
		// Es werden alle Holiday-Namen auf einmal ueber '%s' ausgegeben!!!
		else if (key.equals("holidays")) {
			// Tested with equals before the 'holiday' prefix branch, which would otherwise read
			// 'holidays' as an indexed key.
			CalendarUpdater.setText(
					element,
					collectHolidaysOfMonth(cal.getYear(), cal.getMonth(),
							"%d: %s", " - "));
		} else if (key.startsWith("holiday")) {
			// In 'holiday053' the last digit 3 selects the fourth holiday name, and the remaining
			// 'holiday05' gives day 6, so only name indexes 0 to 9 can be addressed. The text is
			// empty when the day has fewer names.
			final int index = CalendarUpdater.lastAsInt(key);
			key = key.substring(0, key.length() - 1);
			final int day = CalendarUpdater.lastTwoAsInt(key) + 1;
			String holidayTextValue = "";
			if (day > 0
					&& getHolidays().hasHolidays(cal.getYear(), cal.getMonth(),
							day)) {
				final String[] readHolidayNames = getHolidays()
						.getHolidayNames(cal.getYear(), cal.getMonth(), day);
				if (index < readHolidayNames.length)
					holidayTextValue = readHolidayNames[index];
			}

			CalendarUpdater.setText(element, holidayTextValue);
		} else if (key.startsWith("imageholiday")) {
			// 'imageholiday05' looks up day 6. getURLPartOfImage cuts the value at the first '?',
			// and a blank result makes setImage hide the element with display:none.
			final int day = CalendarUpdater.lastTwoAsInt(key) + 1;

			String imageHolidayValue = "";
			if (day > 0) {
				imageHolidayValue = getHolidays().getHolidayImage(cal.getYear(),
						cal.getMonth(), day);
			}
			CalendarUpdater.setImage(element,
					CalendarUpdater.getURLPartOfImage(imageHolidayValue));
		} else if (key.equals("weekcaption_short")) {
			CalendarUpdater.setText(element, getValue("weekOfYear.short"));
		} else if (key.equals("weekcaption")) {
			CalendarUpdater.setText(element, getValue("weekOfYear.long"));
		} else if (key.startsWith("week")) {
			// Reached only after the exact 'weekcaption' keys. 'week05' shows the week of year of
			// day index 5, or empty text past the month's end.
			final int week = CalendarUpdater.lastTwoAsInt(key);
			final int weekOfYear = cal.getWeekOfYear(week);
			CalendarUpdater.setText(element,
					weekOfYear > 0 ? Integer.toString(weekOfYear) : "");
		}
	}

	private void updateStyle(final Element element, String key) {
		if (key.startsWith("dayname")) {
			final int day = CalendarUpdater.lastTwoAsInt(key);
			final int weekOfMonth = cal.getWeekOfMonth(day);

			final int dayOfWeek = cal.getDayOfWeek(day);
			String cssClassName;
			// A weekday of -1 for days outside the month falls into the weekday class before the
			// '_empty' suffix replaces the row number.
			switch (dayOfWeek) {
			case Calendar.SUNDAY:
				cssClassName = getPrefix() + "cal_dayname_sunday";
				break;
			case Calendar.SATURDAY:
				cssClassName = getPrefix() + "cal_dayname_saturday";
				break;
			default:
				cssClassName = getPrefix() + "cal_dayname_weekday";
				break;
			}
			cssClassName = getHolidayStyle(cssClassName, cal.getYear(),
					cal.getMonth(), day + 1, "cal_dayname_sunday");
			if (weekOfMonth >= 0) {
				// The week row of the month is appended, so with prefix 'lcm_' a Saturday in the
				// second row becomes 'lcm_cal_dayname_saturday1'.
				element.setAttribute("class", cssClassName + weekOfMonth);
			} else {
				element.setAttribute("class", cssClassName + "_empty");
			}
		} else if (key.startsWith("day")) {
			final int day = CalendarUpdater.lastTwoAsInt(key);
			final int weekOfMonth = cal.getWeekOfMonth(day);
			final int dayOfWeek = cal.getDayOfWeek(day);

			String cssClassName;
			switch (dayOfWeek) {
			case Calendar.SUNDAY:
				cssClassName = getPrefix() + "cal_sunday";
				break;
			case Calendar.SATURDAY:
				cssClassName = getPrefix() + "cal_saturday";
				break;
			default:
				cssClassName = getPrefix() + "cal_weekday";
				break;
			}

			cssClassName = getHolidayStyle(cssClassName, cal.getYear(),
					cal.getMonth(), day + 1, "cal_sunday");

			if (weekOfMonth >= 0) {
				element.setAttribute("class", cssClassName + weekOfMonth);
			} else {
				element.setAttribute("class", cssClassName + "_empty");
			}

		} else if (key.startsWith("holiday")) {
			// Uses the same key layout as the text branch. Holiday classes carry no prefix: CUSTOM
			// gives 'custom_event', WEEKEND 'bank_holiday', IMAGE an empty class, a null type
			// 'other_event', and any other type or a missing holiday 'no_event'.
			final int index = CalendarUpdater.lastAsInt(key);
			key = key.substring(0, key.length() - 1);
			final int day = CalendarUpdater.lastTwoAsInt(key) + 1;
			String cssClassName = "no_event";

			if (day > 0
					&& getHolidays().hasHolidays(cal.getYear(), cal.getMonth(),
							day)) {
				String[] readHolidayNames = getHolidays().getHolidayNames(
						cal.getYear(), cal.getMonth(), day);
				if (readHolidayNames.length > index) {
					HolidayTemplate.Type[] readHolidayTypes = getHolidays()
							.getHolidayTypes(cal.getYear(), cal.getMonth(), day);
					if (index < readHolidayTypes.length) {
						if (readHolidayTypes[index] == null)
							cssClassName = "other_event";
						else
							switch (readHolidayTypes[index]) {
							case CUSTOM:
								cssClassName = "custom_event";
								break;
							case WEEKEND:
								cssClassName = "bank_holiday";
								break;
							case IMAGE:
								cssClassName = "";
								break;
							default:
								cssClassName = "no_event";
								break;
							}
					}
				}
			}

			element.setAttribute("class", cssClassName);
		} else if (key.startsWith("week")) {
			int week = CalendarUpdater.lastTwoAsInt(key);
			String cssClassName;

			// negative Indizes werden um eine Woche (7 Tage) verschoben
			int weekOfMonth = week < 0 ? 0 : cal.getWeekOfMonth(week);
			// For example, 'week-3' parses to -3 and checks day index 4, with row number 0.
			week = week < 0 ? week + 7 : week;
			cssClassName = getPrefix() + "cal_week";

			// Only the element whose day starts a week gets a numbered row class, so each week row
			// is marked once; all other elements get '_empty'.
			if (cal.isFirstDayOfWeek(week)) {
				element.setAttribute("class", cssClassName + weekOfMonth);
			} else {
				element.setAttribute("class", cssClassName + "_empty");
			}
		}
	}

	@Override
	public Date getClickDay(String clickId) {
		// der Prefix ist hier bereits entfernt
		final int day = CalendarUpdater.lastTwoAsInt(clickId);
		final int weekOfMonth = cal.getWeekOfMonth(day);
		// Only days with week of month 0 or above yield a date, so days outside the month
		// return null. "clickday05" is the sixth day.
		if (weekOfMonth >= 0) {
			// The date uses the default time zone, and set() leaves the current time of day in
			// place, so only year, month and day are fixed.
			Calendar cal = Calendar.getInstance();
			cal.set(this.cal.getYear(), this.cal.getMonth(), day + 1);
			return cal.getTime();
		}
		return null;
	}
}
