package de.brilaro.vfs;

/**
 * Marker: the local file of the object is a cached copy of remote content.
 */
public interface AbstractionCachedLocalFile {
}
