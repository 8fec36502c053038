/*
 * Serializer-mapped list of spine entries, each read from a spine child element.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The spine definitions of an album, one per page count.
 */
@Root(name = "spines")
public class Spines implements Serializable {
    @ElementList(entry = "spine")
    private List<Spine> spines;

    /**
     * Returns the stored list itself, which may be null; changes made to it change this object.
     */
    public List<Spine> getSpines() {
        return spines;
    }

    public void setSpines(List<Spine> spines) {
        this.spines = spines;
    }

}
