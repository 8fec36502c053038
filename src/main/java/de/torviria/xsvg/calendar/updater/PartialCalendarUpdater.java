package de.torviria.xsvg.calendar.updater;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * One updater per calendar part; the call order is setup, then setupCalculatedValues, then update.
 */
@SuppressWarnings("UnusedDeclaration")
public interface PartialCalendarUpdater {
    /**
     * Prefix of the element ids this updater handles; update() receives the matching prefix.
     */
    String getPrefix();

    /**
     * Setup all values, may be GUI related, necessary to get the {@link #update} running
     *
     * @note Do to relevant calculations in {@link #setupCalculatedValues}.
     */
    void setup( int mmWidth, int mmHeight );

    /**
     * Make calculations based on the setup() values.
     * Do size related calculations. mmWidth/Height may also be calculated inside the updater, if you need them.
     *
     * @note Note that this method must be called before update() is called.
     */
    void setupCalculatedValues( int mmWidth, int mmHeight );

    /**
     * Updates all texts, rectangles and paths that belongs to the
     * update(). Is called by the updater id matches getPrefix();
     */
    void update( Element template, String prefix );

    /**
     * Returns the clicked day for the given classes of the clicked element.
     */
    Date getClickDay( String classes );
}
