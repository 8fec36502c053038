/*
 * Holds one layout template read through serializer annotations. The root element "template"
 * carries id, collection and designElementId as attributes, and filter and layout as child
 * elements. Filter and Layout are not imported, so they resolve to this package's types, not the
 * construction-manual Layout. Only id, filter and layout have setters, so collection and
 * designElementId are read-only here.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A layout template: its id, the collection and design element it comes from, its filter values
 * and its layout.
 */
@Root(name = "template")
public class Template implements Serializable {
    @Attribute
    private String id;
    @Attribute
    private String collection;
    @Attribute
    private String designElementId;
    @Element
    private Filter filter;
    @Element
    private Layout layout;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCollection() {
        return collection;
    }

    public String getDesignElementId() {
        return designElementId;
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
