package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * When a photo gets rotated within a calendar all the adopted pages need to know their redirections if the calendar
 * gets rotated itself.
 * <p/>
 * Example: Page "Statement" points to following rotation redirections to Statement2, Statement3, ...<br>
 * <code>
 * <rotationredirects>
 * <rotationredirect from="Statement" to="Statement2"/>
 * <rotationredirect from="Statement" to="Statement3"/>
 * </rotationredirects>
 * </code>
 */
@Root(name = "rotationredirects")
public class RotationRedirects implements Serializable
{
    /**
     * Every rotationredirect child becomes one Redirect, kept in document order. Several entries
     * may share the same from value, one per alternative target.
     */
    @ElementList(entry = "rotationredirect")
    private List<Redirect> rotationRedirects;

    public List<Redirect> getRotationRedirects()
    {
        return rotationRedirects;
    }

    public void setRotationRedirects(List<Redirect> rotationRedirects)
    {
        this.rotationRedirects = rotationRedirects;
    }
}
