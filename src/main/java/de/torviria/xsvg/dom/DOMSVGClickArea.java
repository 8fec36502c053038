/*
 * Models a clickable rectangle of a document. Its local rectangle comes from the click element's
 * position and size attributes, its transforms from the element and its ancestors, and its click
 * id from the click attribute. Pixel scale, viewport and content rotation are all asked of the
 * owning document on each call, never stored here. Setting the content rotation and storing a
 * local size do nothing, while storing an additional rotation throws.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.SVGClickArea;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.common.AbstractSVGRectangle;
import de.torviria.xsvg.common.ViewportWrapper;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGUtil;

import org.w3c.dom.Element;

/**
 * DOM SVG ClickArea interface implementation
 */
public class DOMSVGClickArea extends AbstractSVGRectangle implements SVGClickArea {

    /**
     * The owning document; every scale, viewport and rotation query of this area is forwarded to
     * it.
     */
    private DOMCeWeSVGDocument document;
    private String clickId;

    public DOMSVGClickArea(final DOMCeWeSVGDocument document, Element clickTag, String id) throws CeWeSVGDocumentException {
        // readLocalRectangle is static because it runs as an argument to super(), before any
        // instance field is set; it builds the rectangle from the element's point and dimension
        // attributes.
        super(id, readLocalRectangle(clickTag), new DOMTransformListParserFactory(clickTag));
        this.document = document;
        this.clickId = readClickId(clickTag);
    }

    private static DefaultRectangle readLocalRectangle(Element clickTag) {
        return new DefaultRectangle(SVGUtil.readPoint(clickTag), SVGUtil.readDimension(clickTag));
    }

    /**
     * Reads click name of this clickable area with the attribute {@link CeWeAttribute#CLICK}.
     */
    protected static String readClickId(Element clickTag) {
        // Whatever DOMUtil returns for a missing attribute is kept as the click id; no check is
        // made here.
        return DOMUtil.getAttributeString(clickTag, CeWeAttribute.CLICK);
    }

    @Override
    protected double getPixelToMMScale() {
        return document.getPixelToMMScale();
    }

    @Override
    protected ViewportWrapper getViewport() {
        return document.getViewport();
    }

    @Override
    protected ViewportRotation getRotationForNewContent() {
        // SVGClickAreas are always imported to the viewport rotation
        return this.getViewport().getViewportRotation();
    }

    @Override
    public String getClickId() {
        return clickId;
    }

    @Override
    protected void storeAdditionalRotation(ViewportRotation viewportRotation, DefaultPoint point) {
        throw new UnsupportedOperationException("This method is not implemented yet!");
    }

    @Override
    public ViewportRotation getRotationOfContent() {
        // Read from the document on every call, so it changes whenever the document's rotation
        // changes.
        return document.getViewportRotation();
    }

    /**
     * Left empty: the content rotation is always derived from the document, so there is nothing to
     * store.
     */
    @Override
    protected void setRotationOfContent(ViewportRotation viewportRotation) {
    }

    /**
     * A no-op, so size updates pushed by the superclass are dropped.
     */
    @Override
    protected void storeLocalSize(DefaultDimension defaultDimension) {
    }
}
