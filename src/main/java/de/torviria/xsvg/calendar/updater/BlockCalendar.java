/*
 * Lays out one month as a grid of six weeks by seven days, with columns ordered from the locale's
 * first day of the week. Each setup call recomputes the column weekdays, the day number of every
 * cell and the week of year of every row. Cells outside the month and rows without days hold -1.
 * The month is zero-based, as in Calendar.MONTH.
 */
package de.torviria.xsvg.calendar.updater;

import java.util.Calendar;
import java.util.Locale;

public class BlockCalendar {

    private Locale locale;
    private int month;
    private int year;
    private int[][] days = new int[6][7];
    private int[] dayOfWeek = new int[7];
    private int[] weekOfYear = new int[6];

    public BlockCalendar(int year, int month, Locale locale) {
        setup(year, month, locale);
    }

    /**
     * Starts on the current year and month for the locale.
     */
    public BlockCalendar(Locale locale) {
        Calendar cal = Calendar.getInstance(locale);
        setup(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), locale);
    }

    public int getDayOfMonth(int weekIndex, int dayIndex) {
        return days[weekIndex][dayIndex];
    }

    public int getDayOfWeek(int dayIndex) {
        return dayOfWeek[dayIndex];
    }

    public int getMonth() {
        return month;
    }

    public int getWeekOfYear(int weekIndex) {
        return weekOfYear[weekIndex];
    }

    public int getYear() {
        return year;
    }

    private void init() {
        Calendar cal = Calendar.getInstance(locale);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        int firstDayOfWeek = cal.getFirstDayOfWeek();
        // Fills the column weekdays as Calendar constants, wrapping from SATURDAY to SUNDAY. With
        // MONDAY first, the columns read MONDAY through SATURDAY and then SUNDAY.
        for (int col = 0; col < 7; col++) {
            dayOfWeek[col] = firstDayOfWeek;
            if (firstDayOfWeek == Calendar.SATURDAY) {
                firstDayOfWeek = Calendar.SUNDAY;
            } else {
                firstDayOfWeek++;
            }
        }

        boolean start = false;
        boolean sameMonth = true;
        for (int row = 0; row < 6; row++) {
            boolean hasDays = false;
            int rowWeekOfYear = -1;
            for (int col = 0; col < 7; col++) {
                // Cells stay empty until the column's weekday equals the weekday of the 1st.
                // Example: with Monday first and the 1st on a Wednesday, row 0 starts with two -1
                // cells.
                if (!start) {
                    if (dayOfWeek[col] == cal.get(Calendar.DAY_OF_WEEK)) {
                        start = true;
                    }
                }

                if (start && sameMonth) {
                    days[row][col] = cal.get(Calendar.DAY_OF_MONTH);
                    hasDays = true;
                } else {
                    days[row][col] = -1;
                }

                // The row's week number is taken from its first filled day. The calendar advances
                // one day per filled cell, and the month check stops filling after the month's
                // last day. sameMonth never turns true again, so every later cell gets -1.
                if (start && sameMonth) {
                    if (rowWeekOfYear < 0) {
                        rowWeekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
                    }
                    cal.add(Calendar.DAY_OF_MONTH, 1);

                    if (cal.get(Calendar.MONTH) == month) {
                        sameMonth = true;
                    } else {
                        sameMonth = false;
                    }
                }
            }
            if (hasDays) {
                weekOfYear[row] = rowWeekOfYear;
            } else {
                weekOfYear[row] = -1;
            }
        }
    }

    /**
     * Replaces year, month and locale and rebuilds the whole grid, so the getters reflect only the
     * latest call.
     */
    public void setup(int year, int month, Locale locale) {
        this.year = year;
        this.month = month;
        this.locale = locale;

        init();
    }
}
