/*
 * Layer that points at outside content by a reference string and suffix. It carries a price class
 * and price codes, a size in millimetres, a production rotation and centre, and preview and
 * high-resolution image URIs.
 */
package de.torviria.xsvg;

import java.net.URI;

public interface CeWeSVGReferenceLayer extends CeWeSVGLayer {

	public String getContentReference();

	public String getContentReferenceSuffix();

	public String getPriceClass();

	public Dimension getMMDimension();

	public float getProductionRotation();

	public Point getProductionCenterPositionMM();

	public URI getPreviewImage();

	public URI getHiresImage();

	public int getContentPriceType();

	public int getContentPriceCategory();

}
