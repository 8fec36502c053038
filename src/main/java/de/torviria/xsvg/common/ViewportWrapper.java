/*
 * Contract for a page viewport that tracks its size, its coordinate origin, its current, default
 * and production rotations, the set of allowed rotations and optional trimming, and that reports
 * the trimmed area after rotation. Implementations also correct a position for production given an
 * image size, supply an SVG rotation and return a copy of themselves.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.SVGRotation;

import java.util.EnumSet;

public interface ViewportWrapper {
	void setDefaultViewportRotation(ViewportRotation defaultViewportRotation);
	
	Point correctPositionForProduction(Point position, Dimension imageSize);
	
	Point getCoordinateOrigin();
	
	ViewportRotation getDefaultViewportRotation();
	
	Dimension getDimension();
	
	ViewportRotation getProductionRotation();
	
	SVGRotation getSVGRotation();
	
	boolean setViewportRotation(ViewportRotation viewportRotation);
	
	Point getTrimmedOrigin();
	
	float[] getTrimming();
	
	ViewportRotation getViewportRotation();
	
	boolean hasTrimming();
	
	Dimension getRotatedTrimmedDimension();
	
	Point getRotatedTrimmedOrigin();
	
	EnumSet<ViewportRotation> getSupportedViewportRotations();
	
	void setSupportedViewportRotations(EnumSet<ViewportRotation> supportedViewportRotations);
	
	/**
	 * Creates a copy of the viewport instance and returns the copy
	 */
	ViewportWrapper clone();
}
