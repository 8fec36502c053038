/*
 * Wrapper for the styles element; its list of style entries is what every style lookup in
 * DS_CalendarV1 iterates.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "styles")
public class DS_CalendarStylesV1 {

    @ElementList(entry = "style")
    private List<DS_CalendarStyleV1> styles;

    public List<DS_CalendarStyleV1> getStyles() {
        return styles;
    }

    public void setStyles(List<DS_CalendarStyleV1> styles) {
        this.styles = styles;
    }
}
