/*
 * Clickable rectangle with a content id and a click id; videos are looked up by that click id.
 */
package de.torviria.xsvg;

public interface SVGClickArea extends SVGRectangle {

	public String getContentId();

	public String getClickId();
}
