/*
 * Holds an effect id and its list of Kveffect parameter entries; clone produces a copy whose list
 * and entries are separate from the original's.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an effect.
 * 
 * kveffect is a list of effect parameters key-value.
 */
@Root(name = "effect")
public class Effect implements Serializable {

    @Attribute
    private long id;

    /**
     * May be null: the constructor leaves it unset, and setKveffects stores the given list itself
     * rather than a copy.
     */
    @ElementList(entry = "kveffect")
    private List<Kveffect> kveffects;

    public Effect() {
        // intentionally left empty
    }

    public long getId() {
        return id;
    }

    public void setId(long aId) {
        id = aId;

    }

    public List<Kveffect> getKveffects() {
        return kveffects;
    }

    public void setKveffects(List<Kveffect> aKveffects) {
        kveffects = aKveffects;
    }

    @Override
    public Effect clone() throws CloneNotSupportedException {
        Effect eff = new Effect();
        eff.id = id;
        // A null list stays null in the copy. Otherwise a new ArrayList receives each entry's
        // clone in the same order, so a change to either list does not reach the other.
        if (kveffects != null) {
            List<Kveffect> clones = new ArrayList<Kveffect>();
            for (Kveffect e : kveffects) {
                clones.add(e.clone());
            }
            eff.kveffects = clones;
        }
        return eff;
    }
}
