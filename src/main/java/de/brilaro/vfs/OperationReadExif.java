/*
 * Returns an image's EXIF attributes as a map from name to value.
 */
package de.brilaro.vfs;

/**
 * The EXIF attributes of an image.
 */
public interface OperationReadExif {
    java.util.Map<String, String> getExifAttributes();
}
