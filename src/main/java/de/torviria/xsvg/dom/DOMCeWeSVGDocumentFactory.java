/*
 * Builds the DOM-backed document types. A stream is parsed into a W3C Document and wrapped as a
 * DOMCeWeSVGDocument, which can in turn be turned into a composed view. The stream overload of
 * createCeWeComposedSVG simply chains these two steps. Parse and read failures surface as
 * CeWeSVGDocumentException carrying the document URI.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentFactory;
import de.torviria.xsvg.CeWeSVGDocumentWrapper;
import de.torviria.xsvg.xml.DOMFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Creates DOM implementation based instances of CeWeSVGDocument and CeWeComposedSVG.
 * 
 */
public class DOMCeWeSVGDocumentFactory implements CeWeSVGDocumentFactory {

	@Override
	public CeWeSVGDocument createCeWeSVGDocument(URI documentUri, InputStream in) throws CeWeSVGDocumentException {
		try {
			return new DOMCeWeSVGDocument(DOMFactory.createDocument(in), documentUri);
		}
		catch (SAXException e) {
			// Parse failures and read failures get the same message, and the original exception is
			// kept as the cause.
			throw new CeWeSVGDocumentException("Error while reading file " + documentUri.toString(), e);
		}
		catch (IOException e) {
			throw new CeWeSVGDocumentException("Error while reading file " + documentUri.toString(), e);
		}
	}

	@Override
	public CeWeComposedSVG createCeWeComposedSVG(URI documentUri, InputStream in) throws CeWeSVGDocumentException {
		return createCeWeComposedSVG(createCeWeSVGDocument(documentUri, in));
	}

	@Override
	public CeWeComposedSVG createCeWeComposedSVG(CeWeSVGDocument document) throws CeWeSVGDocumentException {
		// Only one wrapper level is removed. An already composed DOM document is returned
		// unchanged, and anything not DOM-based is rejected with IllegalArgumentException.
		if (document instanceof CeWeSVGDocumentWrapper) {
			document = ((CeWeSVGDocumentWrapper) document).getWrappedDocument();
		}
		if (document instanceof DOMCeWeComposedSVG) {
			return (CeWeComposedSVG) document;
		}
		if (!(document instanceof DOMCeWeSVGDocument)) {
			throw new IllegalArgumentException("document must be of type " + DOMCeWeSVGDocument.class.getName());
		}
		return new DOMCeWeComposedSVG(((DOMCeWeSVGDocument) document));
	}

	@Override
	public CeWeSVGDocument createCeWeComposedSVG(Document dom) throws CeWeSVGDocumentException {
		try {
			// Returns a plain document, not a composed one, using the DOM's own document URI. If
			// that URI is null or malformed, the URI constructor throws and the catch-all wraps
			// the error into CeWeSVGDocumentException.
			return new DOMCeWeSVGDocument(dom, new URI(dom.getDocumentURI()));
		}
		catch (Exception e) {
			throw new CeWeSVGDocumentException("Error while reading file " + dom.getDocumentURI(), e);
		}
	}

}
