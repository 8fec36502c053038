/*
 * Fills cover elements with the year and month at both ends of a twelve-month span, and switches
 * CSS classes depending on whether that span crosses a year boundary. setupCalculatedValues fixes
 * both ends of the span. update then routes each key by its '_style' suffix or its 'start_' or
 * 'end_' prefix to text or class output. Until setupCalculatedValues runs, start and end both hold
 * the construction time, so the span reads as one year. No click day is ever resolved.
 */
package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

public class CoverCalendarUpdater extends AbstractCalendarUpdater {

	private Calendar start;
	private Calendar end;

	public CoverCalendarUpdater(final Locale locale, final String prefix,
			ResourceProvider resources, CalendarSetupHandler setupHandler) {
		super(locale, prefix, resources, setupHandler,
				Holidays.getBuiltInHolidays(null));
		start = Calendar.getInstance(locale);
		end = Calendar.getInstance(locale);
	}

	private boolean hasTwoYears() {
		return start.get(Calendar.YEAR) != end.get(Calendar.YEAR);
	}

	@Override
	public void setupCalculatedValues(int year, int month) {
		// The span starts on day 1 of the given zero-based month and ends 11 months later. For
		// example, year 2024 and month 1 give February 2024 to January 2025, and hasTwoYears is
		// true; month 0 ends in December of the same year.
		start.set(year, month, 1);
		end.set(year, month, 1);
		end.add(Calendar.MONTH, 11);
	}

	@Override
	public void update(Element element, String key) {
		if (key.endsWith("_style")) {
			key = key.substring(0, key.length() - STYLE_LENGTH);
			updateStyle(element, key);
		} else if (key.startsWith("start_")) {
			// 6 and 4 are the lengths of 'start_' and 'end_', so 'start_month_full' leaves
			// 'month_full'.
			key = key.substring(6);
			update(element, key, start);
		} else if (key.startsWith("end_")) {
			key = key.substring(4);
			update(element, key, end);
		}
	}

	private void update(Element element, String key, Calendar cal) {
		if (key.equals("year_short")) {
			String yearS = Integer.toString(cal.get(Calendar.YEAR));
			// Keeps the last two digits of the year, so 2025 gives '25'.
			yearS = yearS.substring(yearS.length() - 2);
			CalendarUpdater.setText(element, yearS);
		} else if (key.equals("year")) {
			CalendarUpdater.setText(element,
					Integer.toString(cal.get(Calendar.YEAR)));
		} else if (key.equals("month_full_uc")) {
			CalendarUpdater.setText(
					element,
					getValue("month.long." + cal.get(Calendar.MONTH))
							.toUpperCase());
		} else if (key.equals("month_full")) {
			CalendarUpdater.setText(element,
					getValue("month.long." + cal.get(Calendar.MONTH)));
		} else if (key.equals("month_short_uc")) {
			CalendarUpdater.setText(
					element,
					getValue("month.short." + cal.get(Calendar.MONTH))
							.toUpperCase());
		} else if (key.equals("month_short")) {
			CalendarUpdater.setText(element,
					getValue("month.short." + cal.get(Calendar.MONTH)));
		} else if (key.equals("month_number2d")) {
			int n = cal.get(Calendar.MONTH) + 1;
			String nS = Integer.toString(n);
			if (n < 10)
				nS = "0" + nS;
			CalendarUpdater.setText(element, nS);
		} else if (key.equals("month_number")) {
			CalendarUpdater.setText(element,
					Integer.toString(cal.get(Calendar.MONTH) + 1));
		}
	}

	private void updateStyle(Element element, String key) {
		if (key.startsWith("twoyears")) {
			// With the 'cov_' prefix the element gets 'cov_twoyears' when the span crosses a year
			// and 'cov_twoyears_empty' otherwise; the oneyear branch does the opposite.
			final String className = getPrefix() + "twoyears";
			if (hasTwoYears()) {
				element.setAttribute("class", className);
			} else {
				element.setAttribute("class", className + "_empty");
			}
		} else if (key.startsWith("oneyear")) {
			final String className = getPrefix() + "oneyear";
			if (!hasTwoYears()) {
				element.setAttribute("class", className);
			} else {
				element.setAttribute("class", className + "_empty");
			}
		}
	}

	@Override
	public Date getClickDay(String clickId) {
		return null;
	}
}
