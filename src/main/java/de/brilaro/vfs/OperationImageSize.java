/*
 * Reports an image's pixel size, both as stored and with its orientation applied.
 */
package de.brilaro.vfs;

/**
 * Pixel size of an image as stored and after applying its orientation.
 */
public interface OperationImageSize {
    de.brilaro.core.graphics.Dimension getImageSize() throws FileSystemException;

    de.brilaro.core.graphics.Dimension getImageSizeRotated() throws FileSystemException;
}
