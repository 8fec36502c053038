/*
 * Builds a reference layer from two DOM elements: the layer tag supplies the layer type, and the
 * image tag supplies the required price class and the content reference. The image tag also
 * supplies the image itself, through a factory handed to the superclass. The layer element is kept
 * so callers can reach the underlying DOM node, and cloning is refused.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.CeWeSVGReferenceLayer;
import de.torviria.xsvg.common.AbstractCeWeSVGImageLayer;
import de.torviria.xsvg.common.AbstractCeWeSVGReferenceLayer;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;

import org.w3c.dom.Element;

/**
 * @see CeWeSVGReferenceLayer
 */
public class DOMCeWeSVGReferenceLayer extends AbstractCeWeSVGReferenceLayer<DOMCeWeSVGImage, DOMCeWeSVGDocument> implements DOMCeWeSVGLayer, CeWeSVGReferenceLayer {

    /**
     * Holds the layer tag, not the image tag; this is the node that getLayerElement returns.
     */
    private final Element element;

    public DOMCeWeSVGReferenceLayer(final DOMCeWeSVGDocument ownerDocument, final Element layerTag, final Element imageTag) throws CeWeSVGDocumentException {
        // The anonymous factory captures imageTag so the superclass can create the image with this
        // layer as its owner. A missing price class attribute makes construction fail with the
        // given message, while the content reference is passed on as read, without a presence
        // check.
        super(ownerDocument, CeWeSVGLayer.Type.fromString(DOMUtil.getAttributeString(layerTag, CeWeAttribute.LAYERTYPE)), new AbstractCeWeSVGImageLayer.SVGImageFactory<DOMCeWeSVGImage, DOMCeWeSVGReferenceLayer>() {
            @Override
            public DOMCeWeSVGImage createImage(DOMCeWeSVGReferenceLayer ownerLayer) throws CeWeSVGDocumentException {
                return new DOMCeWeSVGImage(ownerLayer, imageTag);
            }
        }, DOMUtil.getAttributeStringOrFail(imageTag, CeWeAttribute.PRICECLASS, "missing 'priceclass' in reference layer"), DOMUtil.getAttributeString(imageTag, CeWeAttribute.CONTENTREF));
        this.element = layerTag;
    }

    public Element getLayerElement() {
        return element;
    }

    @Override
    public DOMCeWeSVGReferenceLayer clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("clone() not supported for " + this.getClass().getName());
    }
}
