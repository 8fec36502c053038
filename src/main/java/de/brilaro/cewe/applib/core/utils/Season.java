/*
 * Maps season strings to constants, and derives the current season and a Christmas window from the
 * device clock in the default Calendar time zone.
 */
package de.brilaro.cewe.applib.core.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public enum Season {
	SUMMER("summer"),
	WINTER("winter");

	/**
	 * Keyed by toString(), which here is the constant name, so fromString needs SUMMER while
	 * fromStringId needs summer. Both lookups are case-sensitive and return null for unknown text.
	 */
	private static final Map<String, Season> stringToEnum = new HashMap<>();
	private static final Map<String, Season> stringToWdyName = new HashMap<>();

	private String name;

	Season(String name) {
		this.name = name;
	}

	static { // Initialize map from seasonString to enum constant
		for (Season s: values()) {
			stringToEnum.put(s.toString(), s);
			stringToWdyName.put(s.name, s);
		}
	}

	public static Season fromString (String symbol) {
		return stringToEnum.get(symbol);
	}

	public static Season fromStringId(String id) {
		return stringToWdyName.get(id);
	}

	public String getName() {
		return name;
	}

	public static Season getCurrentSeason() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		Calendar calAfterWhichSummerEnds = Calendar.getInstance();
		// Calendar months start at 0, and set keeps the current seconds and milliseconds. Every
		// instant after this one up to the year change is WINTER; at the new year the boundary
		// moves a year on, so it is SUMMER again.
		calAfterWhichSummerEnds.set(year, 10, 1, 0, 0); // November, 1st
		Date currentDate = new Date();
		Date afterWhichSummerEnds = calAfterWhichSummerEnds.getTime();
		if(afterWhichSummerEnds.before(currentDate)) {
			return WINTER;
		} else {
			return Season.SUMMER;
		}
	}
	public static boolean isCoreChristmasSeason() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		Calendar calOpt = Calendar.getInstance();
		calOpt.set(year, 11, 6, 0, 0); // December, 6th
		Date currentDate = new Date();
		// Before the first bound the result is false; otherwise it is true while the second bound
		// is not before now, so the window closes just after that day begins.
		if(calOpt.getTime().after(currentDate)) {
			return false;
		}
		calOpt.set(year, 11, 26, 0, 0); // December, 26th
		return !calOpt.getTime().before(currentDate);
	}
}
