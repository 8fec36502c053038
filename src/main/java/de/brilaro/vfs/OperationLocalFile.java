/*
 * Gives the local java.io.File behind a data object, and its path.
 */
package de.brilaro.vfs;

/**
 * The object is (or is mirrored as) a local file.
 */
public interface OperationLocalFile {
    java.io.File getFile();

    String getAbsolutePath();
}
