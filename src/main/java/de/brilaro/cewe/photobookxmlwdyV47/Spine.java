/*
 * Describes the spine for one page count. Product.getSpineWidth and getSpineTextSize walk the
 * declared spines, stop at the first entry whose pages equals the requested count, and read width
 * or maxFontHeight from it.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "spine")
public class Spine implements Serializable
{
    /**
     * Lookup key, unboxed and compared with an int page count, so it must be set on every entry
     * the search reaches before a match.
     */
    @Attribute
    private Integer pages;

    @Attribute(name = "maxfontheight")
    private Integer maxFontHeight;

    @Attribute
    private Integer width;

    @Attribute(name = "spinetextwidth")
    private Integer spineTextWidth;

    public Integer getPages()
    {
        return pages;
    }

    public void setPages(Integer pages)
    {
        this.pages = pages;
    }

    public Integer getMaxFontHeight()
    {
        return maxFontHeight;
    }

    public void setMaxFontHeight(Integer maxFontHeight)
    {
        this.maxFontHeight = maxFontHeight;
    }

    public Integer getWidth()
    {
        return width;
    }

    public void setWidth(Integer width)
    {
        this.width = width;
    }

    public Integer getSpineTextWidth()
    {
        return spineTextWidth;
    }

    public void setSpineTextWidth(Integer spineTextWidth)
    {
        this.spineTextWidth = spineTextWidth;
    }
}
