/*
 * Base for holiday templates. Subclasses locate a base day in the year of a given calendar, and
 * this class shifts it by an accumulated day offset, returns null for years it is not valid in,
 * and holds a display length defaulting to one day.
 */
package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;

public abstract class AbstractDayTemplate implements DayTemplate {

    /**
     * Sentinel for no year restriction, distinct from any real year passed to isValidFor.
     */
    public final static int VALID_EVERY_YEAR = Integer.MIN_VALUE;
    private int offset = 0;
    private int length = 1;
    private int validityYear = VALID_EVERY_YEAR;

    @Override
    public boolean isValidFor(int year) {
        return validityYear == VALID_EVERY_YEAR || validityYear == year;
    }

    @Override
    public void addOffset(int days) {
        // Offsets accumulate: addOffset(-2) followed by addOffset(1) shifts by -1 day.
        this.offset += days;
    }

    @Override
    public Calendar getInstance(Calendar calendar) {
        if (!isValidFor(calendar.get(Calendar.YEAR))) {
            return null;
        }

        Calendar newCalendar = getBaseInstance(calendar);

        // Calendar.add carries over into month and year, e.g. March 31 plus 1 gives April 1.
        newCalendar.add(Calendar.DAY_OF_MONTH, offset);
        return newCalendar;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public void setValidityYear(int validityYear) {
        this.validityYear = validityYear;
    }

    protected abstract Calendar getBaseInstance(Calendar calendar);

}
