/*
 * Base for templates that move from a start date to a given weekday, then forward by a number of
 * whole weeks.
 */
package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;

public abstract class AbstractWeekdayBasedTemplate extends AbstractDayTemplate {

    private static final int DAYS_OF_WEEK = 7;

    private int dayOfWeek;
    private int weekCount;

    public AbstractWeekdayBasedTemplate(int dayOfWeek, int weekCount) {
        this.dayOfWeek = dayOfWeek;
        this.weekCount = weekCount;
    }

    int getDayOfWeek() {
        return dayOfWeek;
    }

    int getWeekCount() {
        return weekCount;
    }

    protected void goToWantedDay(Calendar calendar) {
        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Days forward to the wanted weekday, zero if already on it. Example: from Thursday (5) to
        // Monday (2), (2 + 7 - 5) % 7 = 4; weekCount then adds whole weeks.
        int difference = (dayOfWeek + DAYS_OF_WEEK - currentDayOfWeek) % DAYS_OF_WEEK;
        calendar.add(Calendar.DAY_OF_MONTH, difference + DAYS_OF_WEEK * weekCount);
    }

}
