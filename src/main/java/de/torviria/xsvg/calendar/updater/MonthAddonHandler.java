/*
 * Shifts the calendar's year and month by a fixed number of months and hands the result to the
 * updater. Several handlers can each show a neighbouring month.
 */
package de.torviria.xsvg.calendar.updater;

/**
 * Shows the month which lies a fixed number of months after the calendar's month (negative: before), e.g. -1 for
 * the previous month; the year follows across year borders.
 */
final class MonthAddonHandler implements CalendarSetupHandler {
    private final int addon;

    private MonthAddonHandler(int addon) {
        this.addon = addon;
    }

    /**
     * @param addon the months to add to the calendar's month
     */
    static CalendarSetupHandler getHandler(int addon) {
        return new MonthAddonHandler(addon);
    }

    @Override
    public void setup(int year, int month, AbstractCalendarUpdater updater) {
        // Counts all months from year zero so the shift crosses year borders. For example, year Y,
        // month 0 with addon -1 gives Y*12 - 1, which is year Y-1, month 11.
        int months = year * 12 + month + addon;
        // floorDiv and floorMod keep the month in 0..11 even for a negative total, where / and %
        // would give a negative month.
        updater.setupCalculatedValues(Math.floorDiv(months, 12), Math.floorMod(months, 12));
    }

    @Override
    public String toString() {
        return "MonthAddonHandler(" + addon + ")";
    }
}
