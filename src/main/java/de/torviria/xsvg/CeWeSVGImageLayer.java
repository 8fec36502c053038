/*
 * Layer type that also gives access to the single SVG image it carries.
 */
package de.torviria.xsvg;

public interface CeWeSVGImageLayer extends CeWeSVGLayer {

	public SVGImage getImage();

}
