package de.torviria.xsvg.calendar.updater;

import java.util.Calendar;
import java.util.Locale;

/**
 * Per-day tables indexed by day of month minus one. 31 entries fit the longest month.
 */
public class ListCalendar {

	/**
	 * Jahr zu dem es gehoert
	 */
	private int year;

	private int month;
	private Locale locale;

	/**
	 * Anzmal der Tage, die im jetzigen Monat existieren
	 */
	private int daysOfMonth;

	/**
	 * Tage der Woche, fuer 0,1,2,3... Tage im Monat
	 */
	private int[] dayOfWeek = new int[31];

	/**
	 * Boolean fuer den 'FirstDayOfTheWeek' -> der erste Tage in der Woche
	 */
	private boolean[] firstDayOfWeek = new boolean[31];

	/**
	 * Kalenderwoche des Jahres fuer jeden Tag im Monat
	 */
	private int[] weekOfYear = new int[31];

	/**
	 * Zaehlt die Wochen des Monats
	 */
	private int[] weekOfMonth = new int[31];

	public ListCalendar(int year, int month, Locale locale) {
		setup(year, month, locale);
	}

	/**
	 * Defaults to the current month.
	 */
	public ListCalendar(Locale locale) {
		Calendar cal = Calendar.getInstance(locale);
		setup(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), locale);
	}

	public int getDayOfWeek(int day) {
		return dayOfWeek[day];
	}

	public int getMonth() {
		return month;
	}

	public int getWeekOfMonth(int day) {
		return weekOfMonth[day];
	}

	public int getWeekOfYear(int day) {
		return weekOfYear[day];
	}

	public int getYear() {
		return year;
	}

	/**
	 * Walks 31 days from the first of the month. Days past the month end get -1 in every table and
	 * are not counted. Week of month starts at 0 and grows whenever the week of year changes: if
	 * the first day is the last day of a locale week, day index 0 is week 0 and day index 1 is
	 * week 1.
	 */
	private void init() {

		Calendar cal = Calendar.getInstance(locale);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		// Locale dependent, so week boundaries and first-day flags follow the locale.
		int firstDayOfTheWeek = cal.getFirstDayOfWeek();

		daysOfMonth = 0;

		int lastWeek = -1;
		int week = -1;
		for (int i = 0; i < dayOfWeek.length; i++) {
			boolean isDay = cal.get(Calendar.MONTH) == month;
			dayOfWeek[i] = isDay ? cal.get(Calendar.DAY_OF_WEEK) : -1;
			weekOfYear[i] = isDay ? cal.get(Calendar.WEEK_OF_YEAR) : -1;
			firstDayOfWeek[i] = isDay ? (firstDayOfTheWeek == dayOfWeek[i])
					: false;
			if (weekOfYear[i] != lastWeek) {
				week++;
			}
			weekOfMonth[i] = isDay ? week : -1;
			lastWeek = weekOfYear[i];

			if (isDay) {
				daysOfMonth++;
			}

			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

	}

	public boolean isFirstDayOfWeek(int day) {
		return firstDayOfWeek[day];
	}

	public void setup(int year, int month, Locale locale) {
		this.year = year;
		this.month = month;
		this.locale = locale;

		// The fields are already assigned when year 0 is rejected, while the tables keep the
		// previous month.
		if (year == 0) {
			throw new IllegalArgumentException();
		}

		init();
	}

}
