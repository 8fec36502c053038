/*
 * Serializer-mapped page template with its name as an attribute and its filter and layout as
 * nested elements.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A page template: its name, the filter it is offered for and its layout.
 */
@Root(name = "template")
public class Template implements Serializable {
    @Attribute
    private String name;

    /**
     * Nested element; the getter returns whatever was deserialized or set, or null if neither
     * happened.
     */
    @Element
    private Filter filter;

    @Element
    private Layout layout;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

}
