/*
 * Builds a document's page geometry and scaling on top of the viewport a subclass supplies. Sizes
 * are kept in pixels and turned into millimetres by millimetres-per-inch over the SVG resolution.
 * The pixel page size comes from the trimmed viewport dimension and may be swapped by the current
 * rotation. The fitting and scaling methods all build on that size, measured with rotation locked.
 * Layer lookups go through the subclass's getLayers list.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.SVGText;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;

import java.util.EnumSet;
import java.util.List;

/**
 * The technology independent part of a {@link CeWeSVGDocument}: page geometry from the viewport
 * (size, trimming, rotation), scales between pixels and millimetres, and the layer bookkeeping the
 * layers use for their layer only documents.
 *
 * @param <T> the type of the texts of the document
 * @param <L> the type of the layers of the document
 */
public abstract class AbstractCeWeSVGDocument<T extends SVGText, L extends CeWeSVGLayer> implements CeWeSVGDocument {

	/** Resolution assumed for documents that don't name their own. */
	public static final float DEFAULT_SVG_RESOLUTION = 96f;

	/**
	 * Every geometry method reads the viewport afresh, so a rotation set on it shows up at once.
	 */
	public abstract ViewportWrapper getViewport();

	@Override
	public abstract List<L> getLayers();

	@Override
	public abstract List<T> getTexts();

	@Override
	public abstract AbstractCeWeSVGDocument<T, L> deepCopy();

	/**
	 * Removes every layer but the given one from the document.
	 */
	public abstract void removeLayersBut(L layer);

	/**
	 * Makes all layers visible that are hidden by display:none.
	 */
	public abstract void removeDisplayNoneFromLayers();

	@Override
	public L getLayer(int idx) {
		return getLayers().get(idx);
	}

	@Override
	public int getLayerCount() {
		return getLayers().size();
	}

	/**
	 * @return the index of the layer in {@link #getLayers()}, -1 if it is no layer of this document
	 */
	public int getLayerNumber(CeWeSVGLayer layer) {
		// indexOf compares by equals.
		return getLayers().indexOf(layer);
	}

	/**
	 * The content reference of a reference layer: the two digit price class, then the basename,
	 * e.g. "35" and "frame_a" give "35_frame_a".
	 */
	public String generateContentReference(String priceClass, String referenceBasename) {
		// A null or empty basename gives the price class alone, with no trailing underscore.
		if (referenceBasename == null || referenceBasename.isEmpty()) {
			return priceClass;
		}
		return priceClass + "_" + referenceBasename;
	}

	@Override
	public double getPixelToMMScale() {
		// Millimetres per pixel: millimetres per inch divided by the document's pixels per inch.
		return MM_PER_INCH / getSVGResolution();
	}

	@Override
	public ViewportRotation getViewportRotation() {
		return getViewport().getViewportRotation();
	}

	@Override
	public ViewportRotation getDefaultViewportRotation() {
		return getViewport().getDefaultViewportRotation();
	}

	@Override
	public ViewportRotation getProductionRotation() {
		return getViewport().getProductionRotation();
	}

	@Override
	public boolean setViewportRotation(ViewportRotation rotation) {
		return getViewport().setViewportRotation(rotation);
	}

	@Override
	public EnumSet<ViewportRotation> getSupportedViewportRotations() {
		// A fresh set is returned, so callers can change it without touching the viewport's set.
		return EnumSet.copyOf(getViewport().getSupportedViewportRotations());
	}

	@Deprecated
	@Override
	public EnumSet<ViewportRotation> getAllowedViewportRotations() {
		// Kept as an alias of getSupportedViewportRotations.
		return getSupportedViewportRotations();
	}

	/**
	 * The trimmed page in pixels; turned by the current viewport rotation if asked for.
	 */
	@Override
	public Dimension getPixelPageSize(boolean rotationLocked) {
		Dimension rotated = getViewport().getRotatedTrimmedDimension();
		DefaultDimension result = new DefaultDimension(rotated);
		// With rotationLocked the stored orientation is kept. Otherwise a rotation that swaps
		// dimensions turns, for example, 800x600 into 600x800.
		if (!rotationLocked && getViewportRotation().isDimensionSwapping()) {
			result = new DefaultDimension(rotated.getHeight(), rotated.getWidth());
		}
		return result;
	}

	@Override
	public Dimension getMMPageSize(boolean rotationLocked) {
		// The pixel size is multiplied by millimetres per pixel.
		return new DefaultDimension(getPixelPageSize(rotationLocked)).scale(getPixelToMMScale());
	}

