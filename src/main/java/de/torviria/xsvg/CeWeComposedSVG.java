/*
 * Describes an SVG document made of named slots, each holding its own embedded document that can
 * be read, replaced, removed or counted. Copying is narrowed to return the composed type, and a
 * text bounding box can be looked up by content id.
 */
package de.torviria.xsvg;

import java.util.Map;
import java.util.Set;

public interface CeWeComposedSVG extends CeWeSVGDocument {

	Set<String> getSlotIDs();

	CeWeSVGDocument getSlotDocument(String slotID) throws CeWeSVGDocumentException;

	void setSlotDocument(String slotID, CeWeSVGDocument svgDocument, boolean mkConsistent) throws CeWeSVGDocumentException;

	Map<String,CeWeSVGDocument> getEmbeddedDocuments() throws CeWeSVGDocumentException;

	void removeSlotDocument(String slotID) throws CeWeSVGDocumentException;

	int getSlotCount();

	@Override
	CeWeComposedSVG deepCopy();

	Rectangle getBoundingBoxForText(String contentId, float ratioPriceToTextHeight);

}
