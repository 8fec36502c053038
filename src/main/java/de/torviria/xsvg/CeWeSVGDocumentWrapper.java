/*
 * Exposes the document that an implementing object wraps, for callers who need the underlying
 * document.
 */
package de.torviria.xsvg;

public interface CeWeSVGDocumentWrapper {

	public CeWeSVGDocument getWrappedDocument();

}
