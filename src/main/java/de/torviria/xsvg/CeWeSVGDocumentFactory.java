package de.torviria.xsvg;

import java.io.InputStream;
import java.net.URI;

import org.w3c.dom.Document;

/**
 * The CeWeSVGDocumentFactory interface provides creation to CeWeSVGDocument
 * implementations
 */
public interface CeWeSVGDocumentFactory {

	/**
	 * Creates a CeWeSVGDocument
	 * 
	 * @param contentBaseUri
	 * @param vectorDocumentStream
	 * @return a CeWeSVGDocument
	 * @throws CeWeSVGDocumentException
	 */
	public CeWeSVGDocument createCeWeSVGDocument(URI contentBaseUri, InputStream vectorDocumentStream)
			throws CeWeSVGDocumentException;

	/**
	 * Same input as createCeWeSVGDocument, but the result is a slot-aware composed document.
	 */
	public CeWeComposedSVG createCeWeComposedSVG(URI contentBaseUri, InputStream vectorDocumentStream)
			throws CeWeSVGDocumentException;

	public CeWeComposedSVG createCeWeComposedSVG(CeWeSVGDocument slotAware) throws CeWeSVGDocumentException;

	/**
	 * Declared return type is the plain CeWeSVGDocument, not CeWeComposedSVG.
	 */
	public CeWeSVGDocument createCeWeComposedSVG(Document dom) throws CeWeSVGDocumentException;

}
