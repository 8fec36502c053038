package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGLayer;

import org.w3c.dom.Element;

/**
 * CeWe SVG layer using the DOM technology
 * 
 */
public interface DOMCeWeSVGLayer extends CeWeSVGLayer {	

	/**
	 * The DOM element that backs this layer.
	 */
	Element getLayerElement();

	@Override
	DOMCeWeSVGDocument getLayerOnlyDocument();

	@Override
	DOMCeWeSVGDocument getParent();

}
