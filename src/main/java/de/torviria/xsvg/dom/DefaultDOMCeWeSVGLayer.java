/*
 * A plain layer backed by a DOM layer element: the layer type is parsed once from the element's
 * layer type attribute, and the element is kept for callers that need the DOM node. Construction
 * is package-private, and cloning always throws CloneNotSupportedException.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.common.DefaultCeWeSVGLayer;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;

import org.w3c.dom.Element;

/**
 * Implementation of {@link DOMCeWeSVGLayer}
 */
public class DefaultDOMCeWeSVGLayer extends DefaultCeWeSVGLayer<DOMCeWeSVGDocument> implements DOMCeWeSVGLayer {

    private final Element element;

    DefaultDOMCeWeSVGLayer(final DOMCeWeSVGDocument document, final Element layerTag) {
        super(document, CeWeSVGLayer.Type.fromString(DOMUtil.getAttributeString(layerTag, CeWeAttribute.LAYERTYPE)));
        this.element = layerTag;
    }

    public Element getLayerElement() {
        return element;
    }

    @Override
    public DefaultDOMCeWeSVGLayer clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("clone() not supported for " + this.getClass().getName());
    }
}
