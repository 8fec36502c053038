/*
 * Describes one layer of a document: its kind (transfer, render or reference), its parent
 * document, and a document holding only this layer.
 */
package de.torviria.xsvg;

public interface CeWeSVGLayer extends Cloneable {
	
	public enum Type {
		TRANSFER, RENDER, REFERENCE;
		/**
		 * Matches after trimming and ignoring case, so " render " gives RENDER; unknown text gives
		 * null, and a null argument throws NullPointerException at trim.
		 */
		public static Type fromString(final String str) {
			final String id = str.trim();
			for (final Type type : Type.values()) {
				if (type.name().equalsIgnoreCase(id)) {
					return type;
				}
			}
			return null;
		}
	}
	
	public boolean isTransferLayer();
	
	public boolean isRenderLayer();
	
	public boolean isReferenceLayer();
	
	public Type getType();
	
	public CeWeSVGDocument getParent();
	
	public CeWeSVGDocument getLayerOnlyDocument();

	public CeWeSVGLayer clone() throws CloneNotSupportedException;

}
