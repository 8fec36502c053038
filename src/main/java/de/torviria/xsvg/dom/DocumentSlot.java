/*
 * Holds what a composed SVG needs from the document placed in one slot: a private DOM copy, its
 * URI, price classes, supported content operations, template properties, a slot rectangle and
 * trimming converted from millimetres. setDocument fills these from a CeWeSVGDocument or resets
 * them on null, and cloneContentFrom copies them from another slot. getBoundingBoxForText then
 * combines the slot rectangle with the trimming according to the composed SVG's rotation. That
 * method needs a slot that has received a document, because slotRectangle and trimming are null
 * until then.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DocumentSlot {

    private final Element element;
    private Set<ContentOperation> contentOperations;
    private Document document;
    private DOMComposedSVGSlotRectangle slotRectangle;
    /**
     * Index 0 is the top and index 1 the left trimming, as getBoundingBoxForText applies them to y
     * and x; the values are in composed-SVG pixels once setDocument has converted them.
     */
    private float[] trimming;
    private URI uri;
    /**
     * Starts empty and is reset to a new empty list whenever the document is cleared.
     */
    private Collection<String> priceClasses = new ArrayList<String>(0);
    private Map<String, String> templateProperties = Collections.emptyMap();

    Element getElement() {
        return element;
    }

    DocumentSlot(Element element) {
        this.element = element;
    }

    /**
     * Clones all document specific properties and content from another slot.
     */
    void cloneContentFrom(final DocumentSlot source) throws CloneNotSupportedException {
        // Only the DOM is deep-copied and the slot rectangle cloned. priceClasses, trimming and
        // templateProperties are the same objects as in the source, so changes to them show in
        // both slots.
        this.document = source.getDocumentClone();
        this.uri = source.uri;
        this.priceClasses = source.priceClasses;
        this.slotRectangle = (source.slotRectangle != null) ? source.slotRectangle.clone() : null;
        this.trimming = source.trimming;
        // Copied into a new EnumSet so operations can change on one slot without affecting the
        // other; a null source set leaves this slot's set as it was.
        if(source.contentOperations != null) {
            this.contentOperations = EnumSet.noneOf(ContentOperation.class);
            this.contentOperations.addAll(source.contentOperations);
        }
        this.templateProperties = source.templateProperties;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Clones the underlying DOM document.
     */
    public Document getDocumentClone() {
        if (document != null) {
            // A deep copy, so the caller can edit it without altering the slot's stored document.
            return (Document) document.cloneNode(true);
        } else {
            return null;
        }
    }

    public Collection<String> getPriceClasses() {
        return priceClasses;
    }

    public URI getURI() {
        return uri;
    }

    public boolean hasDocument() {
        return document != null;
    }

    /**
     * Sets the document and retrieves document specific properties like the price classes or the
     * {@link DOMComposedSVGSlotRectangle slotRectangle} created from the document and the
     * transformations of the embed tag.
     */
    void setDocument(final DOMCeWeComposedSVG parent, final Element embedTag, final CeWeSVGDocument document) throws CeWeSVGDocumentException {
        if (document != null) {
            // store a copy of this document
            this.document = (Document) document.getDom().cloneNode(true);
            this.priceClasses = document.getPriceClasses();
            this.uri = document.getDocumentURI();

            // create the slotRectangle from the unrotated document
            ViewportRotation originalRotation = document.getViewportRotation();
            // The passed document is switched to NORMAL because DOMComposedSVGSlotRectangle
            // rejects rotated documents, and the trimming is read in that state too. If the
            // constructor throws, the restore below is skipped and the document stays NORMAL.
            document.setViewportRotation(ViewportRotation.NORMAL);
            slotRectangle = new DOMComposedSVGSlotRectangle(parent, embedTag, document);

            // set the trimming of the slot
            this.trimming = document.getTrimmingMM();
            double pixelToMMScale = parent.getPixelToMMScale();
            for (int i = 0; i < trimming.length; i++) {
                // Converts millimetres to composed-SVG pixels in place, e.g. 3 mm at a scale of
                // 0.5 mm per pixel becomes 6; the array returned by getTrimmingMM is itself
                // modified.
                trimming[i] = (float) (trimming[i] / pixelToMMScale);
            }
            document.setViewportRotation(originalRotation);
            contentOperations = document.getSupportedOperations();
            templateProperties = document.getTemplateProperties();
        } else {
            // Clearing leaves slotRectangle, trimming and contentOperations from any earlier
            // document in place.
            this.document = null;
            this.priceClasses = new ArrayList<String>(0);
            this.uri = null;
            this.templateProperties = Collections.emptyMap();
        }
    }

    protected Rectangle getBoundingBoxForText(final DOMCeWeComposedSVG composedSVG, final float pps) {
        // Starts from the origin at scale 1, shifts it by the trimming for the composed SVG's
        // rotation, and scales the whole rectangle by pps last. For trimming [2, 5], NORMAL
        // translates by (5, 2), HALF by (-5, -2), and CLOCKWISE by (-2, 5).
        DefaultPoint point = new DefaultPoint(slotRectangle.getBoundingBoxOrigin(1.f, true));
        // add the trimming from the left and top of the slot.
        ViewportRotation rotation = composedSVG.getViewportRotation();
        switch (rotation) {
            case NORMAL:
                point.translate(trimming[1], trimming[0]);
                break;
            case CLOCKWISE:
                point.translate(-trimming[0], trimming[1]);
                break;
            case HALF:
                point.translate(-trimming[1], -trimming[0]);
                break;
            case COUNTERCLOCKWISE:
                point.translate(trimming[0], -trimming[1]);
                break;
        }
        DefaultRectangle rectangle = new DefaultRectangle(point, slotRectangle.getBoundingBoxDimension(1.f));
        rectangle.scale(pps);
        return rectangle;
    }

    public Collection<ContentOperation> getContentOperations() {
        return contentOperations;
    }

    public Map<String, String> getTemplateProperties() {
        return templateProperties;
    }
}
