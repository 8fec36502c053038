/*
 * Wraps another day template and moves its date forward to a target weekday when it falls on a
 * trigger weekday. Validity and length are taken over from the wrapped template.
 */
package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;

/**
 * Moves a day which falls on a certain weekday to the next given weekday, such as "shift to monday if sunday".
 * Days on other weekdays stay.
 */
public class WeekdayShift extends AbstractDayTemplate {
    private static final int DAYS_OF_WEEK = 7;

    private final DayTemplate template;
    private final int dayOfWeek;
    private final int ifDayOfWeek;

    /**
     * @param template    the day to shift
     * @param dayOfWeek   the Calendar.DAY_OF_WEEK to shift to
     * @param ifDayOfWeek the Calendar.DAY_OF_WEEK on which the day is shifted
     */
    public WeekdayShift(DayTemplate template, int dayOfWeek, int ifDayOfWeek) {
        this.template = template;
        this.dayOfWeek = dayOfWeek;
        this.ifDayOfWeek = ifDayOfWeek;
        // The shifted day spans as many days as the wrapped one.
        setLength(template.getLength());
    }

    @Override
    public boolean isValidFor(int year) {
        // Valid only where the wrapped template also gives a day.
        return super.isValidFor(year) && template.isValidFor(year);
    }

    @Override
    protected Calendar getBaseInstance(Calendar calendar) {
        Calendar day = template.getInstance(calendar);
        if (day.get(Calendar.DAY_OF_WEEK) == ifDayOfWeek) {
            // The days forward from the trigger weekday to the target weekday. For example, Sunday
            // (1) shifted to Monday (2) gives (2 - 1 + 7) % 7 = 1. Equal weekdays give 0, which
            // becomes a full week, so the day still moves.
            int forward = (dayOfWeek - ifDayOfWeek + DAYS_OF_WEEK) % DAYS_OF_WEEK;
            day.add(Calendar.DAY_OF_MONTH, forward == 0 ? DAYS_OF_WEEK : forward);
        }
        return day;
    }
}
