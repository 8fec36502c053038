/*
 * Root DS_Calendars element; holds every DS_Calendar entry as a DS_CalendarV1 in one list, with no
 * lookup of its own.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "DS_Calendars")
public class DS_CalendarsV1 {

    @ElementList(entry = "DS_Calendar")
    private List<DS_CalendarV1> designStyles;

    public List<DS_CalendarV1> getDesignStyles() {
        return designStyles;
    }

    public void setDesignStyles(List<DS_CalendarV1> designStyles) {
        this.designStyles = designStyles;
    }
}