	/**
	 * Trimming per side (top, left, bottom, right) in millimetres.
	 */
	@Override
	public float[] getTrimmingMM() {
		float[] trimming = getViewport().getTrimming();
		double scale = getPixelToMMScale();
		for (int i = 0; i < trimming.length; i++) {
			// Each side's pixel trimming is multiplied by the same millimetre scale.
			trimming[i] = (float) (trimming[i] * scale);
		}
		return trimming;
	}

	@Override
	public Point getTrimmingOrigin() {
		return getViewport().getTrimmedOrigin();
	}

	/**
	 * Turns a millimetre position of the editing view into the position on the produced page.
	 */
	public Point correctMMPositionForProduction(Point positionMM) {
		// The untrimmed viewport dimension is used for the page, converted to millimetres before
		// the viewport corrects the position.
		Dimension page = new DefaultDimension(getViewport().getDimension()).scale(getPixelToMMScale());
		return getViewport().correctPositionForProduction(positionMM, page);
	}

	@Override
	public float getScaleForMaxDimension(float width, float height, boolean acceptEnlarging) {
		Dimension page = getPixelPageSize(true);
		// The smaller ratio makes both sides fit. For example, a 1000x500 page in a 500x500 box
		// gives min(0.5, 1.0) = 0.5. Without acceptEnlarging the scale is capped at 1.
		float scale = Math.min(width / page.getWidth(), height / page.getHeight());
		return acceptEnlarging ? scale : Math.min(scale, 1f);
	}

	@Override
	public float getScaleForMaxWidth(float width, boolean acceptEnlarging) {
		float scale = width / getPixelPageSize(true).getWidth();
		return acceptEnlarging ? scale : Math.min(scale, 1f);
	}

	@Override
	public float getScaleForMaxHeight(float height, boolean acceptEnlarging) {
		float scale = height / getPixelPageSize(true).getHeight();
		return acceptEnlarging ? scale : Math.min(scale, 1f);
	}

	@Override
	public de.brilaro.core.graphics.Dimension getFittingPixelPageSize(de.brilaro.core.graphics.Dimension maxSize) {
		// Measures as if the page were landscape by default.
		return getFittingPixelPageSize(maxSize, true);
	}

	/**
	 * The page keeps its aspect ratio and fills maxSize as far as possible. With simulateLandscape a
	 * portrait page is measured as if it were turned to landscape.
	 */
	@Override
	public de.brilaro.core.graphics.Dimension getFittingPixelPageSize(de.brilaro.core.graphics.Dimension maxSize,
			boolean simulateLandscape) {
		Dimension page = getPixelPageSize(true);
		float width = page.getWidth();
		float height = page.getHeight();
		if (simulateLandscape && height > width) {
			float swap = width;
			width = height;
			height = swap;
		}
		// An empty or negative page gives 0x0 rather than dividing by zero.
		if (width <= 0 || height <= 0) {
			return new de.brilaro.core.graphics.Dimension(0, 0);
		}
		// For example, a 1000x500 page in 300x300 gives min(0.3, 0.6) = 0.3, which is 300x150.
		float scale = Math.min(maxSize.getWidth() / width, maxSize.getHeight() / height);
		// Flooring keeps the result inside maxSize, and each side is at least 1 pixel.
		return new de.brilaro.core.graphics.Dimension(Math.max(1, (int) Math.floor(width * scale)),
				Math.max(1, (int) Math.floor(height * scale)));
	}

	/**
	 * The area of the whole (untrimmed) page in pixels, scaled by the given ratio.
	 */
	@Override
	public Rectangle getBoundingBoxForText(float ratioPriceToTextHeight) {
		DefaultDimension dimension = new DefaultDimension(getViewport().getDimension());
		// The rectangle starts at the origin and is scaled as a whole.
		return new DefaultRectangle(new DefaultPoint(0, 0), dimension).scale(ratioPriceToTextHeight);
	}

	@Override
	public boolean isLandscape() {
		// Measured with rotation locked, so the stored orientation decides, and a square page is
		// not landscape.
		Dimension page = getPixelPageSize(true);
		return page.getWidth() > page.getHeight();
	}

	@Override
	public int getNumberOfImageAreas() {
		// Only customizable image areas are counted.
		return getImages(EnumSet.of(SVGImage.ImageType.CUSTOMIZABLE)).size();
	}

	@Override
	public int getNumberOfVideos() {
		return getVideos().size();
	}

	@Override
	public boolean isMultiPageDocument() {
		// one SVG document is one page
		return false;
	}

	@Override
	public CeWeSVGDocumentMetadata extractMetadata() {
		return new DefaultCeWeSVGDocumentMetadata(this);
	}

	@Override
	public abstract AbstractCeWeSVGDocument<T, L> clone();
}
