/*
 * Maps one page element: a layout name plus a default flag.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "page")
public class DS_CalendarPageV1 {

    /**
     * Read from the "default" attribute; DS_CalendarV1.getDefaultPage returns the first page in a
     * matching group whose flag is true.
     */
    @Attribute(name = "default")
    private boolean defaultLayout;

    @Attribute(name = "layout")
    private String layout;

    public boolean isDefaultLayout() {
        return defaultLayout;
    }

    public void setDefaultLayout(boolean defaultLayout) {
        this.defaultLayout = defaultLayout;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }
}
