/*
 * XML binding for a layout element. Height, width and mirrored are attributes, the image,
 * free-text and text areas are repeated child lists of the same Area type, and the calendarium is
 * a child element.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "layout")
public class Layout implements Serializable {
    /**
     * Values named for the mirrored attribute, one per mirroring axis or both; setMirrored stores
     * any string and does not check it against them.
     */
    public static final String MIRROR_YAXIS = "y-axis";
    public static final String MIRROR_XAXIS = "x-axis";
    public static final String MIRROR_BOTH = "both";

    @Attribute
    private Integer height;
    @Attribute
    private Integer width;
    @Attribute
    private String mirrored;
    /**
     * The three area lists differ only in their entry tag, so an area's role comes from which list
     * holds it, not from the Area object.
     */
    @ElementList(entry = "imagearea")
    private List<Area> imageAreas;
    @ElementList(entry = "freetextarea")
    private List<Area> freeTextAreas;
    @ElementList(entry = "textarea")
    private List<Area> textAreas;
    @Element
    private Calendarium calendarium;


    /**
     * No-argument constructor that leaves every field null.
     */
    public Layout() {

    }


    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }


    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }


    public String getMirrored() {
        return mirrored;
    }

    public void setMirrored(String mirrored) {
        this.mirrored = mirrored;
    }


    public List<Area> getImageAreas() {
        return imageAreas;
    }

    public void setImageAreas(List<Area> imageAreas) {
        this.imageAreas = imageAreas;
    }


    public List<Area> getFreeTextAreas() {
        return freeTextAreas;
    }

    public void setFreeTextAreas(List<Area> freeTextAreas) {
        this.freeTextAreas = freeTextAreas;
    }


    public List<Area> getTextAreas() {
        return textAreas;
    }

    public void setTextAreas(List<Area> textAreas) {
        this.textAreas = textAreas;
    }


    public Calendarium getCalendarium() {
        return calendarium;
    }

    public void setCalendarium(Calendarium calendarium) {
        this.calendarium = calendarium;
    }
}
