/*
 * Serializer-mapped pair of from and to strings; nothing here looks them up or validates them.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Maps a content/rotation variant to another one.
 */
@Root(name = "redirect")
public class Redirect implements Serializable {
    @Attribute
    private String from;

    @Attribute
    private String to;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

}
