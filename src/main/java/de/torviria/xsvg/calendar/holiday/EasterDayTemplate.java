/*
 * Template whose base day is the given calendar's own date, cloned so the offset is added to a
 * copy rather than the caller's instance.
 */
package de.torviria.xsvg.calendar.holiday;

import java.util.Calendar;

public class EasterDayTemplate extends AbstractDayTemplate implements DayTemplate {

    @Override
    protected Calendar getBaseInstance(Calendar calendar) {
        return (Calendar) calendar.clone();
    }

}
