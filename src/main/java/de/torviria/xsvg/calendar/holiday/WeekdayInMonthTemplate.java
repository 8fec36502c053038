/*
 * Finds the n-th or last given weekday of a fixed month in the asked calendar's year. The first or
 * last day of the month is computed, then moved to the weekday.
 */
package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;

/**
 * The n-th (or last) weekday of a month, such as "first monday in may" or "last monday in may".
 */
public class WeekdayInMonthTemplate extends AbstractWeekdayBasedTemplate {
    /**
     * The count which stands for the last occurrence in the month.
     */
    static final int LAST = -1;

    private final int month;

    /**
     * @param dayOfWeek a Calendar.DAY_OF_WEEK value
     * @param month     zero-based, as Calendar.MONTH
     * @param count     0 for the first occurrence, 1 for the second, ..., -1 for the last
     */
    public WeekdayInMonthTemplate(int dayOfWeek, int month, int count) {
        super(dayOfWeek, count);
        this.month = month;
    }

    @Override
    protected Calendar getBaseInstance(Calendar calendar) {
        // The caller's calendar is cloned so that setting the day and month leaves it unchanged.
        Calendar day = (Calendar) calendar.clone();
        // Setting day 1 first keeps a calendar standing on the 31st from resolving into the
        // following month once a shorter month is set.
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.MONTH, month);
        if (getWeekCount() == LAST) {
            day.set(Calendar.DAY_OF_MONTH, day.getActualMaximum(Calendar.DAY_OF_MONTH));
            // The days back from the month's last day to the wanted weekday. For example, a last
            // day on Friday (6) with Monday (2) wanted gives (6 - 2 + 7) % 7 = 4 days back.
            int back = (day.get(Calendar.DAY_OF_WEEK) - getDayOfWeek() + 7) % 7;
            day.add(Calendar.DAY_OF_MONTH, -back);
        } else {
            // From the first of the month, goToWantedDay reaches the first match and adds the
            // count in weeks.
            goToWantedDay(day);
        }
        return day;
    }
}
