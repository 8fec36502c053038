/*
 * Wraps the list of Surrounding entries that Product keeps in its surroundings field, with each
 * child entry named surrounding becoming one list element.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "surroundings")
public class Surroundings implements Serializable
{
    @ElementList(entry = "surrounding")
    private List<Surrounding> surroundings;

    public List<Surrounding> getSurroundings()
    {
        return surroundings;
    }

    public void setSurroundings(List<Surrounding> surroundings)
    {
        this.surroundings = surroundings;
    }

}
