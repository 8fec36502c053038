/*
 * One upload entry of an upload control response: the id as an attribute and the file name as a
 * wrapped child element, which is null when not set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "upload")
public class Upload implements java.io.Serializable {

    @Attribute(name = "id")
    protected int id;

    @Element(name = "filename", order = 2)
    protected InnerElementString filename;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public InnerElementString getFilename() {
        return filename;
    }

    public void setFilename(InnerElementString filename) {
        this.filename = filename;
    }

}
