/*
 * Holds the photopack entries of one photopacks element as a list of Photopack values, each with
 * an article id and the amount left on that pack.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.List;

/**
 * The photo packs (prepaid print contingents) of a user.
 */
@Root(name = "photopacks")
public class Photopacks implements java.io.Serializable {

    @ElementList(entry = "photopack", order = 1)
    protected List<Photopack> photopacks;

    public List<Photopack> getPhotopacks() {
        return photopacks;
    }

    public void setPhotopacks(List<Photopack> photopacks) {
        this.photopacks = photopacks;
    }
}
