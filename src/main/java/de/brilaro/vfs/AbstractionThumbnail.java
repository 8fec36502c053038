package de.brilaro.vfs;

/**
 * Thumbnails of an image.
 */
public interface AbstractionThumbnail {
    /**
     * A local image file whose longest side is about the given size.
     */
    java.io.File getThumbnailAsFile(int squareSizeLongestSide) throws FileSystemException;
}
