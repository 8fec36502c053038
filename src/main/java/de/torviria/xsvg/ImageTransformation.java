/*
 * Records how one SVG image is cut from its source picture: the source pixel size, the cropped
 * target size, and the target's offsets in source pixels. calculateCroppedImage derives the crop
 * from an on-screen placement, clamps it to the source, and fits it to the area's aspect ratio
 * through calculateOptimalDimension. calculateDefaultCroppedImage builds a centred crop instead.
 * getQualityLevel compares the target width with dots-per-millimetre thresholds over the area
 * size. The linked SVGImage supplies the aspect ratio, the millimetre and pixel sizes, and the
 * document scale used for preview limits.
 */
package de.torviria.xsvg;

import de.brilaro.core.graphics.Dimension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageTransformation implements Cloneable {
	private static final Logger LOG = LoggerFactory.getLogger(ImageTransformation.class);

	/**
	 * Pixel size of the source picture. It must be set before calculateOptimalDimension(boolean)
	 * or calculateDefaultCroppedImage run, since both read it directly.
	 */
	private Dimension originalImageDimension;

	// image transformation for producing saved the image (svg)
	private Dimension targetDimension;
	/**
	 * Upper-left corner of the crop inside the source picture, in source pixels.
	 */
	private int targetOffsetX;
	private int targetOffsetY;
	private String transformationState;

	/**
	 * Thresholds are checked from index 0 upward: index 0 maps to quality level 2 and index 1 to
	 * level 1. Widths that pass all thresholds get level 0.
	 */
	private float[] requiredDotsPreMm = { 5, 10 }; // TODO: This may cause problems: The dots per mm that are okay are higher than those that are not (green > yellow) but the other way round below.
	/**
	 * Pixels per millimetre of area width that reduceToRequiredSize allows before shrinking an
	 * image.
	 */
	private float optimalDotsPerMm = 11.811f; // the svg quality level
	private SVGImage svgImage;

	/**
	 * Upper bound handed to reduceToPreviewSize when the caller gives no size.
	 */
	private static final Dimension DEFAULT_MAXIMUM_PREVIEW_SIZE = new Dimension(1000, 800);

	private static final float OPTIMAL_DOTS_PER_MM_DEFAULT = 11.811f;
	private static final float REQUIRED_DOTS_PER_MM_DEFAULT_YELLOW = 5;
	private static final float REQUIRED_DOTS_PER_MM_DEFAULT_GREEN = 10;

	/**
	 * Shrinks only when the width is more than 5% over the limit, keeping the aspect ratio. With a
	 * limit of 1000, a width of 1040 is kept as is, while 2000x1500 becomes 1000x750.
	 */
	public static Dimension reduceToMaximumSize(final Dimension dimension, final float maxWidth) {
		Dimension dim = dimension;
		if (dim.getWidth() > maxWidth * 1.05) {
			final float factor = maxWidth / dim.getWidth();
			dim = new Dimension(Math.round(maxWidth), Math.round(factor * dim.getHeight()));
			LOG.debug(String.format("reduced target size from %dx%d to %dx%d ", dimension.getWidth(), dimension.getHeight(), dim.getWidth(), dim.getHeight()));
		}
		return dim;
	}

	/**
	 * Registers itself as the image's transformation, so the image must not be null, and
	 * calculateCroppedImage later reads the source size back through that link.
	 */
	public ImageTransformation(final SVGImage svgImage) {
		this.svgImage = svgImage;
		this.svgImage.setImageTransformation(this);
	}

	/**
	 * The offset arguments are the image's on-screen offset at the current viewport, and the width
	 * argument is its displayed width there. imagePartDimensionInvPixels is the crop size already
	 * given in source pixels. The results are stored in targetDimension and the two offsets.
	 */
	public void calculateCroppedImage(final boolean forPreview, final int originalImageOffsetX, final int originalImageOffsetY, final int originalImageRotation, final int targetWidthAtCurrentViewportSize, final Dimension imagePartDimensionInvPixels) {
		/*
		 * Note: "Target" refers to the cropped image, not the target for the produced
		 * SVG (confusing name, sorry)
		 */
		Dimension originalImageDimension = this.svgImage.getImageTransformation().getOriginalImageDimension();
		// A rotation of 90 or 270 degrees swaps the source width and height, so the crop is
		// measured against the image as displayed.
		if (originalImageRotation % 180 != 0) {
			originalImageDimension = new Dimension(originalImageDimension.getHeight(), originalImageDimension.getWidth());
		}
		// Source pixels per displayed pixel: a source 4000 wide shown 800 wide gives 5.0.
		final float factor = originalImageDimension.getWidth() / (float) targetWidthAtCurrentViewportSize;

		// On-screen offsets are negative when the image is shifted left or up, so negating them
		// gives positive source offsets. At factor 5, an offset of -100 becomes 500.
		int offsetX = (int) (-originalImageOffsetX * factor);
		int offsetY = (int) (-originalImageOffsetY * factor);

		Dimension adjustedTargetDimension = imagePartDimensionInvPixels;

		// When the crop runs past the right edge, offsets and height are scaled by
		// sourceWidth/(offsetX+width), and the width is filled to the edge. With a source 1000
		// wide, offsetX 200 and crop 1000x500: height becomes 416, offsetX becomes 166 and width
		// becomes 834.
		if (offsetX + adjustedTargetDimension.getWidth() > originalImageDimension.getWidth()) {
			LOG.warn(String.format("Slicer target width is too large! %d instead of %d", imagePartDimensionInvPixels.getWidth(), originalImageDimension.getWidth()));
			final int oldOffsetX = offsetX;
			final int adjustedHeight = adjustedTargetDimension.getHeight() * originalImageDimension.getWidth() / (offsetX + adjustedTargetDimension.getWidth()); // adjusted height
			offsetX = offsetX * originalImageDimension.getWidth() / (oldOffsetX + adjustedTargetDimension.getWidth());
			// oldOffsetX keeps the pre-scaling offset, so offsetY is scaled by the same ratio as
			// offsetX and the height.
			offsetY = offsetY * originalImageDimension.getWidth() / (oldOffsetX + adjustedTargetDimension.getWidth());
			final int adjustedWidth = originalImageDimension.getWidth() - offsetX;
			adjustedTargetDimension = new Dimension(adjustedWidth, adjustedHeight);
		}

		// Same clamp on the bottom edge, this time using the already adjusted width and scaling by
		// sourceHeight/(offsetY+height).
		if (offsetY + adjustedTargetDimension.getHeight() > originalImageDimension.getHeight()) {
			LOG.warn(String.format("Slicer target height is too large! %d instead of %d", adjustedTargetDimension.getHeight(), originalImageDimension.getHeight()));
			final int adjustedWidth = adjustedTargetDimension.getWidth() * originalImageDimension.getHeight() / (offsetY + adjustedTargetDimension.getHeight());
			offsetX = offsetX * originalImageDimension.getHeight() / (offsetY + adjustedTargetDimension.getHeight());
			final int scaledOffsetY = originalImageDimension.getHeight() * offsetY / (offsetY + adjustedTargetDimension.getHeight());
			offsetY = scaledOffsetY;
			adjustedTargetDimension = new Dimension(adjustedWidth, originalImageDimension.getHeight() - offsetY);
		}

		// The clamped crop is trimmed once more to the area's aspect ratio; the offsets are not
		// moved for this trim.
		targetDimension = calculateOptimalDimension(forPreview, adjustedTargetDimension);
		this.targetOffsetX = offsetX;
		this.targetOffsetY = offsetY;
	}

	/** Calculates a centered default crop of the original image. **/
	public void calculateDefaultCroppedImage() {
		/*
		 * Note: "Target" refers to the cropped image, not the target for the produced
		 * SVG (confusing name, sorry)
		 */
		final Dimension optimalDimension = calculateOptimalDimension(false);
		// set offsets to center the image
		final int offsetX = (optimalDimension.getWidth() != originalImageDimension.getWidth()) ? Math.abs(optimalDimension.getWidth() - originalImageDimension.getWidth()) / 2 : 0;
		// Offsets are half the trimmed amount on each axis, which centres the crop. A 4000x3000
		// source with area aspect 2.0 gives an optimal size of 4000x2000, so offsetX is 0 and
		// offsetY is 500.
		final int offsetY = (optimalDimension.getHeight() != originalImageDimension.getHeight()) ? Math.abs(optimalDimension.getHeight() - originalImageDimension.getHeight()) / 2 : 0;
		// Fitting an already fitting size returns it again, apart from rounding.
		targetDimension = calculateOptimalDimension(false, optimalDimension);
		this.targetOffsetX = offsetX;
		this.targetOffsetY = offsetY;
	}

	public Dimension calculateOptimalDimension(final boolean forPreview) {
		return calculateOptimalDimension(forPreview, originalImageDimension);
	}

	/**
	 * Keeps the largest size with the area's aspect ratio inside the given size. For 4000x3000, an
	 * aspect of 2.0 gives 4000x2000, and an aspect of 1.0 gives 3000x3000.
	 */
	public Dimension calculateOptimalDimension(final boolean forPreview, final Dimension imageDimension) {
		final float aspectRatio = this.svgImage.getAspectRatio(forPreview); // area aspect
		Dimension optimalDimension;
		// An area wider than the image keeps the full width and cuts the height; otherwise it
		// keeps the full height and cuts the width.
		if (aspectRatio > (float) imageDimension.getWidth() / imageDimension.getHeight()) {
			final int height = Math.round(imageDimension.getWidth() / aspectRatio);
			optimalDimension = new Dimension(imageDimension.getWidth(), height);
		} else {
			final int width = Math.round(imageDimension.getHeight() * aspectRatio);
			optimalDimension = new Dimension(width, imageDimension.getHeight());
		}
		return optimalDimension;
	}

	/**
	 * Object.clone copies the fields shallowly, so the two dimensions are replaced with new
	 * instances. The threshold array and the SVGImage reference stay shared with the original.
	 */
	@Override
	public ImageTransformation clone() {
		try {
			ImageTransformation newImageSpec = (ImageTransformation) super.clone();
			if (newImageSpec.originalImageDimension != null) {
				newImageSpec.originalImageDimension = new Dimension(this.originalImageDimension.getWidth(), this.originalImageDimension.getHeight());
			}
			if (newImageSpec.targetDimension != null) {
				newImageSpec.targetDimension = new Dimension(this.targetDimension.getWidth(), this.targetDimension.getHeight());
			}
			return newImageSpec;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e); // should never happen
		}
	}

	public Dimension getMaximumPreviewSize() {
		return DEFAULT_MAXIMUM_PREVIEW_SIZE;
	}

	public float getOptimalDotsPerMm() {
		return this.optimalDotsPerMm;
	}

	public Dimension getOriginalImageDimension() {
		return this.originalImageDimension;
	}

	/**
	 * Higher values mean poorer resolution. A null target gives 0, so hasInsufficientQuality
	 * reports false before any crop has been computed.
	 */
	public int getQualityLevel() {
		if (targetDimension == null) {
			LOG.warn("check quality called with dimension == null!");
			return 0;
		}
		final de.torviria.xsvg.Dimension imgPointDim = this.svgImage.getMMDimension(); // area size
		float refMMImageSize = imgPointDim.getWidth();
		// When the crop and the area differ in orientation (landscape against portrait), the area
		// height is used as the reference length instead of the width.
		if (targetDimension.getWidth() > targetDimension.getHeight() != imgPointDim.getWidth() > imgPointDim.getHeight()) /* changed aspect ratio */ {
			refMMImageSize = imgPointDim.getHeight();
		}
		final float[] requiredDotsPerMm = getRequiredDotsPerMm();
		// Example for a 100 mm reference: widths 400, 800 and 1200 become 401, 801 and 1201. These
		// are compared with 500 and 1000, giving levels 2, 1 and 0.
		final int resolution = targetDimension.getWidth() + 1; // +1 because of possible rounding errors ex. 1063 instead of 1064
		for (int i = 0; i < requiredDotsPerMm.length; i++) {
			// The first threshold gives the highest level, so the loop returns at the first failed
			// threshold.
			final int qualityValue = requiredDotsPerMm.length - i;
			if (resolution < requiredDotsPerMm[i] * refMMImageSize) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("## resolution %dx%d to low for image area %s (%dx%d mm²) and quality level %d", resolution, targetDimension.getHeight(), svgImage.getContentId(),
							imgPointDim.getRoundedWidth(), imgPointDim.getRoundedHeight(), qualityValue));
				}
				return qualityValue;
			}
		}
		return 0;
	}

	public float[] getRequiredDotsPerMm() {
		return this.requiredDotsPreMm;
	}

	public Dimension getTargetDimension() {
		return this.targetDimension;
	}

	public int getTargetOffsetX() {
		return this.targetOffsetX;
	}

	public int getTargetOffsetY() {
		return this.targetOffsetY;
	}

	public String getTransformationState() {
		return this.transformationState;
	}

	protected void setOriginalImageDimension(final Dimension originalImageDimension) {
		this.originalImageDimension = originalImageDimension;
	}

	protected void setTransformationState(final String transformationState) {
		this.transformationState = transformationState;
	}

	/**
	 * True for levels 1 and 2, that is, for any failed threshold.
	 */
	public boolean hasInsufficientQuality() {
		return getQualityLevel() != 0;
	}

	public Dimension reduceToPreviewSize(Dimension imageDimension) {
		return reduceToPreviewSize(imageDimension, getMaximumPreviewSize());
	}

	/**
	 * The document reached through the image's parent chain gives a scale that fits the page into
	 * maximumSize, with enlarging allowed. The image's pixel width at that scale then becomes the
	 * width limit.
	 */
	public Dimension reduceToPreviewSize(Dimension imageDimension, Dimension maximumSize) {
		final float scaleFactor = this.svgImage.getParent().getParent().getScaleForMaxDimension((float) maximumSize.getWidth(), (float) maximumSize.getHeight(), true);
		return ImageTransformation.reduceToMaximumSize(imageDimension, this.svgImage.getPixelDimension(scaleFactor).getWidth());
	}

	/**
	 * The limit is optimalDotsPerMm times the area width in millimetres. For a 100 mm area that is
	 * about 1181 pixels, and with the 5% tolerance only widths above about 1240 are shrunk.
	 */
	public Dimension reduceToRequiredSize(Dimension imageDimension) {
		final de.torviria.xsvg.Dimension imgPointDim = this.svgImage.getMMDimension();
		return reduceToMaximumSize(imageDimension, getOptimalDotsPerMm() * imgPointDim.getWidth());
	}

	/**
	 * Unlike the constructor, this does not call setImageTransformation on the new image.
	 */
	public void setSVGImage(SVGImage svgImage) {
		this.svgImage = svgImage;
	}

	public void setTargetDimension(Dimension targetDimension) {
		this.targetDimension = targetDimension;
	}
}
