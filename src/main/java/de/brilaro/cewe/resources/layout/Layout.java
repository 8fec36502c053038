/*
 * Models one page layout read from XML: its size, a mirroring mode, four lists of areas (image,
 * free text, text, clipart) and a calendarium. unmarshal walks the element's children itself,
 * putting each area tag into its list and giving every area that has no sequence the next number
 * from a running counter. getAreasZSorted then merges the four lists and orders them by that
 * sequence, so it needs every area to carry one. equals, hashCode and the merge step all lock on
 * the instance.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Node;

@Root(name = "layout")
public class Layout implements Serializable, CustomUnmarshalling {

    /**
     * x-Axis
     */
    public static final String MIRROR_XAXIS = "x-axis";
    /**
     * y-Axis
     */
    public static final String MIRROR_YAXIS = "y-axis";
    /**
     * both axis
     */
    public static final String MIRROR_BOTH = "both";
    /**
     * no mirrored
     */
    public static final String MIRROR_NONE = "none";

    /**
     * Starts at 0, but unmarshal overwrites it with null when the height attribute is absent.
     */
    @Attribute
    private Integer height = 0;

    /**
     * Starts at 0, but unmarshal overwrites it with null when the width attribute is absent.
     */
    @Attribute
    private Integer width = 0;

    /**
     * unmarshal stores the DOM attribute value, which is an empty string rather than null when the
     * attribute is missing.
     */
    @Attribute
    private String mirrored;

    @ElementList(entry = "imagearea")
    private List<Area> imageAreas;

    @ElementList(entry = "freetextarea")
    private List<Area> freeTextAreas;

    @ElementList(entry = "textarea")
    private List<Area> textAreas;

    /**
     * unmarshal leaves this untouched when there is no calendarium child, so a reused instance
     * keeps its earlier value; with several such children the last one wins.
     */
    @Element
    private Calendarium calendarium;

    @ElementList(entry = "clipartarea")
    private List<Area> clipartAreas;

    public Integer getHeight() {
        return height;
    }

    public void setHeight(final Integer height) {
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(final Integer width) {
        this.width = width;
    }

    public String getMirrored() {
        return mirrored;
    }

    /**
     * x-axis  value: flip horizontally
     * y-axis value: flip vertically
     * both value: flip both ways
     * none value: no flip carried out
     * @param mirrored
     */
    public void setMirrored(final String mirrored) {
        this.mirrored = mirrored;
    }

    public List<Area> getImageAreas() {
        return imageAreas;
    }

    public void setImageAreas(final List<Area> imageAreas) {
        this.imageAreas = imageAreas;
    }

    public List<Area> getFreeTextAreas() {
        return freeTextAreas;
    }

    public void setFreeTextAreas(final List<Area> textAreas) {
        this.freeTextAreas = textAreas;
    }

    public List<Area> getTextAreas() { return textAreas; }

    public void setTextAreas(List<Area> textAreas) { this.textAreas = textAreas; }

    public Calendarium getCalendarium() { return calendarium; }

    public void setCalendarium(final Calendarium calendarium) { this.calendarium = calendarium; }

    public List<Area> getClipartAreas() { return clipartAreas; }

    public void setClipartAreas(final List<Area> clipartAreas) { this.clipartAreas = clipartAreas; }

    /**
     * Collects image, free text, text and clipart areas into one list ordered by their sequence property.
     *
     * @return all areas sorted by sequence
     */
    public List<Area> getAreasZSorted() {
        // The lists are copied under the instance lock, the same monitor equals and hashCode use,
        // and the local copy is sorted after the lock is released. Null lists, possible through
        // the setters, are skipped.
        final List<Area> result = new ArrayList<Area>(8);
        synchronized (this) {
            if (imageAreas != null) {
                result.addAll(imageAreas);
            }
            if (freeTextAreas != null) {
                result.addAll(freeTextAreas);
            }
            if (textAreas != null) {
                result.addAll(textAreas);
            }
            if (clipartAreas != null) {
                result.addAll(clipartAreas);
            }
        }

        // Collections.sort is stable, so areas with equal sequence keep the order image, free
        // text, text, clipart, and their order within each list. Every area must have a non-null
        // sequence here. Example: sequences 0, 5, 1 come out as 0, 1, 5.
        Collections.sort(result, new Comparator<Area>() {
            @Override
            public int compare(Area lhs, Area rhs) {
                return lhs.getSequence().compareTo(rhs.getSequence());
            }
        });

        return result;
    }

    /**
     * Returns null for an absent or empty attribute, since DOM getAttribute gives an empty string
     * for a missing one; otherwise parses the trimmed text, and a non-numeric value throws
     * NumberFormatException.
     */
    private Integer intAttribute(org.w3c.dom.Element element, String name) {
        //now get the attributes
        final String h = element.getAttribute(name);

        if (h != null && !h.isEmpty()) {
            return Integer.parseInt(h.trim());
        }

        return null;
    }

    @Override
    public void unmarshal(org.w3c.dom.Element ele) throws UnmarshallingException {
        // These parses run outside the try below, so a bad number leaves unmarshal as
        // NumberFormatException, not UnmarshallingException.
        height = intAttribute(ele, "height");
        width = intAttribute(ele, "width");
        mirrored = ele.getAttribute("mirrored");


        // New lists replace any earlier ones, so after unmarshal all four lists are non-null and
        // hold only this element's areas.
        imageAreas = new ArrayList<Area>();
        freeTextAreas = new ArrayList<Area>();
        textAreas = new ArrayList<Area>();
        clipartAreas = new ArrayList<Area>();

        Node node = ele.getFirstChild();
        // The counter advances only when it is handed out, so explicit sequences neither bump nor
        // reserve it. Example: an imagearea without sequence, a textarea with 5 and a clipartarea
        // without get 0, 5 and 1.
        int highestSequence = 0;

        while (node != null) {
            // Text, comment and other non-element children are skipped; elements with unknown tags
            // match no branch and are ignored.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                org.w3c.dom.Element childElement = (org.w3c.dom.Element) node;
                XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
                try {
                    if (childElement.getTagName().equals("calendarium")) {
                        calendarium = unmarshaller.unmarshal(childElement, Calendarium.class);
                    } else if (childElement.getTagName().equals("imagearea")) {
                        Area a = unmarshaller.unmarshal(childElement, Area.class);
                        if (a.getSequence() == null) {
                            a.setSequence((long) highestSequence);
                            highestSequence++;
                        }
                        imageAreas.add(a);
                    } else if (childElement.getTagName().equals("freetextarea")) {
                        Area a = unmarshaller.unmarshal(childElement, Area.class);
                        if (a.getSequence() == null) {
                            a.setSequence((long) highestSequence);
                            highestSequence++;
                        }
                        freeTextAreas.add(a);
                    } else if (childElement.getTagName().equals("textarea")) {
                        Area a = unmarshaller.unmarshal(childElement, Area.class);
                        if (a.getSequence() == null) {
                            a.setSequence((long) highestSequence);
                            highestSequence++;
                        }
                        textAreas.add(a);
                    } else if (childElement.getTagName().equals("clipartarea")) {
                        Area a = unmarshaller.unmarshal(childElement, Area.class);
                        if (a.getSequence() == null) {
                            a.setSequence((long) highestSequence);
                            highestSequence++;
                        }
                        clipartAreas.add(a);
                    }
                } catch (Exception e) {
                    // Any failure while mapping a child, checked or not, is wrapped, so this loop
                    // only ever throws UnmarshallingException.
                    throw new UnmarshallingException(e);
                }
            }
            node = node.getNextSibling();
        }

    }

    /**
     * The area lists are compared in order with Area.equals, so the same areas in a different
     * order make two layouts unequal.
     */
    @Override
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Layout layout = (Layout) o;

        if (height != null ? !height.equals(layout.height) : layout.height != null) return false;
        if (width != null ? !width.equals(layout.width) : layout.width != null) return false;
        if (mirrored != null ? !mirrored.equals(layout.mirrored) : layout.mirrored != null)
            return false;
        if (imageAreas != null ? !imageAreas.equals(layout.imageAreas) : layout.imageAreas != null)
            return false;
        if (freeTextAreas != null ? !freeTextAreas.equals(layout.freeTextAreas) : layout.freeTextAreas != null)
            return false;
        if (textAreas != null ? !textAreas.equals(layout.textAreas) : layout.textAreas != null)
            return false;
        if (clipartAreas != null ? !clipartAreas.equals(layout.clipartAreas) : layout.clipartAreas != null)
            return false;
        return calendarium != null ? calendarium.equals(layout.calendarium) : layout.calendarium == null;

    }

    /**
     * Combines the same fields as equals with the multiply-by-31 scheme, so equal layouts hash
     * alike.
     */
    @Override
    public synchronized int hashCode() {
        int result = height != null ? height.hashCode() : 0;
        result = 31 * result + (width != null ? width.hashCode() : 0);
        result = 31 * result + (mirrored != null ? mirrored.hashCode() : 0);
        result = 31 * result + (imageAreas != null ? imageAreas.hashCode() : 0);
        result = 31 * result + (freeTextAreas != null ? freeTextAreas.hashCode() : 0);
        result = 31 * result + (textAreas != null ? textAreas.hashCode() : 0);
        result = 31 * result + (clipartAreas != null ? clipartAreas.hashCode() : 0);
        result = 31 * result + (calendarium != null ? calendarium.hashCode() : 0);
        return result;
    }
}
