/*
 * Builds a document's viewport from three sources: the page size read from the root SVG element,
 * the trimming read from the template tag's attributes against that size, and the rotation read
 * from the template tag's ROTATION children. Two private factories adapt these DOM elements to the
 * attribute readers the superclass expects. removeTrimming edits the template tag in place,
 * deleting the overall trimming attribute and each per-side one. It does not touch the values the
 * superclass already received at construction.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.common.AbstractViewportWrapper;
import de.torviria.xsvg.xml.Attribute;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.CeWeTag;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGUtil;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Wraps the content of the SVG document to determine its viewport.
 */
public class DOMViewportWrapper extends AbstractViewportWrapper {

    private DOMCeWeSVGDocument parent;

    public DOMViewportWrapper(final DOMCeWeSVGDocument parent) {
        // The dimension is read twice because super() must come first and no local variable can
        // hold it; both reads use the same root element.
        super(SVGUtil.readDimension(parent.getContent().getDocumentElement()),
                new DOMTrimmingFactory(parent.getTemplateTag()).createTrimming(SVGUtil.readDimension(parent.getContent().getDocumentElement())),
                new DOMRotationFactory(DOMUtil.getChildElements(parent.getTemplateTag(), CeWeTag.ROTATION)).createRotation());
        // Kept only for removeTrimming, which needs the template tag after construction.
        this.parent = parent;
    }

    /**
     * remove trimming attributes.
     */
    public void removeTrimming() {
        removeTrimming(parent.getTemplateTag());
    }

    /**
     * Removes all trimming attributes from the given element.
     */
    private void removeTrimming(Element templateTag) {
        if (DOMUtil.hasAttribute(templateTag, CeWeAttribute.TRIMMING)) {
            DOMUtil.removeAttribute(templateTag, CeWeAttribute.TRIMMING);
        }
        // Checks every side defined by TrimmingSides, whether or not the template uses it, and
        // removes only the attributes that are present.
        for (TrimmingSides trimmingSides : TrimmingSides.values()) {
            if (DOMUtil.hasAttribute(templateTag, trimmingSides.getAttribute())) {
                DOMUtil.removeAttribute(templateTag, trimmingSides.getAttribute());
            }
        }
    }

    /**
     * read all rotation tags in the template tag.
     */
    private static class DOMRotationFactory extends AbstractRotationFactory {

        private List<Element> rotations;

        public DOMRotationFactory(List<Element> rotations) {
            this.rotations = rotations;
        }

        @Override
        public List<?> getRotations() {
            return rotations;
        }

        @Override
        public boolean hasAttribute(Attribute attribute) {
            // Only the first ROTATION element is consulted; with no ROTATION children both lookups
            // throw IndexOutOfBoundsException, as List.get does on an empty list.
            return DOMUtil.hasAttribute(rotations.get(0), attribute);
        }

        @Override
        public String getAttributeString(Attribute attribute) {
            return DOMUtil.getAttributeString(rotations.get(0), attribute);
        }
    }

    /**
     * Reads the trimming of the template tag.
     */
    private static class DOMTrimmingFactory extends AbstractTrimmingFactory {

        private Element templateTag;

        public DOMTrimmingFactory(Element templateTag) {
            this.templateTag = templateTag;
        }

        @Override
        public boolean hasAttribute(Attribute attribute) {
            // Every trimming attribute, for any side, is read directly from the template tag.
            return DOMUtil.hasAttribute(templateTag, attribute);
        }

        @Override
        public float getAttributeFloat(Attribute attribute) {
            return DOMUtil.getAttributeFloat(templateTag, attribute);
        }
    }
}
