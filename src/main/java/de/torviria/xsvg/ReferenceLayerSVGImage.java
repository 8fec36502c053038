/*
 * Image of a reference layer that can switch between its preview and high-resolution URIs.
 */
package de.torviria.xsvg;

import java.net.URI;

public interface ReferenceLayerSVGImage extends SVGImage {

	public URI getPreviewImage();

	public URI getHiresImage();

	void useHiResImage();

	void usePreviewImage();

}
