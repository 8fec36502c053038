package de.torviria.xsvg;

import java.io.File;
import java.net.URI;

/**
 * Image content of a layer. It can be backed by a file, a URI or a video. The image type records
 * whether the user or the application controls it.
 */
public interface SVGImage extends SVGRectangle, Cloneable {

    public enum ImageType {
        CUSTOMIZABLE,
        APPLICATION_CONTROLLED
    }

    SVGImage clone() throws CloneNotSupportedException;

    /**
     * The height of an image is given by its height-attribute.
     * The width is height times aspect ratio, the other way round
     * the aspect ratio is width / height.
     *
     * @return Aspect ratio of the image.
     */
    float getAspectRatio(boolean supportTransform);

    Point getCenterPositionMM();

    ImageTransformation getImageTransformation();

    void setImageTransformation(ImageTransformation imageTransformation);

    // setting an image removes any loaded video
    void setImage(File file);

    void setVideoFile(File file);

    File getVideoFile();

    void setImage(URI uri, ImageType type);

    String getImageString();

    File getImageFile();

    String getContentId();

    boolean hasDefaultContent();

    ImageType getImageType();

    void setImageType(ImageType imageType);

    CeWeSVGLayer getParent();

    Point getProductionCenterPositionMM();

    Dimension getMMDimension();

    /**
     * The scaling factor is applied to the millimetre size to get pixels.
     */
    Dimension getPixelDimension(float scaling);

    @Override
    float getRotation();

    float getProductionRotation();

    /**
     * The scaledSize value determines how large the overlay document is built.
     */
    CeWeSVGDocument getOverlayDocument(float scaledSize);

    /**
     * Sets a custom rescaled image. If null is set this custom image is removed and the default image is used.
     *
     * @param image a scaled image
     */
    void setRescaledImage(File image);
}
