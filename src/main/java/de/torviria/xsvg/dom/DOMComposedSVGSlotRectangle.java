/*
 * Describes where an embedded slot document sits inside a composed SVG. Its id comes from the slot
 * element's embed id, and its local rectangle is the slot document's text bounding box at scale 1.
 * Its transforms are collected from the slot element and that element's ancestors. Only slot
 * documents in NORMAL rotation are accepted. The viewport is taken from the composed SVG and is
 * replaced when cloning for another composed SVG. Apart from getViewport, every overridden hook
 * here throws UnsupportedOperationException.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.common.AbstractSVGRectangle;
import de.torviria.xsvg.common.ViewportWrapper;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;

import org.w3c.dom.Element;

/**
 * Content rectangle of a composed svg slot.
 */
class DOMComposedSVGSlotRectangle extends AbstractSVGRectangle {

    /**
     * Not final, so that clone(DOMCeWeComposedSVG) can point the copy at the new composed SVG's
     * viewport after the plain clone.
     */
    private ViewportWrapper viewport;

    protected DOMComposedSVGSlotRectangle(final DOMCeWeComposedSVG composedSVG, final Element slotElement, final CeWeSVGDocument slotDocument) throws CeWeSVGDocumentException {
        // The bounding box is read inside super(), before the rotation check below can run. The
        // cast assumes the slot document returns a DefaultRectangle and throws ClassCastException
        // otherwise.
        super(DOMUtil.getAttributeString(slotElement, CeWeAttribute.EMBEDID), (DefaultRectangle) slotDocument.getBoundingBoxForText(1.f), new DOMTransformListParserFactory(slotElement));
        // Thrown as IllegalArgumentException rather than CeWeSVGDocumentException, so callers
        // switch the document to NORMAL first, as DocumentSlot.setDocument does.
        if (slotDocument.getViewportRotation() != ViewportRotation.NORMAL) {
            throw new IllegalArgumentException("Can not create a DOMComposedSVGSlotRectangle with a rotated document");
        }
        viewport = composedSVG.getViewport();
    }

    @Override
    protected double getPixelToMMScale() {
        throw new UnsupportedOperationException("This method is not implemented yet!");
    }

    @Override
    protected ViewportRotation getRotationForNewContent() {
        throw new UnsupportedOperationException("This method is not implemented yet!");
    }

    @Override
    protected ViewportWrapper getViewport() {
        return viewport;
    }

    /**
     * Used when a slot moves into another composed SVG: whatever super.clone copies, the viewport
     * of the copy is then replaced with the target's viewport.
     */
    DOMComposedSVGSlotRectangle clone(DOMCeWeComposedSVG composedSVG) throws CloneNotSupportedException {
        DOMComposedSVGSlotRectangle clone = clone();
        clone.viewport = composedSVG.getViewport();
        return clone;
    }

    @Override
    public DOMComposedSVGSlotRectangle clone() throws CloneNotSupportedException {
        return (DOMComposedSVGSlotRectangle) super.clone();
    }

    @Override
    protected void storeAdditionalRotation(ViewportRotation viewportRotation, DefaultPoint point) {
        throw new UnsupportedOperationException("This method is not implemented yet!");
    }

    @Override
    public ViewportRotation getRotationOfContent() {
        throw new UnsupportedOperationException("This method is not implemented yet!");
    }

    @Override
    protected void setRotationOfContent(ViewportRotation viewportRotation) {
        throw new UnsupportedOperationException("This method is not implemented yet!");
    }

    @Override
    protected void storeLocalSize(DefaultDimension defaultDimension) {
        throw new UnsupportedOperationException("This method is not implemented yet!");
    }
}
