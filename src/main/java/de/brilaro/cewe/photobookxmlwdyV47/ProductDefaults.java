/*
 * Maps the defaults part of a product to a layout variant string and a list of default entries;
 * Product keeps one instance in its defaults field and returns it through getDefaults.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "defaults")
public class ProductDefaults implements Serializable
{
    @Attribute
    private String layoutvariant;

    /**
     * Each child entry named default becomes one ProductDefault in this list.
     */
    @ElementList(entry = "default")
    private List<ProductDefault> defaults;

    public List<ProductDefault> getDefaults()
    {
        return defaults;
    }

    public void setDefaults(List<ProductDefault> defaults)
    {
        this.defaults = defaults;
    }

    public String getLayoutvariant()
    {
        return layoutvariant;
    }

    public void setLayoutvariant(String layoutvariant)
    {
        this.layoutvariant = layoutvariant;
    }
}
