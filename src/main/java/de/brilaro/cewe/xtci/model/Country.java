/*
 * One country: a text id, a name and a zip pattern, all stored as plain attributes. There is no
 * logic beyond the getters and setters.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "country")
public class Country implements java.io.Serializable {

    /**
     * The id is a String here, unlike the numeric ids of other model classes.
     */
    @Attribute(name = "id")
    protected String id;

    @Attribute(name = "name")
    protected String name;

    /**
     * Kept as text only. Nothing in this class compiles or applies it.
     */
    @Attribute(name = "zip_pattern")
    protected String zipPattern;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZipPattern() {
        return zipPattern;
    }

    public void setZipPattern(String zipPattern) {
        this.zipPattern = zipPattern;
    }

}
