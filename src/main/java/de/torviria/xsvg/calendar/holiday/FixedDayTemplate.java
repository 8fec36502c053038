/*
 * Template for a fixed date each year: the base day keeps the given calendar's year and sets the
 * stored month and day.
 */
package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;

public class FixedDayTemplate extends AbstractDayTemplate implements DayTemplate {

    /**
     * Passed straight to Calendar.MONTH, so it uses Calendar numbering where 0 is January.
     */
    private int month;
    private int day;

    public FixedDayTemplate(int month, int day) {
        this.month = month;
        this.day = day;
    }

    @Override
    protected Calendar getBaseInstance(Calendar calendar) {
        Calendar newCalendar = (Calendar) calendar.clone();
        newCalendar.set(Calendar.MONTH, month);
        newCalendar.set(Calendar.DAY_OF_MONTH, day);
        return newCalendar;
    }

}
