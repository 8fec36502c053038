package de.torviria.xsvg.calendar;

import de.torviria.xsvg.CeWeComposedSVG;

import java.util.Date;

/**
 * A composed document for one calendar month.
 */
public interface CeWeCalendarSVG extends CeWeComposedSVG {

    int getMonth();

    int getYear();

    /**
     * Takes the month first. Implementations may order the arguments differently internally.
     */
    void setDate(int month, int year);

    /**
     * Retrieves the date that is connected with a click element.
     *
     * @param clickId id of the request click element
     * @return the date connected with a click element
     */
    Date findDayForClickId(String clickId);

}
