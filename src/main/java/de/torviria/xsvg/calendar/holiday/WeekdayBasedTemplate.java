/*
 * Resolves a holiday as a weekday relative to another day template. The base template gives its
 * date for the asked calendar's year, then the inherited goToWantedDay moves that date to the
 * wanted weekday and week offset.
 */
package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;

/**
 * A weekday relative to another day, such as "sunday before easter" or "monday after may 1": the first such weekday
 * on or after the base day, moved by whole weeks (weekCount -1 gives the weekday strictly before the base day).
 */
public class WeekdayBasedTemplate extends AbstractWeekdayBasedTemplate {
    private final DayTemplate base;

    /**
     * @param dayOfWeek a Calendar.DAY_OF_WEEK value
     * @param weekCount the weeks to add after the first match on or after the base day
     * @param base      the day the weekday is relative to
     */
    public WeekdayBasedTemplate(int dayOfWeek, int weekCount, DayTemplate base) {
        super(dayOfWeek, weekCount);
        this.base = base;
    }

    @Override
    public boolean isValidFor(int year) {
        // A year is valid only when both this template's own rules and the base day apply, since
        // otherwise there is no base date to move from.
        return super.isValidFor(year) && base.isValidFor(year);
    }

    @Override
    protected Calendar getBaseInstance(Calendar calendar) {
        Calendar day = base.getInstance(calendar);
        // The move starts from the base day's own date, so a base that falls on the wanted weekday
        // is itself the first match.
        goToWantedDay(day);
        return day;
    }
}
