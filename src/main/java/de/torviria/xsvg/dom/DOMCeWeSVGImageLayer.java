/*
 * Connects an image layer to its DOM layer element. The layer type is parsed from the element's
 * layer-type attribute, and the superclass receives a factory that wraps the given image element
 * in a DOMCeWeSVGImage whenever it asks for the image. The layer cannot be cloned, and layout
 * support is read from the first image child.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGImageLayer;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.common.AbstractCeWeSVGImageLayer;
import de.torviria.xsvg.common.DefaultCeWeSVGLayer;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGTag;
import de.brilaro.core.lang.UtilBoolean;

import org.w3c.dom.Element;

/**
 * SVG image layer using the DOM technology
 * 
 */
public class DOMCeWeSVGImageLayer extends AbstractCeWeSVGImageLayer<DOMCeWeSVGImage, DOMCeWeSVGDocument> implements
	DOMCeWeSVGLayer,
	CeWeSVGImageLayer {

	private final Element element;

	DOMCeWeSVGImageLayer(final DOMCeWeSVGDocument document, final Element element, final Element image) throws CeWeSVGDocumentException {
		super(document, CeWeSVGLayer.Type.fromString(DOMUtil.getAttributeString(element, CeWeAttribute.LAYERTYPE)), new AbstractCeWeSVGImageLayer.SVGImageFactory<DOMCeWeSVGImage, DefaultCeWeSVGLayer<DOMCeWeSVGDocument>>() {
			@Override
			public DOMCeWeSVGImage createImage(DefaultCeWeSVGLayer<DOMCeWeSVGDocument> parent) throws CeWeSVGDocumentException {
				// The factory captures the image element from the constructor, and each call
				// creates a new wrapper around that same element.
				return new DOMCeWeSVGImage(parent, image);
			}
		});
		this.element = element;
	}

	@Override
	public Element getLayerElement() {
		return element;
	}

	@Override
	public DOMCeWeSVGImageLayer clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("clone() not supported for " + getClass().getName());
	}

	public boolean supportsLayouts() {
		// get first image element
		Element firstImageElement = DOMUtil.getChildElements(element, SVGTag.IMAGE).get(0);
		String values = DOMUtil.getAttributeString(firstImageElement, CeWeAttribute.LAYOUT_SUPPORT);
		return UtilBoolean.toBoolean(values);
	}

}
