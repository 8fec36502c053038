/*
 * Serializer-mapped build information in which version and date are kept as raw attribute strings,
 * with no parsing.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Version information of the product catalog build.
 */
@Root(name = "build")
public class PhotofunBuild implements Serializable {
    @Attribute
    private String version;

    @Attribute
    private String date;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

}
