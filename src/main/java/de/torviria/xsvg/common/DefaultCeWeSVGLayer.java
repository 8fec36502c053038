/*
 * Represents one layer of a CeWe SVG document: it keeps its enclosing document and its type,
 * answers the type checks by comparing that type, and can build a copy of the parent that keeps
 * only this layer.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGLayer;

/**
 * Default implementation of {@link CeWeSVGLayer}.
 *
 * @param <D> The type of the document enclosing this layer.
 */
public class DefaultCeWeSVGLayer<D extends AbstractCeWeSVGDocument<?, ? extends CeWeSVGLayer>> 
		implements CeWeSVGLayer {
	private D parent;
	private final Type type;
	void setParent(D parent) {
		this.parent = parent;
		return;
	}
	
	public DefaultCeWeSVGLayer(D parent, Type type) {
		this.parent = parent;
		this.type = type;
	}
	
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public D getLayerOnlyDocument() {
		// The layer's index is read from the parent and then used to pick the matching layer in
		// the deep copy, so layers are removed only from the copy and never from the parent.
		int layerNumber = parent.getLayerNumber(this);
		AbstractCeWeSVGDocument layerOnlyDocument = parent.deepCopy();
		layerOnlyDocument.removeLayersBut(layerOnlyDocument.getLayer(layerNumber));
		layerOnlyDocument.removeDisplayNoneFromLayers();
		return (D) layerOnlyDocument;
	}

	@Override
	public D getParent() {
		return parent;
	}

	@Override
	public Type getType() {
		return type;
	}
	
	@Override
	public boolean isReferenceLayer() {
		return type == Type.REFERENCE;
	}
	
	@Override
	public boolean isRenderLayer() {
		return type == Type.RENDER;
	}

	@Override
	public boolean isTransferLayer() {
		return type == Type.TRANSFER;
	}
	
	@Override
	public DefaultCeWeSVGLayer<D> clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the clone shares this layer's parent document.
		return (DefaultCeWeSVGLayer<D>) super.clone();
	}
	
}
