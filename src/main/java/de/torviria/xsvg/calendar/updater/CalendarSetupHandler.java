package de.torviria.xsvg.calendar.updater;

/**
 * Decides which month a partial calendar updater shows when the calendar is set up for a year and month.
 */
public interface CalendarSetupHandler {
    /**
     * Sets the calculated values of the updater for the calendar's year and (zero-based) month.
     */
    void setup(int year, int month, AbstractCalendarUpdater updater);
}
