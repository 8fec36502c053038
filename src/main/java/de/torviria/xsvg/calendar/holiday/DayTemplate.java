package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;

/**
 * Describes a recurring day, such as a fixed date or one relative to Easter or a weekday. It
 * carries an offset, a length in days and an optional validity year.
 */
public interface DayTemplate {

    /**
     * Offsets add up when called repeatedly.
     */
    void addOffset(int days);

    /**
     * This function computes the day that is represented by this template in a given year. It also returns a
     * calendar instance in order to give users the chance make further calculations based on the computed day. It
     * returns null if the template is not valid for the year.
     *
     * @param forYear
     *            Calendar instance of the year which you want to compute
     *
     * @return Calendar instance of date that is defined by template and year. Or null if not valid.
     */
    Calendar getInstance(Calendar forYear);

    /**
     * Gets the length in days how long the day including offset is. Example: You want to display spring holiday from
     * 1st to 7th and and also need the events easter and easter friday. You create one template for easter and add an
     * offset of to this template for the easter friday. If the length of easter is set to 7 days, it will also display
     * easter friday, easter saturday and so on.
     *
     * @return length of the current day
     */
    int getLength();

    /**
     * Sets the length of the day in calendar days. Note that one calendar day can be for example 24 hours. It can also
     * be more than one day if for example DST is in action. After some miliseconds after midnight the hour jumps from
     * 2 to 3 which is decreasing the overall miliseconds in this day. Looking on the timestamp in right before and
     * right after the jump will show also that 1 hour could have passed.
     *
     * @param length
     *            in days
     */
    void setLength(int length);

    /**
     * True when the template has no year limit or the year matches its validity year.
     */
    boolean isValidFor(int year);

    /**
     * Sets the year in which the template is valid. Set to VALID_EVERY_YEAR in order to display this template each
     * year.
     *
     * @param validityYear
     *            the year the template is valid for
     */
    void setValidityYear(int validityYear);

}
