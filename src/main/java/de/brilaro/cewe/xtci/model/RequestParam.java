/*
 * Maps a request_param element: the name is an attribute and the value is the element's text
 * content. The two-argument constructor sets both in one step, while the empty one leaves both
 * null for the setters to fill.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "request_param")
public class RequestParam implements java.io.Serializable {

    @Attribute(name = "name")
    protected String name;

    @Text
    protected String value;

    public RequestParam() {
    }

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
